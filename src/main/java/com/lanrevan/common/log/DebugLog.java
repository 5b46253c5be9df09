package com.lanrevan.common.log;

import android.util.Log;

import com.lanrevan.pay.Client;

/**
 * The pay client's log, under Client.TAG. debug() writes only while Client.IS_DEBUG is set.
 */
public class DebugLog {

    public static void info(String msg) {
        Log.i(Client.TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(Client.TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        if (Client.IS_DEBUG) {
            Log.d(Client.TAG, String.valueOf(msg));
        }
    }
}
