package com.beldedor.ads.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static accessors for the "beldedor_ads_sdk" preferences file, opened in private mode (0).
 */
public class PrefsStore {

    public static String getString2(Context context, String key) {
        return context.getSharedPreferences("beldedor_ads_sdk", 0).getString(key, null);
    }

    public static void putInt(Context context, String key, int val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("beldedor_ads_sdk", 0).edit();
        editor.putInt(key, val);
        // apply writes to disk asynchronously; reads made straight after still see the new value
        // in memory.
        editor.apply();
    }

    public static void putLong(Context context, String key, long val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("beldedor_ads_sdk", 0).edit();
        editor.putLong(key, val);
        editor.apply();
    }

    public static void putString(Context context, String key, String val) {
        SharedPreferences.Editor editor = context.getSharedPreferences("beldedor_ads_sdk", 0).edit();
        editor.putString(key, val);
        editor.apply();
    }

    public static boolean contains2(Context context, String key) {
        return context.getSharedPreferences("beldedor_ads_sdk", 0).contains(key);
    }

    /**
     * A missing key reads as 0, or null for strings; use contains2 to tell absence from a stored
     * 0.
     */
    public static int getInt2(Context context, String key) {
        return context.getSharedPreferences("beldedor_ads_sdk", 0).getInt(key, 0);
    }

    public static long getLong2(Context ctx, String key) {
        return ctx.getSharedPreferences("beldedor_ads_sdk", 0).getLong(key, 0);
    }

    /**
     * True when more than 86400000 ms (24 h) have passed since the stored time. A missing key
     * reads as 0, so it always counts as older.
     */
    public static boolean isOlderThanOneDay(Context ctx, String key) {
        long t = System.currentTimeMillis() - getLong2(ctx, key);
        return t > 86400000L;
    }

}
