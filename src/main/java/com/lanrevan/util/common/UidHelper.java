/*
 * Returns one id per install: a random UUID is made on the first call and stored under a private
 * preferences key, and every later call reads it back.
 */
package com.lanrevan.util.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this install: made once, then kept in the app's preferences.
 */
public class UidHelper {
    private static final String PREFS_NAME = "LanreVan";
    private static final String KEY_UID = "uid";

    /**
     * The class-level lock stops two concurrent first calls from each storing a different id.
     */
    public static synchronized String getUid(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UID, uid).commit();
        }
        return uid;
    }
}
