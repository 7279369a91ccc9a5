/*
 * Sends messages to android.util.Log under one fixed tag and drops any whose java.util.logging
 * level is below the current threshold. The threshold starts at LogLevels.DEFAULT and can be
 * replaced at any time through setLevel.
 */
package com.valrino.util.log;

import java.util.logging.Level;

/** Static logger over android.util.Log with a fixed tag and a level threshold. */
public final class Log {
    private static final String TAG = "PathPix";
    /**
     * volatile, so a threshold set on one thread is seen by logging calls on other threads.
     */
    private static volatile Level level = LogLevels.DEFAULT;

    private Log() {
    }

    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    private static boolean enabled(Level messageLevel) {
        // The comparison uses standard level values: SEVERE 1000, WARNING 900, INFO 800. Under a
        // WARNING threshold, log is dropped while warn and error pass.
        return messageLevel.intValue() >= level.intValue();
    }

    public static void error(String message) {
        if (enabled(Level.SEVERE)) android.util.Log.e(TAG, message);
    }

    public static void warn(String message) {
        if (enabled(Level.WARNING)) android.util.Log.w(TAG, message);
    }

    public static void log(String message) {
        if (enabled(Level.INFO)) android.util.Log.i(TAG, message);
    }
}
