/*
 * Reads display metrics and configuration from the context's Resources on every call, so results
 * follow rotation and configuration changes, and converts between dp and pixels with the current
 * density.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** Display size and density of a context, with dp/px conversions. */
public class ScreenMetrics {
    private final Context context;

    public ScreenMetrics(Context context) {
        this.context = context;
    }

    private DisplayMetrics metrics() {
        return context.getResources().getDisplayMetrics();
    }

    private Configuration config() {
        return context.getResources().getConfiguration();
    }

    /** dp to whole pixels. */
    public int toPixels(float dp) {
        // Rounded: 10 dp at density 1.5 gives 15 px, and 1 dp gives 2.
        return Math.round(dp * getDensity());
    }

    public float getDensity() {
        return metrics().density;
    }

    /** px to dp, the inverse of toPixels. */
    public float toDp(float px) {
        return px / getDensity();
    }

    public boolean isLargeScreen() {
        // Masks out the size class, so LARGE and XLARGE both count.
        return (config().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isPortrait() {
        return config().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public int getWidth() {
        return metrics().widthPixels;
    }

    public int getHeight() {
        return metrics().heightPixels;
    }

    public boolean isTablet() {
        // Uses the smallest width, so the answer stays the same when the screen rotates.
        return config().smallestScreenWidthDp >= 600;
    }

    public boolean isLargeTablet() {
        return config().smallestScreenWidthDp >= 720;
    }
}
