/*
 * Breaks text into lines at a fixed width with StaticLayout, using a private copy of the caller's
 * paint. Every call sets its text size on that copy before building a layout, so the copy keeps
 * the size of the latest call. fitTextSize shrinks the size until the line count fits, wrap turns
 * the lines into newline-joined text, and measureHeight gives the pixel height of a number of
 * lines.
 */
package com.valrino.PixLib;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/** Fits text into a fixed width with StaticLayout. */
public class TextLayoutHelper {
    private final TextPaint paint;
    private final int width;
    private final Layout.Alignment alignment;

    public TextLayoutHelper(TextPaint paint, int width, Layout.Alignment alignment) {
        // The copy lets setTextSize change sizes here without touching the paint the caller passed
        // in.
        this.paint = new TextPaint(paint);
        this.width = width;
        this.alignment = alignment;
    }

    private StaticLayout layout(CharSequence text, float size) {
        paint.setTextSize(size);
        // A negative width is clamped to 0, which puts roughly one character on each line.
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(width, 0))
                .setAlignment(alignment).build();
    }

    /** Largest whole text size up to maxSize at which text takes at most maxLines lines. */
    public float fitTextSize(String text, float maxSize, int maxLines) {
        float size = maxSize;
        // Steps down by 1 from maxSize, so a fractional start stays fractional (20.5, 19.5, and so
        // on). For example, with maxSize 20 and maxLines 2, if sizes 20 and 19 wrap to 3 lines and
        // 18 wraps to 2, the result is 18. The loop stops at 1 even if the text still does not
        // fit, and a maxSize of 1 or less is returned unchanged.
        while (size > 1 && layout(text, size).getLineCount() > maxLines) {
            size -= 1;
        }
        return size;
    }

    /** Text broken into the lines it has at the given size, dropping lines below maxHeight px. */
    public CharSequence wrap(String text, float size, float maxHeight) {
        StaticLayout layout = layout(text, size);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < layout.getLineCount(); i++) {
            // The first line is always kept, even when it is taller than maxHeight. Copying stops
            // at the first later line whose bottom goes past maxHeight.
            if (i > 0 && layout.getLineBottom(i) > maxHeight) break;
            if (i > 0) result.append('\n');
            // Trailing whitespace, including the line's own break, is stripped so that each joined
            // line ends just before the '\n' added above.
            result.append(text.substring(layout.getLineStart(i), layout.getLineEnd(i)).replaceAll("\\s+$", ""));
        }
        return result;
    }

    /** Height in px of the given number of lines at the given size. */
    public int measureHeight(float size, int lines) {
        StringBuilder text = new StringBuilder("X");
        // For example, lines = 3 builds "X\nX\nX". A lines value of 0 or less still measures one
        // line.
        for (int i = 1; i < lines; i++) text.append("\nX");
        return layout(text, size).getHeight();
    }
}
