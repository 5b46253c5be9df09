package com.beldedor.network.util;

import android.util.Log;

/**
 * Log lines of the analytics channel. Callers decide whether to log (most check
 * DebugConfig.enabled first); a null message is written as "null".
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warnThrowable(String tag, Throwable throwable) {
        Log.w(tag, throwable);
    }
}
