/*
 * Thin wrappers over TextUtils.join, plus two float-to-int conversions: rounding to the nearest
 * int and flooring to an index.
 */
package com.valrino.PixLib;

import android.text.TextUtils;

/** String joining and float-to-int helpers. */
public final class StringUtil {
    private StringUtil() {
    }

    public static String join(String separator, String[] parts) {
        return TextUtils.join(separator, parts);
    }

    public static String join(String separator, Iterable<?> parts) {
        return TextUtils.join(separator, parts);
    }

    public static int roundToInt(float value) {
        // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
        return Math.round(value);
    }

    /** Floor, so values just below 0 give -1. */
    public static int toIndex(float value) {
        return (int) Math.floor(value);
    }
}
