/*
 * Places one ad view in a container for a placement. The constructor looks up the placement's
 * config and posts a delayed load on the main thread. That load builds one adapter per configured
 * network and loads them all at once. Each success goes to addAdView, which keeps only the lowest
 * list index seen so far and releases the others, while failed loads retry on their own schedule
 * through retryLoad. Container visibility depends on how long ago the SDK was initialised, checked
 * both when an ad is placed and when getBannerView is called, and subclasses fix the format
 * through getAdType.
 */
package com.beldedor.ads.wrapper.banner;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.banner.BannerAdapterFactory;
import com.beldedor.ads.adapter.banner.BannerListener;
import com.beldedor.ads.adapter.banner.impl.BannerAdapter;
import com.beldedor.ads.adapter.model.AdAdapterFactory;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.manager.adtypes.BannerConfig;
import com.beldedor.ads.manager.adtypes.OnlineConfig;
import com.beldedor.ads.manager.config.AdConfig;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.DefaultConfigAsset;
import com.beldedor.ads.tool.TrackingReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseBannerAd {
    private Context mContext;
    private BannerConfig mConfig;
    private RelativeLayout mParentView;
    private BannerAdapter mBannerAdapter;
    private BannerAdapterFactory mBannerFactory;
    /**
     * List index of the network now in the container, where a lower index means higher priority;
     * 99 lets any of the first 99 networks take an empty slot.
     */
    private int mIndex = 99;
    /**
     * Failed retries per network list index, read to pick the next retry interval and reset to 0
     * when that network loads.
     */
    private Map<Integer, Integer> mRetryMap = new HashMap<>();
    private BeldedorBannerAdListener mBeldedorBannerAdListener;
    private String mPlacement;

    /**
     * Runs once on the main thread after the configured delay; it reads mConfig and
     * mBannerFactory, so it is posted only after both are set.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
            String netType = DefaultConfigAsset.getNetworkType(BeldedorAdsSdk.getContext());
            AdLog.logDebug("BannerAd: " + mPlacement + ": only_wifi：" + mConfig.isOnlyWifi() + "，netType: " + netType);
            // When only Wi-Fi is allowed and the network type is anything else, this run ends with
            // no request and nothing posts it again.
            if (mConfig.isOnlyWifi() && !netType.equals("wifi")) {
                AdLog.logDebug(mPlacement + ": not wifi, return");
                return;
            }

            // load placement分发
            HashMap<String, String> map = new HashMap<>();
            map.put("__aff_info", "{FORCP}");
            map.put("__ad_id", mPlacement);
            TrackingReporter.create().setEventName("_NEW_BRA_LOAD").addParams(map).sendEventAndRetry();
            ArrayList<AffiliateInfo> affList = mConfig.getAffiliates();
            AdLog.logDebug("BannerAd: " + mPlacement + ": 开始请求联盟广告，联盟数: " + affList.size());
            // Every network is loaded at once rather than in turn; its position in the list is its
            // priority, passed on as index to loadBanner and addAdView.
            for (int index = 0; index < affList.size(); index++) {
                AffiliateInfo info = affList.get(index);
                AdLog.logDebug("BannerAd: " + mPlacement + ": AffInfo json: " + info);

                final BannerAdapter adapter = mBannerFactory.createBannerAdapter(mContext, info.networkName);
                // A network the factory cannot build is skipped, so its index never reaches the
                // container.
                if (adapter == null) {
                    AdLog.errorWithException("BannerFactory return null with: " + info.networkName, null);
                } else {
                    adapter.setAffInfo(info);
                    adapter.setFormat(getAdType());
                    // The click listener is set before load, so clicks on whichever view is shown
                    // reach the app listener and are tracked under that network's label.
                    adapter.setListener(new BannerListener() {
                        @Override
                        public void onClicked() {
                            try {
                                AdLog.logDebug("BannerAd: " + mPlacement + " onClicked " + adapter.getAffInfo().networkName);
                                if (mBeldedorBannerAdListener != null) {
                                    mBeldedorBannerAdListener.onClicked();
                                }
                                HashMap<String, String> map = new HashMap<>();
                                map.put("__aff_info", adapter.getAffInfo().label);
                                map.put("__ad_id", mPlacement);
                                TrackingReporter.create().setEventName("_NEW_BRA_CLICK").addParams(map).sendEventAndRetry();
                            } catch (Exception e) {
                                AdLog.errorPlain(e.getMessage());
                                TrackingReporter.create().reportException("BannerAd mRunnable onClicked: " + e.getMessage());
                            }
                        }
                    });
                    loadBanner(index, adapter);
                }
            }
        } catch (Exception e) {
                AdLog.errorPlain(e.getMessage());
                TrackingReporter.create().reportException("BannerAd mRunnable: " + e.getMessage());
            }
        }
    };

    /**
     * When the config is missing or an exception is thrown, this leaves mBannerFactory unset and
     * posts no load; getBannerView then still returns a container.
     */
    protected BaseBannerAd(Context activity, String placementId) {
        try {
        // Adapters get the application context, while the container below is built with the given
        // context.
        mContext = activity.getApplicationContext();

        mPlacement = placementId;
        // With the local default switch on, the given id is ignored: the config key becomes the
        // format's string form plus "_local_default", and events report "local_default" as the
        // placement.
        if (OnlineConfig.localDefault) {
            this.mConfig = OnlineConfig.getInstance().getBannerConfig(getAdType()+"_local_default");
            this.mPlacement = "local_default";
        } else {
            mConfig = OnlineConfig.getInstance().getBannerConfig(getAdType()+"_"+placementId);
        }

        if (mConfig == null) {
            HashMap<String, String> map = new HashMap<>();
            // Any format other than BANNER is reported as rectangle.
            map.put("__ad_type", getAdType() == AdFormat.BANNER ? "banner" : "rectangle");
            map.put("__ad_id", mPlacement);
            TrackingReporter.create().setEventName("_NEW_NT_FOUND_ADID").addParams(map).sendEventAndRetry();
            AdLog.logError("横幅广告位" + mPlacement + "没有查询到有效配置，请稍后重试");
            return;
        }

        mBannerFactory = (BannerAdapterFactory) AdAdapterFactory.createFactory(getAdType());

        if(mParentView == null) {
            mParentView = new RelativeLayout(activity);
        }

        // The load waits for a per-format delay from AdConfig; destroy removes this runnable if it
        // has not run yet.
        final long millis = AdConfig.getInstance().getDelay(getAdType());
        AdLog.logDebug("BannerAd: " + mPlacement + ": 根据延迟配置，" + millis + "ms后开始加载");
        AdSdkUtils.postMainDelayed(mRunnable, millis);
        } catch (Exception e) {
            TrackingReporter.create().reportException("BannerAd construct: " + e.getMessage());
            AdLog.logError("横幅广告位" + mPlacement + "初始化发生错误，请稍后重试");
        }
    }

    /**
     * Decides the config key, the adapter factory and the format given to each adapter.
     */
    public abstract AdFormat getAdType();

    /**
     * Called on each successful load; a network replaces the shown one only if its index is lower.
     * With three networks, if index 2 loads first it is shown and mIndex becomes 2. Index 0 then
     * replaces it and mIndex becomes 0. Index 1 loading after that is destroyed.
     */
    private void addAdView(final int index, final BannerAdapter adapter) {
        if(mParentView == null || index >= mIndex) {
            // A network that does not take the slot is released, unless it is the one shown.
            if (adapter != mBannerAdapter) {
                adapter.destroy();
            }
            return;
        }

        AdLog.logDebug("BannerAd: " + mPlacement + ": 当前联盟优先级更高，替换优先级低的联盟, 联盟：" + adapter.getAffInfo().networkName);

        // 更新优先级
        mParentView.removeAllViews();
        if(mBannerAdapter != null) {
            mBannerAdapter.destroy();
        }

        mIndex = index;
        mBannerAdapter = adapter;
        RelativeLayout.LayoutParams banLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        banLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mParentView.addView(adapter.getView(), banLayoutParams);

        // SDK初始化后未满配置的时间，则不能直接展示
        final long showAdTimeGap = System.currentTimeMillis() - BeldedorAdsSdk.getInitTimestamp();
        if (showAdTimeGap >= mConfig.getTriggerParam().getShowTime()) {
            AdLog.logDebug("BannerAd: " + mPlacement + ": 可以显示，设置视图可见，index=" + mIndex);
            mParentView.setVisibility(View.VISIBLE);
            // onDisplayed and the show event fire only on this path; getBannerView making the
            // container visible later fires neither.
            if(mBeldedorBannerAdListener != null) {
                mBeldedorBannerAdListener.onDisplayed();
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("__aff_info", adapter.getAffInfo().label);
            map.put("__ad_id", mPlacement);
            TrackingReporter.create().setEventName("_NEW_BRA_SHOW").addParams(map).sendEventAndRetry();
        } else {
            AdLog.logDebug("BannerAd: " + mPlacement + ": 没达到显示条件，设置视图不可见，index=" + mIndex);
            mParentView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts one load attempt for a network. The retry count at the start is captured in count, so
     * this attempt's load, success and failure events all carry the same number.
     */
    private void loadBanner(final int index, final BannerAdapter adapter) {
        try {
        final String count = "" + (mRetryMap.get(index) != null ? mRetryMap.get(index) : 0);
        HashMap<String, String> map = new HashMap<>();
        map.put("__aff_info", adapter.getAffInfo().label);
        map.put("__ad_id", mPlacement);
        map.put("__count", count);
        TrackingReporter.create().setEventName("_NEW_BRA_LOAD").addParams(map).sendEventAndRetry();

        AdLog.logDebug("BannerAd: " + mPlacement + ": index=" + index + "，联盟" + adapter.getAffInfo().networkName + "开始加载");
        adapter.load(new LoadCallback() {
            @Override
            public void onLoaded() {
                try {
                AdLog.logDebug("BannerAd: " + mPlacement + ": onLoaded " + adapter.getAffInfo().networkName);
                // Resetting the count gives this network the full retry budget again if a later
                // load fails.
                mRetryMap.put(index, 0);
                HashMap<String, String> map = new HashMap<>();
                map.put("__aff_info", adapter.getAffInfo().label);
                map.put("__ad_id", mPlacement);
                map.put("__count", count);
                TrackingReporter.create().setEventName("_NEW_BRA_LOADOK").addParams(map).sendEventAndRetry();
                addAdView(index, adapter);
                } catch (Exception e) {
                    AdLog.errorPlain(e.getMessage());
                    TrackingReporter.create().reportException("BannerAd loadBanner onLoaded: " + e.getMessage());
                }
            }

            @Override
            public void onError(int errorCode) {
                try {
                AdLog.logDebug("BannerAd: " + mPlacement + ": onError " + adapter.getAffInfo().networkName);
                HashMap<String, String> map = new HashMap<>();
                map.put("__aff_info", adapter.getAffInfo().label);
                map.put("__ad_id", mPlacement);
                map.put("__count", count);
                TrackingReporter.create().setEventName("_NEW_BRA_LOADNOK").addParams(map).sendEventAndRetry();
                retryLoad(index, adapter);
                } catch (Exception e) {
                    AdLog.errorPlain(e.getMessage());
                    TrackingReporter.create().reportException("BannerAd loadBanner onError: " + e.getMessage());
                }
            }
        });
        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("BannerAd loadBanner: " + e.getMessage());
        }
    }

    /**
     * Schedules another load for the same adapter until the per-network count reaches the
     * configured limit; after that the network stays failed. With a limit of 2, the first failure
     * reads 0, waits getRetryInterval(0) and stores 1. The second reads 1, waits
     * getRetryInterval(1) and stores 2. The third finds 2 not below 2 and stops.
     */
    private void retryLoad(final int index, final BannerAdapter adapter) {
        final int retryCount = AdConfig.getInstance().getRetryCount();
        final int tryCount = mRetryMap.get(index) != null ? mRetryMap.get(index) : 0;
        if(tryCount < retryCount) {
            final long millis = AdConfig.getInstance().getRetryInterval(tryCount);
            // The count is raised before posting, so the next attempt's events report this retry's
            // number.
            mRetryMap.put(index, tryCount+1);
            AdLog.logDebug("BannerAd: " + mPlacement + ": index: " + index + ": " + millis + "ms后重试");
            AdSdkUtils.postMainDelayed(new Runnable() {
                @Override
                public void run() {
                    AdLog.logDebug("BannerAd: " + mPlacement + ": index: " + index + ": 重试开始");
                    loadBanner(index, adapter);
                }
            }, millis);
        }
    }

    /**
     * Can be called before any ad loads. It returns the same container that addAdView fills,
     * creating it with the application context if the constructor did not.
     */
    public View getBannerView() {
        if(mParentView == null) {
            mParentView = new RelativeLayout(mContext);
        }

        try {
        // Without config the container is hidden, and no ad is ever added to it.
        if(mConfig == null) {
            mParentView.setVisibility(View.GONE);
            return mParentView;
        }

        // Same elapsed-time check as addAdView, so calling this again after the show time can
        // reveal an ad that was placed while hidden.
        final long showAdTimeGap = System.currentTimeMillis() - BeldedorAdsSdk.getInitTimestamp();
        if (showAdTimeGap >= mConfig.getTriggerParam().getShowTime()) {
            AdLog.logDebug("BannerAd: " + mPlacement + ": 可以显示，设置视图可见");
            AdLog.logInfo("横幅广告: " + mPlacement + "达到显示条件");
            mParentView.setVisibility(View.VISIBLE);
        } else {
            AdLog.logDebug("BannerAd: " + mPlacement + ": 没达到显示条件，设置视图不可见");
            AdLog.logInfo("横幅广告: " + mPlacement + "没达到显示条件");
            mParentView.setVisibility(View.GONE);
        }
        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("BannerAd getBannerView: " + e.getMessage());
        }

        return mParentView;
    }

    /**
     * The listener is read at click and display time, so setting it after construction still
     * applies to later events.
     */
    public void setBeldedorBannerAdListener(BeldedorBannerAdListener listener) {
        mBeldedorBannerAdListener = listener;
    }

    /**
     * Releases the adapter currently in the container and drops the load that has not run yet.
     */
    public void destroy() {
        AdSdkUtils.removeMainCallbacks(mRunnable);
        if(mBannerAdapter != null) {
            mBannerAdapter.destroy();
        }
    }
}
