package com.valrino.PathPixLib;

import android.app.Activity;

import com.valrino.PixLib.StoreInfo;

import java.util.EnumMap;

/**
 * Game-specific hooks used by the shared activities.
 */
public interface GameCallbacks  {
    public static class Config {
        public int[] cells;
        public int moves = 0;
        public boolean complete = false;
        public int hintsUsed = 0;
        public int bestScore = -1; 
        public int levelCount;
        public Geometry shape;
    }
    
    public Config getOptions();
    public void clearPuzzleState();
    
    public void refreshStatus();
    public EnumMap<BaseGameActivity.SoundEvent, Integer> getStatusCounts();

    /**
     * The list screen calls canBrowse and browse, or canBuy and buy, on the returned helper.
     */
    public StoreInfo getDialogHelper(Activity current);
}
