// Stand-in for the Mobvista SDK, not the real SDK.
package com.mobvista.msdk;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for Mobvista's SDK entry point, not the real Mobvista SDK. Obtained from
 * com.mobvista.msdk.out.MobVistaSDKFactory.
 */
public interface MobVistaSDK {

    /**
     * A new mutable map holding the app id (key "appId") and app key (key "appKey") for init;
     * callers may add entries.
     */
    Map<String, String> getMVConfigurationMap(String appId, String appKey);

    /** Keeps the configuration; reward video loads need a non-empty "appId" in it. */
    void init(Map<String, String> configuration, Context context);
}
