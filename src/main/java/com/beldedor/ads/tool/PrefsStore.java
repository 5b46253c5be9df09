/*
 * Thin wrappers that open the same private preferences file on every call and read or write one
 * key. Writes use apply, so later reads see the value at once while the disk write happens in the
 * background. Reads fall back to defaults for missing keys.
 */
package com.beldedor.ads.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors for the "beldedor_ads_sdk" preferences file, opened in private mode.
 */
public class PrefsStore {

    public static String getString(Context context, String key) {
        return context.getSharedPreferences("beldedor_ads_sdk", Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putInt(Context context, String key, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("beldedor_ads_sdk", Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static void putLong(Context context, String key, long val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("beldedor_ads_sdk", Context.MODE_PRIVATE).edit();
        editor.putLong(key, val);
        editor.apply();
    }

    public static void putString(Context context, String key, String val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("beldedor_ads_sdk", Context.MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.apply();
    }

    public static boolean contains(Context context, String key) {
        return context.getSharedPreferences("beldedor_ads_sdk", Context.MODE_PRIVATE).contains(key);
    }

    /**
     * A missing key reads as 0, or null for strings; use contains to tell absence from a stored
     * 0.
     */
    public static int getInt(Context context, String key) {
        return context.getSharedPreferences("beldedor_ads_sdk", Context.MODE_PRIVATE).getInt(key, 0);
    }

    public static long getLong(Context ctx, String key) {
        return ctx.getSharedPreferences("beldedor_ads_sdk", Context.MODE_PRIVATE).getLong(key, 0);
    }

    public static boolean isOlderThanOneDay(Context ctx, String key) {
        // Compares the gap against 86400000 ms, which is 24 hours. A missing key reads as 0, so
        // the result is true. A time stored 90,000,000 ms ago gives true, and one stored exactly
        // 86,400,000 ms ago gives false. A stored time in the future gives a negative gap and
        // false.
        return System.currentTimeMillis() - getLong(ctx, key) > 86400000L;
    }

}
