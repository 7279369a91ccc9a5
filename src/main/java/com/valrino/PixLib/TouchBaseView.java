/*
 * A FrameLayout that clears the will-not-draw flag, so its own onDraw runs as well as its
 * children's.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.widget.FrameLayout;

/** FrameLayout base for touch-driven views that draw themselves. */
public class TouchBaseView extends FrameLayout {
    public TouchBaseView(Context context) {
        super(context);
        setWillNotDraw(false);
    }
}
