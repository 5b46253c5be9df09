/*
 * Static holder of the application context, which subclasses set and all SDK code reads; nothing
 * here works before init.
 */
package com.beldedor.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Holds the host app's application context for every part of the SDK. It is set once by
 * BeldedorAdsSdk.init and is null before that.
 */
public class BeldedorBaseSdk {

    protected static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * True when the host app is built debuggable (android:debuggable / a debug build); false
     * before init.
     */
    public static boolean isDebuggable() {
        // The flag is one bit of ApplicationInfo.flags; masking it and comparing to 0 tests that
        // bit.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
