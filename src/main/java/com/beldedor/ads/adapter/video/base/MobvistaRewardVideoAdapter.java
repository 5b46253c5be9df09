/*
 * Connects the Mobvista reward video SDK to RewardVideoAdapter. Each load that finds no ready ad
 * initializes the SDK from affInfo and the manifest package name. It then builds a new handler on
 * the held Activity and registers the one shared listener with it. That listener sends load
 * results to the most recent LoadCallback and playback events to the base listener. isReady and
 * show work only through the handler made by load, so before the first load nothing is ready, and
 * affInfo must be set before load or show.
 */
package com.beldedor.ads.adapter.video.base;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.model.AdNetwork;
import com.beldedor.ads.tool.AdLog;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.RewardVideoListener;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * One shared adapter per process. It holds the Activity from the last successful getInstance
 * call weakly, and load uses that Activity.
 */
public class MobvistaRewardVideoAdapter extends RewardVideoAdapter {
    /**
     * Replaced on every getInstance call with an Activity. A collected Activity makes get() return
     * null, which load treats as not an Activity.
     */
    private WeakReference<Context> context;
    private MVRewardVideoHandler rewardVideoHandler;
    private static MobvistaRewardVideoAdapter instance;
    private LoadCallback loadCallback;

    private MobvistaRewardVideoAdapter(Context context) {
        this.context = new WeakReference<Context>(context);
    }

    /**
     * Returns null for a non-Activity context. Each Activity passed replaces the one held before.
     */
    public static MobvistaRewardVideoAdapter getInstance(Context context) {
        if (!(context instanceof Activity)) {
            AdLog.warnWithException("Mobvista getInstance: context is not activity", null);
            return null;
        }
        if (instance == null) {
            synchronized (MobvistaRewardVideoAdapter.class) {
                if (instance == null) {
                    instance = new MobvistaRewardVideoAdapter(context);
                }
            }
        }
        instance.context = new WeakReference<Context>(context);
        return instance;
    }

    /**
     * False until load has created a handler; after that the handler decides.
     */
    @Override
    public boolean isReady() {
        return rewardVideoHandler != null && rewardVideoHandler.isReady();
    }

    /**
     * Does nothing unless ready, so a show before a successful load is silently dropped.
     */
    @Override
    public void show() {
        if (isReady()) {
            rewardVideoHandler.show(affInfo.placementId);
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
        return AdNetwork.MOBVISTA.getName();
    }

    @Override
    public void load(LoadCallback callback) {
        // With an ad already ready this reports loaded at once and returns, like the Unity adapter.
        if (rewardVideoHandler != null && isReady()) {
            if (callback != null) {
                callback.onLoaded();
            }
            return;
        }
        // Stored before the Activity check and replaced by each load. Handlers from earlier loads
        // still use the same listener object, so their events reach this newest callback.
        loadCallback = callback;
        Context context = this.context.get();
        // When the Activity is gone, only a warning is logged and the callback is never called.
        if (context instanceof Activity) {
            MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
            Map<String, String> map = sdk.getMVConfigurationMap(affInfo.appId, affInfo.placement);
            String packageName = BeldedorAdsSdk.getManifestPackageName();
            // A non-empty manifest package name overrides the map's applicationID entry.
            if (!TextUtils.isEmpty(packageName)) {
                map.put("applicationID", packageName);
            }
            // Init runs again on every load that does not take the ready shortcut.
            sdk.init(map, context.getApplicationContext());
            // Replaces the previous handler, so isReady and show follow only the newest one.
            rewardVideoHandler = new MVRewardVideoHandler((Activity) context, affInfo.zoneId);
            rewardVideoHandler.setRewardVideoListener(rewardVideoListener);
            rewardVideoHandler.load();
        } else {
            AdLog.warnWithException("Mobvista load: context is not activity", null);
        }
    }

    RewardVideoListener rewardVideoListener = new RewardVideoListener() {

        @Override
        public void onVideoLoadSuccess() {
            // Starts the window that isValid measures against affInfo.startTime.
            lastLoadTime = System.currentTimeMillis();
            if (loadCallback != null) {
                loadCallback.onLoaded();
            }
        }

        @Override
        public void onVideoLoadFail() {
            if (loadCallback != null) {
                // Every failure is reported with code 0.
                loadCallback.onError(0);
            }
        }

        @Override
        public void onAdShow() {
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
            }
        }

        @Override
        public void onAdClose(boolean isCompleteView, String reward,
                float rewardAmout) {
            // Only a close event is passed on; the completion flag and reward values are not
            // forwarded.
            if (listener != null) {
                listener.onRewardedVideoAdClosed();
            }
        }

        @Override
        public void onShowFail(String message) {

        }

        @Override
        public void onVideoAdClicked(String unitId) {
            if (listener != null) {
                listener.onRewardedVideoAdClick();
            }
        }
    };

}
