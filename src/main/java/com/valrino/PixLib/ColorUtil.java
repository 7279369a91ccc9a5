/*
 * Static helpers around android.graphics.Color that pack float or 0..255 components into ARGB ints
 * and measure how far apart two colours are.
 */
package com.valrino.PixLib;

import android.graphics.Color;

/** Colour packing and comparison helpers. */
public final class ColorUtil {
    private ColorUtil() {
    }

    /** Packs components in 0..1 into an ARGB int. */
    public static int fromFloats(float r, float g, float b, float a) {
        // Each component is scaled by 255 and rounded, so 0.5 gives 128; values outside 0..1 are
        // not clamped here.
        return Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }

    public static int rgb(int r, int g, int b) {
        return Color.rgb(r, g, b);
    }

    public static int argb(int a, int r, int g, int b) {
        return Color.argb(a, r, g, b);
    }

    /** Euclidean distance of the RGB channels (0..255 each). */
    public static double colorDistance(int c1, int c2) {
        int dr = Color.red(c1) - Color.red(c2);
        int dg = Color.green(c1) - Color.green(c2);
        int db = Color.blue(c1) - Color.blue(c2);
        // Alpha is ignored; the largest result, black against white, is sqrt(3·255²), about 441.7.
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }
}
