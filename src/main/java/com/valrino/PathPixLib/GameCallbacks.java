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
        public int levelVersion = 0;
        public boolean complete = false;
        public int toolbarHeight = 0;
        public int versionCode = -1; 
        public int dialogBackground;
        public Geometry geometry;
    }
    
    public Config getOptions();
    public void initScreenTargets();
    
    public void initDialogs();
    public EnumMap<BaseGameActivity.SoundEvent, Integer> getSoundIds();

    /**
     * The list screen calls canBrowse and browse, or canBuy and buy, on the returned helper.
     */
    public StoreInfo getDialogHelper(Activity current);
}
