/*
 * Holds the threshold that Log starts with; the private constructor means no instances can be
 * made.
 */
package com.valrino.util.log;

import java.util.logging.Level;

/** Log thresholds used by the app. */
public final class LogLevels {
    /** Errors and warnings only. */
    public static final Level DEFAULT = Level.WARNING;

    private LogLevels() {
    }
}
