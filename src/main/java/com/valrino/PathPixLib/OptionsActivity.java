package com.valrino.PathPixLib;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.valrino.PixLib.SoundPlayer;

/**
 * Lets the user change the app's options.
 *
 */
public abstract class OptionsActivity extends BaseGameActivity {

    /**
     * volumeBar and its up and down buttons set the SoundPlayer volume level (0 to 10).
     */
    public static class OptionsViews {
        public int mutedButtonId;
        public int brightButtonId;
        public int fadedButtonId;

        public Button doneButton;
        // may be null
        public Button moreGamesButton;

        public ImageButton closeButton;
        public ImageButton helpButton;
        public SeekBar volumeBar;
        public ImageButton volumeDownButton;
        public ImageButton volumeUpButton;
        public RadioGroup colorSchemeGroup;
    }

    private OptionsViews views;
    private ColorSchemeRadios optionsPanel;

    private final View.OnClickListener moreGamesListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interactive) {
                getConfig().getDialogHelper(OptionsActivity.this).browse(OptionsActivity.this);
            }
        }
    };

    /**
     * Steps the bar by 10 progress units. With a max of 100, volume 4 and the up button give
     * progress 50, which the bar listener maps back to level 5. The result is clamped to 0..max.
     * Programmatic changes are reported with fromUser false, so the sound is played here instead.
     */
    private final View.OnClickListener volumeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!interactive) return;
            SoundPlayer pMan = SoundPlayer.getInstance();
            boolean up = (v.getId() == views.volumeUpButton.getId());
            int newValue = 10 * pMan.getVolume() + (up ? +10 : -10);
            int maxProgress = views.volumeBar.getMax();
            if (newValue < 0) newValue = 0; else
            if (newValue > maxProgress) newValue = maxProgress;
            views.volumeBar.setProgress(newValue);
            pMan.play(PPApplication.getInstance().getApplicationContext(), SoundEvent.COMPLETEDPATH);
        }
    };

    private final SeekBar.OnSeekBarChangeListener volumeBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic changes are always applied; drags by the user only while interactive.
            if (!fromUser || interactive) {
                int maxProgress = seekBar.getMax();
                if (progress > maxProgress) {
                    seekBar.setProgress(maxProgress);
                } else if (progress < 0) {
                    seekBar.setProgress(0);
                }

                /* Convert progress value, between 0 and maxProgress,
                 * to an internal level, between 0 and 10.
                 * Save the new value if it differs from the current value,
                 * and in that case play a sound if the user adjusted the seekbar.
                 */
                int newLevel = Math.round((1.f * progress * 10f) / maxProgress);
                SoundPlayer pMan = SoundPlayer.getInstance();
                // The sound plays only when the level actually changes, so dragging within one
                // level stays silent.
                if (newLevel != pMan.getVolume()) {
                    pMan.setVolume(newLevel);
                    if (fromUser) pMan.play(PPApplication.getInstance().getApplicationContext(), SoundEvent.COMPLETEDPATH);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // NOP
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // NOP
        }
    };

    protected abstract OptionsViews getOptionsViews();

    //--------------------------------------------------
    // Activity
    //--------------------------------------------------
    @Override
    protected void onCreate(Bundle bundle) {

        super.onCreate(bundle);

        this.views = this.getOptionsViews();

        // connect widget listeners
        this.views.closeButton.setOnClickListener(closeListener);
        this.views.helpButton.setOnClickListener(this.helpListener);
        this.views.doneButton.setOnClickListener(this.closeListener);
        if (this.views.moreGamesButton != null) {
            this.views.moreGamesButton.setOnClickListener(this.moreGamesListener);
        }

        // color scheme settings
        this.optionsPanel = new ColorSchemeRadios(views, PuzzleStore.getColorScheme());
        this.optionsPanel.setScheme(PuzzleStore.getColorScheme());

        // level controls
        this.views.volumeDownButton.setOnClickListener(volumeButtonListener);
        this.views.volumeUpButton.setOnClickListener(volumeButtonListener);

        // Inverse of the bar mapping: volume 5 with a max of 100 gives progress 50. The progress
        // is set before the listener is attached, so the initial value is not reported to it.
        int progress = Math.round(SoundPlayer.getInstance().getVolume() / 10f * views.volumeBar.getMax());
        this.views.volumeBar.setProgress(progress);
        this.views.volumeBar.setOnSeekBarChangeListener(volumeBarListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // save preference changes
        PuzzleStore.setVolume(SoundPlayer.getInstance().getVolume());
        if (this.optionsPanel != null) {
            PuzzleStore.setColorScheme(this.optionsPanel.getScheme());
        }
    }
}
