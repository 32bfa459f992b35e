/*
 * Gates every android.util.Log call behind one static threshold, which setLogLevel changes for the
 * whole process. Each method compares its own fixed priority with that threshold.
 */
package com.obrinex.utils;

import android.util.Log;

/**
 * Writes through android.util.Log only the messages whose priority is at least the log level:
 * 2 (Log.VERBOSE) writes everything, 8 writes nothing.
 */
public class Logger {
    private static int logLevel = Log.VERBOSE;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String message) {
        // Log.VERBOSE is 2, DEBUG 3, INFO 4, WARN 5 and ERROR 6. With logLevel 5, v, d and i
        // return silently while w and e write.
        if (Log.VERBOSE >= logLevel) Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        if (Log.DEBUG >= logLevel) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (Log.INFO >= logLevel) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        if (Log.WARN >= logLevel) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        if (Log.ERROR >= logLevel) Log.e(tag, message);
    }

    public static void e(String tag, Throwable throwable) {
        if (Log.ERROR >= logLevel) Log.e(tag, "", throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (Log.ERROR >= logLevel) Log.e(tag, message, throwable);
    }
}
