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
    public static class LevelButton {
        public int firstPuzzle;
        public int lastPuzzle;
        public int animationRes;
        public int background;
        public int solvedBorder;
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
        public Button counter;
        public LevelButton[] levels;
        public String countFormat;
        public String singularLabel;
        public int lockedBackground;
        public int solvedBackground;

        public Button optionButton = null;
        public Button infoButton = null;
    }
    
    private ButtonViews views = null; 
    private SparseArray<LevelButton> buttonsById;

    private void handleClick(View v) {
        int l;
        // The counter opens the list at the puzzle given by the unlocked count. A level button
        // opens at its first puzzle. An unknown id gives -1, which launches nothing.
        if (v == views.counter) {
            l = PuzzleStore.getUnlockedCount();
        }
        else {
            LevelButton b = buttonsById.get(v.getId());
            l = (b != null) ? b.firstPuzzle : -1;
        }
        
        if (l > 0) {
            Intent intent = new Intent(this, BaseGameActivity.Screen.Select.getTargetClass());
            Bundle extras = new Bundle();
            extras.putInt("puzznum", l);
            intent.putExtras(extras);
            startActivityForResult(intent, BaseGameActivity.Screen.Select.requestCode);
            // This screen finishes as the list starts, so the result for this request never comes
            // back here.
            finish();
        }
    }
    
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // Clicks are ignored while the activity is not interactive.
            if (interactive) handleClick(v);
        }
    };
    
    private void resetState() {
        for (LevelButton b : views.levels) {
            b.solvedCount = PuzzleStore.countSolved(b.firstPuzzle, b.lastPuzzle);
        }
    }
    
    private void finishGame() {
        int unlocked = PuzzleStore.getUnlockedCount();
        // Exactly one unlocked puzzle uses the singular label. Any other count is formatted with
        // countFormat.
        String s = unlocked == 1 ? views.singularLabel : String.format(views.countFormat, unlocked);
        views.counter.setText(s);

        resetState();
        for (LevelButton b : views.levels) {
            // A level counts as complete when every puzzle in its inclusive range is solved. For
            // example, puzzles 1–20 need 20 solved.
            if (b.solvedCount >= b.lastPuzzle - b.firstPuzzle + 1) {
                // Appearance is only changed when the state flips. A level that is incomplete from
                // the start keeps the look set by createButtonViews.
                if (!b.solved) {
                    b.solved = true;
                    b.background = views.solvedBackground;
                    b.button.setBackgroundResource(b.background);
                    b.button.setText(b.unlockedText);
                    if (b.animationRes != 0) {
                        setShadow(b.button, 1, 1, 1, b.solvedBorder);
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
                    if (b.animationRes != 0) {
                        setShadow(b.button, 1, 1, 1, b.animationRes);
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
        // Views and listeners are created once per instance. buttonsById maps each level button's
        // view id back to its level.
        if (views == null) {
            views = createButtonViews();
            views.leftButton.setOnClickListener(helpListener);
            views.rightButton.setOnClickListener(optionsListener);
            views.counter.setOnClickListener(clickListener);
            buttonsById = new SparseArray<LevelButton>(views.levels.length);
            for (LevelButton b : views.levels) {
                buttonsById.put(b.button.getId(), b);
                b.button.setOnClickListener(clickListener);
            }
            if (views.optionButton != null) views.optionButton.setOnClickListener(optionsListener);
            if (views.infoButton != null)  views.infoButton.setOnClickListener(rateListener);
            finishGame();
        }
    }
}
