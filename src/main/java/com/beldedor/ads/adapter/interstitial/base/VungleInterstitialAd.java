/*
 * Interstitial adapter over the process-wide VunglePub instance. It is itself a lazily created
 * singleton, so every caller shares one load state. load reports success at once when an ad is
 * already playable. Otherwise it initializes VunglePub and waits: the event listener reports
 * success on the next playable change while loadPending is set, and reports errors through
 * onAdUnavailable. show turns off incentivized mode and reinstalls this adapter's listeners before
 * playing.
 */
package com.beldedor.ads.adapter.interstitial.base;

import android.content.Context;

import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.model.AdNetwork;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleInterstitialAd extends BaseInterstitialAd {
    private Context context;
    private VunglePub vunglePub = VunglePub.getInstance();
    /**
     * Shared by all callers of getInstance, so listener, affInfo and lastLoadTime are shared too.
     */
    private static VungleInterstitialAd instance;
    /**
     * Set when load has to wait; the first playable change clears it, so later changes do not
     * report a second success.
     */
    private boolean loadPending = false;
    /**
     * Only the most recent load's callback gets results; an earlier pending callback is replaced.
     */
    private LoadCallback loadCallback;
    /**
     * Holds the result of vunglePub.init; while it is false, every load initializes again.
     */
    private boolean initialized = false;

    private VungleInterstitialAd(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept for every later call.
     */
    public static VungleInterstitialAd getInstance(Context context) {
        if (instance == null) {
            synchronized (VungleInterstitialAd.class) {
                if (instance == null) {
                    instance = new VungleInterstitialAd(context);
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isReady() {
        return !(vunglePub == null || !vunglePub.isAdPlayable());
    }

    @Override
    public void show() {
        if (isReady()) {
            vunglePub.getGlobalAdConfig().setIncentivized(false);
            // The reward video adapter shares VunglePub and may have set its own listeners since.
            vunglePub.setEventListeners(eventListener);
            vunglePub.playAd();
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public String getType() {
        return AdNetwork.VUNGLE.getName();
    }

    EventListener eventListener = new EventListener() {
        @Deprecated
        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) { }

        @Override
        public void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked) {
            if (listener != null) {
                // A call-to-action click is reported as a click before the close.
                if (wasCallToActionClicked) {
                    listener.onClicked();
                }
                listener.onClosed();
            }
        }

        @Override
        public void onAdStart() {
            if (listener != null) {
                listener.onDisplayed();
            }
        }

        @Override
        public void onAdUnavailable(String reason) {
            if (loadCallback != null) {
                // The reason string is not mapped; every unavailability reports code 0.
                loadCallback.onError(0);
            }
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
            if (loadPending && isAdPlayable) {
                loadPending = false;
                // Starts the validity window used by isValid.
                lastLoadTime = System.currentTimeMillis();
                if (loadCallback != null) {
                    loadCallback.onLoaded();
                }
            }
        }
    };

    @Override
    public void load(LoadCallback callback) {
        loadCallback = callback;
        // When an ad is already playable, success is reported at once and starts the validity
        // window (another adapter of VunglePub may have taken its playable change).
        if (initialized && isReady()) {
            lastLoadTime = System.currentTimeMillis();
            if (loadCallback != null) {
                loadCallback.onLoaded();
            }
        } else {
            // Uses affInfo.appId, so affInfo must be set before the first load.
            initialized = vunglePub.init(context, affInfo.appId);
            vunglePub.setEventListeners(eventListener);
            // Success is now reported only by onAdPlayableChanged.
            loadPending = true;
        }
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
