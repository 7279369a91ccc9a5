/*
 * Answers screen questions by reading the application's DisplayMetrics and Configuration fresh on
 * each call, so results follow rotation and configuration changes. It covers size class,
 * orientation, dp/px/inch conversion and screen dimensions in pixels.
 */
package com.valrino.PathPixLib;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Static screen helper, measured from the application's current resources.
 */
public final class DeviceUtil {

    private DeviceUtil() {}

    private static DisplayMetrics metrics() {
        return PPApplication.getInstance().getResources().getDisplayMetrics();
    }

    private static Configuration config() {
        return PPApplication.getInstance().getResources().getConfiguration();
    }

    private static int sizeClass() {
        // screenLayout packs several fields, and the mask keeps only the size class.
        return config().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    // large or extra-large screen
    public static boolean isLargeScreen() {
        // The size constants rise from small to xlarge, so >= also accepts larger classes.
        return sizeClass() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isXLarge() {
        return sizeClass() >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    public static boolean isLandscape() {
        return config().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dpToPx(float dp) {
        // Rounds to the nearest pixel: at density 2.0, 10.3 dp gives 21 px.
        return Math.round(dp * metrics().density);
    }

    public static int pxToDp(float px) {
        return Math.round(px / metrics().density);
    }

    // the shorter side of the screen in pixels
    public static int getShortSide() {
        return Math.min(screenWidth(), screenHeight());
    }

    // width of the space available to the app's content, without system decorations
    public static int contentWidth() {
        // screenWidthDp is in dp, so it is converted using the current density.
        return dpToPx(config().screenWidthDp);
    }

    public static int inchesToPixels(float inches) {
        // densityDpi is the density bucket's dpi, so 1.5 inches at 320 gives 480 px.
        return Math.round(inches * metrics().densityDpi);
    }

    public static int screenWidth() {
        return metrics().widthPixels;
    }

    public static int screenHeight() {
        return metrics().heightPixels;
    }
}
