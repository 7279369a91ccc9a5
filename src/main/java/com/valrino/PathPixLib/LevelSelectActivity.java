/*
 * Shows a level picker in which each button covers a range of puzzle numbers, plus a button that
 * reopens the last puzzle seen. A click on either starts the Select screen at a puzzle number and
 * finishes this screen. A subclass supplies the views through createButtonViews, and onStart calls
 * it once. onStart then wires the listeners, indexes the level buttons by view id and styles them
 * by the solved counts read from PuzzleStore. The interactive flag from BaseGameActivity gates
 * every click.
 */
package com.valrino.PathPixLib;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * Screen that supports master select
 */
public abstract class LevelSelectActivity 
extends BaseGameActivity
{
    /**
     * One level range, firstPuzzle to lastPuzzle inclusive, with the colours and texts for its
     * locked and solved looks. Only updateButtons writes solvedCount and solved.
     */
    public static class LevelButton {
        public int firstPuzzle;
        public int lastPuzzle;
        public int lockedShadowColor;
        public int background;
        public int solvedShadowColor;
        public int lockedTextColor;
        public int unlockedTextColor;
        public String lockedText;
        public String unlockedText;
        final public Button button;
        
        int solvedCount = 0;
        boolean solved = false;
        
        public LevelButton(Button b) {
            button = b;
        }
    }
    
    public static class ButtonViews {
        public ImageButton leftButton;
        public ImageButton rightButton;
        public Button lastSeenButton;
        public LevelButton[] levels;
        public String countFormat;
        public String singularLabel;
        public int lockedBackground;
        public int solvedBackground;

        public Button optionButton = null;
        public Button rateButton = null;
    }
    
    /**
     * Null until the first onStart. Once it is set, later starts skip rebuilding and rewiring the
     * views.
     */
    private ButtonViews views = null; 
    /**
     * Maps a level button's view id to its LevelButton, so handleClick can find the range of the
     * clicked button.
     */
    private SparseArray<LevelButton> buttonsById;

    private void handleClick(View v) {
        int l;
        // The lastSeenButton opens the list at the last puzzle seen. A level button
        // opens at its first puzzle. An unknown id gives -1, which launches nothing.
        if (v == views.lastSeenButton) {
            l = PuzzleStore.getLastSeen();
        }
        else {
            LevelButton b = buttonsById.get(v.getId());
            l = (b != null) ? b.firstPuzzle : -1;
        }
        
        // A last-seen value of zero or less also launches nothing.
        if (l > 0) {
            Intent intent = new Intent(this, BaseGameActivity.Screen.Select.getTargetClass());
            Bundle extras = new Bundle();
            extras.putInt("puzznum", l);
            intent.putExtras(extras);
            startActivityForResult(intent, BaseGameActivity.Screen.Select.requestCode);
            // Finishing leaves the Select screen in place of this one.
            finish();
        }
    }
    
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (interactive) handleClick(v);
        }
    };
    
    private void updateSolvedCounts() {
        for (LevelButton b : views.levels) {
            b.solvedCount = PuzzleStore.countSolved(b.firstPuzzle, b.lastPuzzle);
        }
    }
    
    private void updateButtons() {
        int lastSeen = PuzzleStore.getLastSeen();
        // A last-seen puzzle of 1 uses the singular label. Any other number is formatted with
        // countFormat.
        String s = lastSeen == 1 ? views.singularLabel : String.format(views.countFormat, lastSeen);
        views.lastSeenButton.setText(s);

        updateSolvedCounts();
        for (LevelButton b : views.levels) {
            // A range counts as solved only when every puzzle in it is solved. Example:
            // firstPuzzle 21 and lastPuzzle 40 need 40 - 21 + 1 = 20 solved. Styling changes only
            // when the solved flag flips, and the flag starts false, so an unsolved button keeps
            // the look createButtonViews gave it.
            if (b.solvedCount >= b.lastPuzzle - b.firstPuzzle + 1) {
                if (!b.solved) {
                    b.solved = true;
                    b.background = views.solvedBackground;
                    b.button.setBackgroundResource(b.background);
                    b.button.setText(b.unlockedText);
                    if (b.lockedShadowColor != 0) {
                        setShadow(b.button, 1, 1, 1, b.solvedShadowColor);
                    }
                    b.button.setTextColor(b.unlockedTextColor);
                }
            }
            else {
                if (b.solved) {
                    b.solved = false;
                    b.background = views.lockedBackground;
                    b.button.setBackgroundResource(b.background);
                    b.button.setText(b.lockedText);
                    if (b.lockedShadowColor != 0) {
                        setShadow(b.button, 1, 1, 1, b.lockedShadowColor);
                    }
                    b.button.setTextColor(b.lockedTextColor);
                }
            }
        }
    }

    protected abstract ButtonViews createButtonViews();
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc(); 
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs once per activity instance, so the solved counts and the last-seen label are read
        // only here.
        if (views == null) {
            views = createButtonViews();
            views.leftButton.setOnClickListener(helpListener);
            views.rightButton.setOnClickListener(optionsListener);
            views.lastSeenButton.setOnClickListener(clickListener);
            buttonsById = new SparseArray<LevelButton>(views.levels.length);
            for (LevelButton b : views.levels) {
                buttonsById.put(b.button.getId(), b);
                b.button.setOnClickListener(clickListener);
            }
            if (views.optionButton != null) views.optionButton.setOnClickListener(optionsListener);
            if (views.rateButton != null)  views.rateButton.setOnClickListener(rateListener);
            updateButtons();
        }
    }
}
