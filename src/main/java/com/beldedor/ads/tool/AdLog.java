/*
 * Static logging front over android.util.Log that writes every message under one shared tag and
 * drops output unless it is switched on. Most methods print only while debugEnabled is set.
 * logInfo, logWarn and logError also print when BeldedorBaseSdk.isDebuggable() is true, skip null
 * messages and add a "cplog: " prefix. warnPlain and errorPlain pass a null throwable to the
 * exception variants, so they share those methods' debugEnabled check.
 */
package com.beldedor.ads.tool;

import android.util.Log;

import com.beldedor.ads.BeldedorBaseSdk;

public class AdLog {

    /**
     * Tag used by every log call; setTag replaces it for all later messages.
     */
    private static String tag = "AdBase_1020";
    private static boolean debugEnabled = false;

    public static void setTag(String newTag) {
        tag = newTag;
    }

    public static void warnWithException(String message, Throwable throwable) {
        if (debugEnabled) {
            Log.w(tag, message, throwable);
        }

    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        if (debugEnabled) {
            warnPlain("聚合广告SDK，开启debug模式！！！");
        } else {
            warnPlain("聚合广告SDK，关闭debug模式！！！");
        }

    }

    public static void logInfo(String message) {
        // Either switch is enough here, so these three methods can print in a debuggable app even
        // while debugEnabled is false.
        if (message != null && (BeldedorBaseSdk.isDebuggable() || debugEnabled)) {
            Log.i(tag, "cplog: " + message, null);
        }

    }

    public static void errorWithException(String message, Throwable throwable) {
        if (debugEnabled) {
            Log.e(tag, message, throwable);
        }

    }

    public static void logWarn(String message) {
        if (message != null && (BeldedorBaseSdk.isDebuggable() || debugEnabled)) {
            Log.w(tag, "cplog: " + message, null);
        }

    }

    public static void logError(String message) {
        if (message != null && (BeldedorBaseSdk.isDebuggable() || debugEnabled)) {
            Log.e(tag, "cplog: " + message, null);
        }

    }

    public static void logVerbose(String message) {
        if (debugEnabled) {
            Log.v(tag, message);
        }

    }

    public static void logDebug(String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }

    }

    public static void logInfoIfDebug(String message) {
        if (debugEnabled) {
            Log.i(tag, message);
        }

    }

    public static void warnPlain(String message) {
        warnWithException(message, null);
    }

    public static void errorPlain(String message) {
        errorWithException(message, null);
    }
}
