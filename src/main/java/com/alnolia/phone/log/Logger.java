/*
 * Funnels every level method into write, which prints only while logging is enabled and the call's
 * priority reaches the set level. setEnabled changes both at once, and until it is called
 * everything from verbose up is printed.
 */
package com.alnolia.phone.log;

import android.util.Log;

/**
 * The app's log. Writes to android.util.Log only while enabled, and only at the set level
 * (android.util.Log priorities: 2 verbose ... 6 error) and above.
 */
public class Logger {

    private static boolean enabled = true;
    private static int level = Log.VERBOSE;

    public static void setEnabled(boolean enable, int logLevel) {
        enabled = enable;
        level = logLevel;
    }

    /**
     * Writes at debug priority, exactly like debug.
     */
    public static void log(String tag, String text) {
        write(Log.DEBUG, tag, text);
    }

    public static void verbose(String tag, String text) {
        write(Log.VERBOSE, tag, text);
    }

    public static void debug(String tag, String text) {
        write(Log.DEBUG, tag, text);
    }

    public static void info(String tag, String text) {
        write(Log.INFO, tag, text);
    }

    public static void warn(String tag, String text) {
        write(Log.WARN, tag, text);
    }

    public static void error(String tag, String text) {
        write(Log.ERROR, tag, text);
    }

    private static void write(int priority, String tag, String text) {
        // Example: with level Log.INFO (4), info and above print while debug (3) is dropped.
        if (enabled && priority >= level) {
            // String.valueOf turns a null text into the word null instead of passing null to
            // Log.println.
            Log.println(priority, tag, String.valueOf(text));
        }
    }
}
