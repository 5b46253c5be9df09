/*
 * Maps a configured network name to that network's shared reward video adapter, after checking
 * that the network's SDK is available.
 */
package com.beldedor.ads.adapter.video;

import android.content.Context;

import com.beldedor.ads.adapter.SdkAvailability;
import com.beldedor.ads.adapter.model.AdAdapterFactory;
import com.beldedor.ads.adapter.model.AdNetwork;
import com.beldedor.ads.adapter.video.base.MobvistaRewardVideoAdapter;
import com.beldedor.ads.adapter.video.base.RewardVideoAdapter;
import com.beldedor.ads.adapter.video.base.UnityRewardVideoAdapter;
import com.beldedor.ads.adapter.video.base.VungleRewardVideoAdapter;

/**
 * Gives the shared reward video adapter for a network name.
 */
public class RewardVideoAdFactory extends AdAdapterFactory<RewardVideoAdapter> {

    /**
     * Returns null when the name matches no network or that network's SDK is absent. Mobvista and
     * Unity also return null unless context is an Activity.
     */
    @Override
    public RewardVideoAdapter createAdapter(Context context, String type) {
        RewardVideoAdapter adapter = null;
        // type must not be null. Names are compared exactly, so any difference in case or spacing
        // gives null.
        if (type.equals(AdNetwork.MOBVISTA.getName()) && SdkAvailability.isMobvistaAvailable()) {
            // The adapter's static getInstance decides reuse; this factory keeps no state of its
            // own.
            adapter = MobvistaRewardVideoAdapter.getInstance(context);
        } else if (type.equals(AdNetwork.UNITY.getName()) && SdkAvailability.isUnityAvailable()) {
            adapter = UnityRewardVideoAdapter.getInstance(context);
        } else if (type.equals(AdNetwork.VUNGLE.getName()) && SdkAvailability.isVungleAvailable()) {
            adapter = VungleRewardVideoAdapter.getInstance(context);
        }
        return adapter;
    }
}
