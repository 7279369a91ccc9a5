/*
 * Plain TextView subclass with the code and XML-inflation constructors; it adds no behaviour of
 * its own.
 */
package com.valrino.PixLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** TextView whose text size the app adjusts to the screen. */
public class AdjTextView extends TextView {
    public AdjTextView(Context context) {
        super(context);
    }

    public AdjTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
