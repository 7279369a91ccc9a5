/*
 * Counts the grid of inner-sized tiles needed to cover an outer rect, rounding partial tiles up;
 * fit stores the count and returns this for chaining.
 */
package com.valrino.PixLib;

import android.graphics.Rect;

/** Counts how many inner-sized tiles cover an outer rect. */
public class FitScale {
    private int tileCount;

    public FitScale fit(Rect outer, Rect inner) {
        // Ceiling division: 100 wide with tiles 30 wide gives (100+29)/30 = 4.
        int across = (outer.width() + inner.width() - 1) / inner.width();
        int down = (outer.height() + inner.height() - 1) / inner.height();
        tileCount = across * down;
        return this;
    }

    public int getTileCount() {
        return tileCount;
    }
}
