// Stand-in for the Mobvista SDK, not the real SDK.
package com.mobvista.msdk.out;

import android.content.Context;

import com.mobvista.msdk.MobVistaSDK;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Mobvista's SDK factory, not the real Mobvista SDK. Hands out the one stand-in SDK
 * object; what its init was given is read by MVRewardVideoHandler.
 */
public class MobVistaSDKFactory {

    private static final MobVistaSDK SDK = new MobVistaSDK() {
        @Override
        public Map<String, String> getMVConfigurationMap(String appId, String appKey) {
            Map<String, String> map = new HashMap<>();
            map.put("appId", appId);
            map.put("appKey", appKey);
            return map;
        }

        @Override
        public void init(Map<String, String> configuration, Context context) {
            initializedAppId = configuration.get("appId");
        }
    };

    /** The app id of the last init, null before any. */
    static volatile String initializedAppId;

    public static MobVistaSDK getMobVistaSDK() {
        return SDK;
    }
}
