package com.lanrevan.core.pay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanrevan.pay.IPayCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * The pay server's URLs as the last init gave them, and the pay callback. A null URL makes ApiUrls
 * fall back to its defaults. The stat and api URLs outlive the process in the app's preferences.
 */
public class BlueManager {
    private static final String PREFS_NAME = "LanreVan";
    private static final String KEY_STAT_URL = "statUrl";
    private static final String KEY_API_URL = "apiUrl";

    public static String statUrl = null;
    public static String apiUrl = null;
    public static String smsUrl = null;
    public static String queryTransUrl = null;
    public static String userCentreUrl = null;
    /** api URL by country code ("TH", "ID", "VN", "CN"). */
    public static Map<String, String> apiUrlMap = new HashMap<String, String>();

    private static IPayCallback payCallback = null;

    /**
     * Reads back the stat and api URLs that setUrls kept.
     */
    public static void init(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        statUrl = prefs.getString(KEY_STAT_URL, null);
        apiUrl = prefs.getString(KEY_API_URL, null);
    }

    public static void setPayCallback(IPayCallback callback) {
        payCallback = callback;
    }

    /**
     * Sets the stat and api URLs and keeps them in the app's preferences.
     */
    public static void setUrls(Activity activity, String stat, String api) {
        statUrl = stat;
        apiUrl = api;
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(KEY_STAT_URL, stat)
                .putString(KEY_API_URL, api)
                .commit();
    }
}
