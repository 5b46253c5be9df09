/*
 * Starts the SDK. init stores the application context in the shared base field, records the start
 * time, adds the version to the parameters every report carries, and starts the online config.
 * Later code reads the context and the time through the static getters, so init must run before
 * any ad is used.
 */
package com.beldedor.ads;

import android.content.Context;

import com.beldedor.ads.manager.adtypes.OnlineConfig;
import com.beldedor.ads.tool.TrackingReporter;

/**
 * The start of the ads SDK: the host app calls init once, usually from Application.onCreate.
 */
public class BeldedorAdsSdk extends BeldedorBaseSdk {

    /**
     * Sent as __sdk_ver with the config request and every report; the same number AdLog's tag
     * carries.
     */
    private static final String SDK_VERSION = "1020";

    /**
     * Wall-clock ms from System.currentTimeMillis; a second init call stamps it again.
     */
    private static long initTimestamp;

    /**
     * Keeps the application context, stamps the start time the ads' delays count from, fills the
     * shared tracking parameters and starts the online config (cached copy first, then a fetch).
     */
    public static void init(Context ctx) {
        // Set before the calls below, because SDK code they reach, such as FileStore, reads it
        // through getContext. The application context also outlives any Activity passed in.
        context = ctx.getApplicationContext();
        initTimestamp = System.currentTimeMillis();
        TrackingReporter.putStaticParam("__sdk_ver", SDK_VERSION);
        TrackingReporter.fillStaticParams();
        OnlineConfig.getInstance().initConfig();
    }

    /**
     * The time init was called, in ms; 0 before init.
     */
    public static long getInitTimestamp() {
        return initTimestamp;
    }

    /**
     * The host app's package name as its manifest declares it; null before init.
     */
    public static String getManifestPackageName() {
        return context == null ? null : context.getPackageName();
    }
}
