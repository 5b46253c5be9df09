/*
 * Connects the static UnityAds API to RewardVideoAdapter, using affInfo.extraParam as the
 * placement to check and show, or the default one when it is empty. load initializes the SDK with
 * the held Activity and the shared listener, unless a ready ad lets it report loaded at once. The
 * listener sends ready events for the configured placement, and every error, to the latest
 * LoadCallback; playback events go to the base listener.
 */
package com.beldedor.ads.adapter.video.base;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.model.AdNetwork;
import com.beldedor.ads.tool.AdLog;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.lang.ref.WeakReference;

/**
 * One shared adapter. It uses the Activity passed last for initialization and playback.
 */
public class UnityRewardVideoAdapter extends RewardVideoAdapter {
    private WeakReference<Context> context;
    private static UnityRewardVideoAdapter instance;
    private LoadCallback loadCallback;

    /**
     * Set after the first initialize call. It only enables the ready shortcut in load and does not
     * stop initialize from running again while nothing is ready.
     */
    private boolean initialized = false;

    private UnityRewardVideoAdapter(Context context) {
        this.context = new WeakReference<Context>(context);
    }

    /**
     * Returns null for a non-Activity context. Each Activity passed replaces the one held before;
     * it is held weakly, so a finished Activity is not kept alive.
     */
    public static UnityRewardVideoAdapter getInstance(Context context) {
        if (!(context instanceof Activity)) {
            AdLog.warnWithException("Unity getInstance: context is not activity", null);
            return null;
        }
        if (instance == null) {
            synchronized (UnityRewardVideoAdapter.class) {
                if (instance == null) {
                    instance = new UnityRewardVideoAdapter(context);
                }
            }
        }
        instance.context = new WeakReference<Context>(context);
        return instance;
    }

    @Override
    public boolean isReady() {
        boolean unityReady = TextUtils.isEmpty(affInfo.extraParam) ? UnityAds.isReady() : UnityAds.isReady(affInfo.extraParam);
        // Readiness also needs the held Activity still alive, because show casts it and passes it
        // to UnityAds.
        return (context.get() instanceof Activity) && unityReady;
    }

    @Override
    public void show() {
        if (isReady()) {
            UnityAds.show((Activity) context.get(), affInfo.extraParam);
        }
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
        return AdNetwork.UNITY.getName();
    }

    @Override
    public void load(LoadCallback callback) {
        // Without a live Activity this returns before storing the callback, so this callback is
        // never called and the previous one stays in place.
        if (!(context.get() instanceof Activity)) {
            AdLog.warnWithException("Unity getInstance: context is not activity", null);
            return;
        }
        // Stored before the shortcut, so later ready and error events go to this callback.
        loadCallback = callback;

        if (initialized && isReady()) {
            if (callback != null) {
                callback.onLoaded();
            }
            return;
        }
        // Passes affInfo.placement as the SDK's game ID argument.
        UnityAds.initialize((Activity) context.get(), affInfo.placement, unityAdsListener);
        initialized = true;
    }

    IUnityAdsExtendedListener unityAdsListener = new IUnityAdsExtendedListener() {

        @Override
        public void onUnityAdsReady(String zoneId) {
            // With extraParam "rewardedVideo", a ready event for zone "video" is ignored. With an
            // empty extraParam every ready event counts, so one load can call onLoaded more than
            // once.
            if (TextUtils.isEmpty(affInfo.extraParam) || zoneId.equals(affInfo.extraParam)) {
                lastLoadTime = System.currentTimeMillis();
                if (loadCallback != null) {
                    loadCallback.onLoaded();
                }
            }
        }

        @Override
        public void onUnityAdsStart(String zoneId) {
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
            }
        }

        @Override
        public void onUnityAdsFinish(String zoneId, UnityAds.FinishState result) {
            if (listener != null) {
                listener.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
            if (loadCallback != null) {
                // Every Unity error, whatever its kind, goes to the load callback with code 0,
                // even after that callback was told the ad loaded.
                loadCallback.onError(0);
            }
        }

        @Override
        public void onUnityAdsClick(String zoneId) {
            if (listener != null) {
                listener.onRewardedVideoAdClick();
            }
        }

        @Override
        public void onUnityAdsPlacementStateChanged(String zoneId, UnityAds.PlacementState oldState,
                UnityAds.PlacementState newState) {

        }
    };
}
