package com.beldedor.analytics;

/**
 * Switches of the analytics channel.
 */
public class DebugConfig {

    /**
     * Turns on the channel's verbose logging; AnalyticsSender.init sets it from the app's
     * debuggable flag.
     */
    public static boolean enabled = false;

    /**
     * How many stored events one send pass loads, indexed by ConsentChecker.currentNetworkType:
     * none, wifi, 2G, 3G, 4G and newer.
     */
    public static int[] limits = new int[] { 100, 1000, 100, 300, 500, };
}
