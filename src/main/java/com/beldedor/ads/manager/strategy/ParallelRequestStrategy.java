/*
 * Keeps one placement stocked by loading all of its configured affiliates at once and holding the
 * finished adapters in a ready map, keyed by placement key. fillUp skips affiliates that are still
 * loading or already valid and ready, creates new adapters through the factory and starts their
 * loads. A failed load retries using AdConfig's count and intervals, and a 60-second timer drops
 * each key from the loading map. peek returns a ready adapter, chosen by network type or else by
 * affiliate order, and then posts a refill. setConfigItem and setFactory must be called before
 * load, preload or peek.
 */
package com.beldedor.ads.manager.strategy;

import android.content.Context;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.model.AdAdapterFactory;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.manager.adtypes.AdTypeConfig;
import com.beldedor.ads.manager.config.AdConfig;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.DefaultConfigAsset;
import com.beldedor.ads.tool.TrackingReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ParallelRequestStrategy implements RequestStrategy {
    /**
     * Number of retries scheduled per placement key; reset to 0 when a load succeeds.
     */
    private Map<String, Integer> retryCounts = new HashMap<>();
    private AdTypeConfig configItem;
    private AdAdapterFactory factory;
    /**
     * Adapters whose load finished. An entry can later become invalid; getReadyAds, peek and
     * fillUp drop or replace such entries.
     */
    private Map<String, BaseAdAdapter> readyAds = new HashMap<>();
    /**
     * Adapters with a load in flight, removed on error, on success or when the 60-second timer
     * fires.
     */
    private Map<String, BaseAdAdapter> loadingAds = new HashMap<>();

    /**
     * When isOnlyWifi() is on and the network is not wifi, nothing is requested.
     */
    private void fillUp(final Context context) {
        // Any exception in this pass, such as a null network type reaching equals, ends the whole
        // pass and is only logged and reported.
        try {
            AdLog.logInfoIfDebug(this.configItem.getPlacement() + ": fillup is called");

            String netType = DefaultConfigAsset.getNetworkType(BeldedorAdsSdk.getContext());
            AdLog.logInfoIfDebug(this.configItem.getPlacement() + ": only_wifi："+configItem.isOnlyWifi()+"，netType: " + netType);
            if (this.configItem.isOnlyWifi() && !netType.equals("wifi")) {
                AdLog.logInfoIfDebug(this.configItem.getPlacement() + ": not wifi, return");
                return;
            }

            HashMap<String, String> map = new HashMap<>();
            // One LOAD event per pass, carrying a fixed label instead of a real affiliate and sent
            // before the affiliate list is checked; loadAdapter then sends its own LOAD event for
            // each adapter.
            map.put("__aff_info", "{FORCP}");
            map.put("__ad_id", this.configItem.getPlacement());

            TrackingReporter
                    .create()
                    .setEventName(buildLogKey("LOAD"))
                    .addParams(map)
                    .sendEventAndRetry();
            ArrayList<AffiliateInfo> affInfoList = this.configItem.getAffiliates();
            // With no affiliates nothing is loaded, although the LOAD event above has already been
            // sent.
            if (affInfoList == null || affInfoList.isEmpty()) {
                return;
            }

            AdLog.logInfoIfDebug(this.configItem.getPlacement() + ": 开始请求联盟广告，联盟数: " + affInfoList.size());
            // 同时多个资源请求
            for (final AffiliateInfo affInfo : affInfoList) {
                AdLog.logInfoIfDebug(this.configItem.getPlacement() + ": " + "AffInfo json: " + affInfo);
                final String placementKey = affInfo.getPlacementKey();
                // An in-flight adapter that already reports valid is moved to ready here, in case
                // onLoaded has not moved it yet; an invalid in-flight adapter is left to finish.
                if (loadingAds.containsKey(placementKey)) {
                    if (!loadingAds.get(placementKey).isValid()) {
                        AdLog.logInfoIfDebug(this.configItem.getPlacement() + ": " + placementKey + ": 此联盟在loading队列中，下一条");
                        continue;
                    } else {
                        readyAds.put(placementKey, loadingAds.get(placementKey));
                        loadingAds.remove(placementKey);
                    }
                }
                // A valid ready adapter needs no new load; an invalid ready entry falls through
                // and is replaced by a fresh adapter under the same key.
                if (readyAds.containsKey(placementKey) && readyAds.get(placementKey).isValid()) {
                    AdLog.logInfoIfDebug(this.configItem.getPlacement() + ": " + placementKey + ": 此联盟在loaded队列中，下一条");
                    continue;
                }

                // 根据network_name从factory中取得Adapter对象。
                final BaseAdAdapter adapter = this.factory.createAdapter(context, affInfo.networkName);
                if (adapter == null) {
                    AdLog.warnWithException("AdapterFactory return null with: " + affInfo.networkName, null);
                    continue;
                }

                adapter.setPlacement(this.configItem.getPlacement());
                adapter.setAffInfo(affInfo);
                loadAdapter(context, placementKey, adapter);
                // Clears the loading entry after 60 s whatever its state, so a load that never
                // calls back cannot block this affiliate for ever; ready entries are not touched.
                scheduleExpire(placementKey);
            }
        } catch (Exception ex) {
            AdLog.errorPlain(ex.getMessage());
            TrackingReporter.create().reportException("ParallelRequestStrategy fillup: " + ex.getMessage());
        }
    }

    private void loadAdapter(final Context context, final String placementKey, final BaseAdAdapter adapter) {
        try {
            // The attempt number sent with all three events, for example 2 after two scheduled
            // retries.
            int count = this.retryCounts.get(placementKey) != null ? retryCounts.get(placementKey) : 0;
            final String sCount = "" + count;

            HashMap<String, String> map = new HashMap<>();
            map.put("__aff_info", adapter.getAffInfo().label);
            map.put("__ad_id", this.configItem.getPlacement());
            map.put("__count", sCount);
            TrackingReporter
                    .create()
                    .setEventName(buildLogKey("LOAD"))
                    .addParams(map)
                    .sendEventAndRetry();

            // Registered before load starts, so a fillUp that runs during the load skips this
            // affiliate instead of starting a second load.
            this.loadingAds.put(placementKey, adapter);
            AdLog.logInfoIfDebug(this.configItem.getPlacement() + ": " + placementKey + ": load开始");
            adapter.load(new LoadCallback() {
                @Override
                public void onError(int code) {
                    try {
                        AdLog.logInfoIfDebug(configItem.getPlacement() + ": LoadCallback: " + placementKey + " onError，加载失败");
                        // Removed before retryLoad so that a fillUp during the retry wait can
                        // start a new adapter for this key.
                        loadingAds.remove(placementKey);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("__aff_info", adapter.getAffInfo().label);
                        map.put("__ad_id", configItem.getPlacement());
                        map.put("__count", sCount);
                        TrackingReporter
                                .create()
                                .setEventName(buildLogKey("LOADNOK"))
                                .addParams(map)
                                .sendEventAndRetry();

                        retryLoad(context, placementKey, adapter);
                    } catch (Exception ex) {
                        AdLog.errorPlain(ex.getMessage());
                        TrackingReporter.create().reportException("ParallelRequestStrategy loadAd onError: " + ex.getMessage());
                    }
                }

                @Override
                public void onLoaded() {
                    try {
                        AdLog.logInfoIfDebug(configItem.getPlacement() + ": LoadCallback: " + placementKey + " onLoaded，加载成功");
                        // 加载成功，重置重试次数。
                        retryCounts.put(placementKey, 0);

                        HashMap<String, String> map = new HashMap<>();
                        map.put("__aff_info", adapter.getAffInfo().label);
                        map.put("__ad_id", configItem.getPlacement());
                        map.put("__count", sCount);
                        TrackingReporter
                                .create()
                                .setEventName(buildLogKey("LOADOK"))
                                .addParams(map)
                                .sendEventAndRetry();

                        loadingAds.remove(placementKey);
                        // Called before the adapter is stored as ready; peek calls
                        // restoreForPreload before handing it out.
                        adapter.recycleForPreload();
                        readyAds.put(placementKey, adapter);
                    } catch (Exception ex) {
                        AdLog.errorPlain(ex.getMessage());
                        TrackingReporter.create().reportException("ParallelRequestStrategy loadAd onLoaded: " + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            AdLog.errorPlain(ex.getMessage());
            TrackingReporter.create().reportException("ParallelRequestStrategy loadAd: " + ex.getMessage());
        }
    }

    private void scheduleExpire(final String placementKey) {
        // On the main thread, like every other change to loadingAds.
        AdSdkUtils.postMainDelayed(new Runnable() {
            @Override
            public void run() {
                loadingAds.remove(placementKey);
            }
        },60000);
    }

    /**
     * Event names depend on the ad format; any other format, or an exception, gives an empty name.
     */
    private String buildLogKey(String eventType) {
        try {
            if (this.configItem.getAdType() == AdFormat.INTERSTITIAL) {
                return "_NEW_IL_" + eventType;
            } else if (this.configItem.getAdType() == AdFormat.REWARDVIDEO) {
                return "_NEW_RDA_" + eventType;
            } else if (this.configItem.getAdType() == AdFormat.EXIT) {
                return "_NEW_ETA_" + eventType;
            }
            return "";
        } catch (Exception ex) {
            AdLog.errorPlain(ex.getMessage());
            TrackingReporter.create().reportException("ParallelRequestStrategy getLogKey: " + ex.getMessage());
        }
        return "";
    }

    private void retryLoad(final Context context, final String placementKey, final BaseAdAdapter adapter) {
        // With retryCount 3 and intervals {1000, 5000}, failures at counts 0, 1 and 2 wait 1000,
        // 5000 and 5000 ms and store 1, 2 and 3. The fourth failure sees 3 and stops until
        // onLoaded resets the count.
        int maxRetry = AdConfig.getInstance().getRetryCount();
        int count = this.retryCounts.get(placementKey) != null ? retryCounts.get(placementKey) : 0;
        if (count < maxRetry) {
            long waitTime = AdConfig.getInstance().getRetryInterval(count);
            this.retryCounts.put(placementKey, ++count);

            AdLog.logInfoIfDebug(this.configItem.getPlacement() + ": " + placementKey + ": " + waitTime + "ms后重试");
            // The retry reuses the same adapter instance and placement key rather than asking the
            // factory again.
            AdSdkUtils.postMainDelayed(new Runnable() {
                @Override
                public void run() {
                    AdLog.logInfoIfDebug(configItem.getPlacement() + ": " + placementKey + ": 重试开始");
                    loadAdapter(context, placementKey, adapter);
                }
            }, waitTime);
        }
    }

    @Override
    public Map<String, BaseAdAdapter> getReadyAds() {
        // Drops invalid adapters in place and returns the internal map itself, so changes a caller
        // makes to it alter this strategy's state.
        Iterator<BaseAdAdapter> iterator = readyAds.values().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isValid()) {
                iterator.remove();
            }
        }
        return this.readyAds;
    }

    @Override
    public boolean isReady() {
        // True once a valid adapter is ready.
        return !getReadyAds().isEmpty();
    }

    @Override
    public void load(final Context context) {
        AdLog.logInfoIfDebug("ParallelRequestStrategy load is called: " + this.configItem.getPlacement());
        // Posted to the main thread, so fillUp runs after the calling code finishes.
        AdSdkUtils.postMain(new Runnable() {
            @Override
            public void run() {
                fillUp(context);
            }
        });
    }

    @Override
    public BaseAdAdapter peek(final Context context, boolean remove) {
        return peek(context, remove, null);
    }

    @Override
    public BaseAdAdapter peek(final Context context, boolean remove, String networkName) {
        AdLog.logInfoIfDebug("ParallelRequestStrategy peek remove: " + remove + " platform: " + networkName);
        BaseAdAdapter ads = null;
        try {
            if (readyAds != null && !readyAds.isEmpty()) {
                // 指定adapter类型
                if (networkName != null) {
                    // Takes the first ready adapter whose getType equals networkName. Iteration
                    // order of a HashMap is unspecified, so with two ready adapters of the same
                    // type either may be picked.
                    for (BaseAdAdapter adapter : readyAds.values()) {
                        if (adapter.getType().equals(networkName)) {
                            if (!adapter.isValid()) {
                                // An invalid match is removed and the search stops, leaving the
                                // priority lookup below to choose.
                                this.readyAds.values().remove(adapter);
                            } else {
                                ads = adapter;
                                adapter.restoreForPreload();
                                if (remove) {
                                    this.readyAds.values().remove(adapter);
                                }
                            }
                            break;
                        }
                    }
                }
                // 取最高优先级
                if (ads == null) {
                    // Affiliate list order sets priority: the first valid ready adapter wins, and
                    // invalid ones met on the way are removed.
                    ArrayList<AffiliateInfo> affInfoList = this.configItem.getAffiliates();
                    if (affInfoList != null && !affInfoList.isEmpty()) {
                        for (AffiliateInfo affInfo : affInfoList) {
                            final String placementKey = affInfo.getPlacementKey();
                            BaseAdAdapter adapter = this.readyAds.get(placementKey);
                            if (adapter != null) {
                                if (!adapter.isValid()) {
                                    this.readyAds.remove(placementKey);
                                } else {
                                    ads = adapter;
                                    adapter.restoreForPreload();
                                    if (remove) {
                                        this.readyAds.remove(placementKey);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // A refill is posted after every peek, whether or not an adapter was found or removed,
            // so a taken slot gets loaded again.
            AdSdkUtils.postMain(new Runnable() {
                @Override
                public void run() {
                    fillUp(context);
                }
            });
        } catch (Exception ex) {
            AdLog.errorPlain(ex.getMessage());
            TrackingReporter.create().reportException("ParallelRequestStrategy peek: " + ex.getMessage());
            // On failure the refill is still posted and null is returned.
            AdSdkUtils.postMain(new Runnable() {
                @Override
                public void run() {
                    fillUp(context);
                }
            });
            ads = null;
        }
        return ads;
    }

    @Override
    public void preload(final Context context) {
        // Milliseconds from AdConfig; an unset format gives 0, so the first fillUp is posted with
        // no delay.
        long delay = AdConfig.getInstance().getDelay(this.configItem.getAdType());
        AdLog.logInfoIfDebug("ParallelRequestStrategy preload is called: " + this.configItem.getPlacement());
        AdLog.logInfoIfDebug(this.configItem.getPlacement() + ": 根据延迟配置，" + delay + "ms后开始预加载");
        AdSdkUtils.postMainDelayed(new Runnable() {
            @Override
            public void run() {
                fillUp(context);
            }
        }, delay);
    }

    @Override
    public void setConfigItem(AdTypeConfig configItem) {
        // Replaced on each RequestStrategyFactory.getStrategy call, so the latest config decides
        // the placement, affiliates and wifi-only rule.
        this.configItem = configItem;
    }

    @Override
    public void setFactory(AdAdapterFactory factory) {
        this.factory = factory;
    }
}
