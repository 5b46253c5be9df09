/*
 * Connects the shared VunglePub instance to RewardVideoAdapter. load initializes VunglePub,
 * registers this adapter's listener and marks a load as pending; the next playable change to true
 * completes it. show turns on incentivized play and registers the listener again before playing.
 */
package com.beldedor.ads.adapter.video.base;

import android.content.Context;

import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.model.AdNetwork;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleRewardVideoAdapter extends RewardVideoAdapter {
    /**
     * Held strongly and taken only from the first getInstance call; contexts passed later are
     * ignored.
     */
    private Context context;
    private VunglePub vunglePub;
    private static VungleRewardVideoAdapter instance;
    /**
     * Lets each pending load report at most one onLoaded from playable changes. A playable change
     * after show, or with no load pending, does nothing.
     */
    private boolean loadPending = false;
    private LoadCallback loadCallback;
    private boolean initialized = false;

    private VungleRewardVideoAdapter(Context context) {
        this.context = context;
        vunglePub = VunglePub.getInstance();
    }

    public static VungleRewardVideoAdapter getInstance(Context context) {

        if (instance == null) {
            synchronized (VungleRewardVideoAdapter.class) {
                if (instance == null) {
                    instance = new VungleRewardVideoAdapter(context);
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isReady() {
        // Reads VunglePub's shared playable state.
        return vunglePub != null && vunglePub.isAdPlayable();
    }

    @Override
    public void show() {
        if (!isReady()) {
            return;
        }
        vunglePub.getGlobalAdConfig().setIncentivized(true);
        // The interstitial adapter shares VunglePub and may have set its own listeners since.
        vunglePub.setEventListeners(eventListener);
        vunglePub.playAd();
    }

    @Override
    public void pause() {

    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }

    @Override
    public String getType() {
        return AdNetwork.VUNGLE.getName();
    }

    @Override
    public void load(LoadCallback callback) {
        loadCallback = callback;
        // Once init has succeeded and an ad is playable, this reports loaded at once and starts
        // the validity window (another adapter of VunglePub may have taken its playable change).
        if (initialized && isReady()) {
            lastLoadTime = System.currentTimeMillis();
            if (callback != null) {
                callback.onLoaded();
            }
            return;
        }

        // Stores init's result, so a failed init makes the next load try init again instead of
        // taking the shortcut. The load is marked pending either way.
        initialized = vunglePub.init(context, affInfo.appId);
        vunglePub.setEventListeners(eventListener);
        loadPending = true;
    }

    EventListener eventListener = new EventListener() {

        @Override
        public void onAdEnd(boolean viewed, boolean clicked) {
            if (listener != null) {
                if (clicked) {
                    // A click, if any, is reported only when the ad ends, just before the close.
                    listener.onRewardedVideoAdClick();
                }
                listener.onRewardedVideoAdClosed();
            }
        }

        public void onAdPlayableChanged(boolean isAdPlayable) {
            if (loadPending && isAdPlayable) {
                loadPending = false;
                lastLoadTime = System.currentTimeMillis();
                if (loadCallback != null) {
                    loadCallback.onLoaded();
                }
            }
        }

        @Override
        public void onAdStart() {
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
            }
        }

        @Override
        public void onAdUnavailable(String reason) {
            if (loadCallback != null) {
                // Reports code 0 but leaves loadPending set, so a later playable change can still
                // report loaded to the same callback.
                loadCallback.onError(0);
            }
        }

        @Deprecated
        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        }
    };
}
