/*
 * Loads the ad SDK's remote configuration and turns it into per-format placement settings held in
 * memory. initConfig first parses any cached copy from preferences, then always requests the
 * online copy. A success is parsed; a failure on the first attempt with no cache falls back to a
 * bundled default asset, and every failure schedules one of up to eight delayed retries.
 * parseConfig writes global values into AdConfig, TrackingReporter, PushSettings and analytics,
 * then rebuilds four maps of banner, interstitial, exit and rewarded-video configs through one
 * parser per format. After each parse, preloadAds asks a request strategy to preload the
 * interstitial, exit and rewarded-video configs on the main thread, and the getters read the maps
 * by a combined key.
 */
package com.beldedor.ads.manager.adtypes;

import android.text.TextUtils;

import com.beldedor.analytics.AnalyticsSender;
import com.beldedor.analytics.ConsentChecker;
import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.model.AdNetwork;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.adapter.model.InnerAdItem;
import com.beldedor.ads.manager.config.AdConfig;
import com.beldedor.ads.manager.config.PushSettings;
import com.beldedor.ads.manager.display.TriggerParam;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;
import com.beldedor.ads.push.PushHelper;
import com.beldedor.ads.request.HttpRequest;
import com.beldedor.ads.request.callback.Callback;
import com.beldedor.ads.storage.ResourceDownloader;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.DefaultConfigAsset;
import com.beldedor.ads.tool.PrefsStore;
import com.beldedor.ads.tool.TrackingReporter;
import com.sm.avid.decode.AvidDecode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton; its maps and retry counters are instance state, while localDefault is
 * static and shared by every parse.
 */
public class OnlineConfig {

    /**
     * Volatile so that double-checked locking in getInstance never hands another thread a
     * reference to a partly constructed instance.
     */
    private static volatile OnlineConfig instance;
    /**
     * Set true only on the bundled-default path of initConfig, and false before cached or online
     * parses; while true, every parser replaces the placement name with local_default.
     */
    public static boolean localDefault = false;
    private int retryDelay = 1; // 单位秒
    /**
     * Counts scheduled retries: scheduleRetry increments it before checking the limit, and
     * initConfig sends it as __count with each download event, so the first request reports 0.
     */
    private int retryCount;
    /**
     * Keyed by the format's string form, an underscore and the placement, and holds both BANNER
     * and RECTANGLE entries; parseConfig swaps in a new map before parsing, so placements missing
     * from the latest ads_config return null.
     */
    private Map<String, BannerConfig> bannerConfigs = new HashMap<>();
    /**
     * Same combined-key scheme, always under the INTERSTITIAL prefix, replaced wholesale on each
     * parse that has ads_config.
     */
    private Map<String, InterstitialConfig> interstitialConfigs = new HashMap<>();
    /**
     * Holds at most one entry per parse, because exit_ads is parsed as a single config rather than
     * a map of placements.
     */
    private Map<String, ExitConfig> exitConfigs = new HashMap<>();
    /**
     * Like exitConfigs, at most one entry per parse, under the REWARDVIDEO prefix.
     */
    private Map<String, RewardVideoConfig> rewardedVideoConfigs = new HashMap<>();

    /**
     * The unsynchronized null check skips the lock once the instance exists, and the second check
     * inside the lock keeps two racing threads from each constructing one.
     */
    public static OnlineConfig getInstance() {
        if (instance == null) {
            synchronized (OnlineConfig.class) {
                if (instance == null) {
                    instance = new OnlineConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Any positive log_level turns on both debug logging and the analytics sender; zero, a missing
     * key (optLong gives 0) or a negative value turns both off.
     */
    private void applyLogLevel(long logLevel) {
        AdLog.setDebugEnabled(logLevel > 0);
        AnalyticsSender.setEnabled(logLevel > 0);
    }

    /**
     * Shared by BANNER and RECTANGLE: each key of bannerConf is a placement whose object gives a
     * wifi limit, a show delay and an affiliate list. One try wraps the whole loop, so an
     * exception in one placement, such as a non-object entry in affs failing the cast, drops it
     * and every placement after it in key order, while earlier ones stay in bannerConfigs.
     */
    private void parseBannerConfig(AdFormat adType, JSONObject bannerConf) {
        AdLog.logInfoIfDebug("开始解析" + adType + "广告的配置");
        try {
            Iterator<String> keysIterator = bannerConf.keys();
            if (keysIterator != null) {
                while (keysIterator.hasNext()) {
                    BannerConfig bannerConfig = new BannerConfig();
                    String adPosition = keysIterator.next();
                    bannerConfig.setPlacement(adPosition);
                    // With localDefault on, every key becomes local_default, so several placements
                    // collapse into one map key and the last one iterated wins.
                    if (localDefault) {
                        bannerConfig.setPlacement("local_default");
                    }
                    JSONObject item = bannerConf.optJSONObject(adPosition);
                    // Set only when the key exists, so an absent only_wifi keeps BannerConfig's
                    // own default.
                    if (item.has("only_wifi")) {
                        bannerConfig.setOnlyWifi(item.optInt("only_wifi") == 1);
                    }
                    TriggerParam triggerParam = new TriggerParam(bannerConfig.getPlacement());
                    // delay_show is in seconds and converted to milliseconds: 3 gives 3000, and a
                    // missing key gives 0.
                    triggerParam.setShowTime(item.optInt("delay_show") * 1000);
                    bannerConfig.setTriggerParam(triggerParam);
                    JSONArray affs = item.optJSONArray("affs");
                    // With affs missing or empty, setAffiliates is never called.
                    if (affs != null && affs.length() > 0) {
                        JSONObject aff;
                        ArrayList<AffiliateInfo> list = new ArrayList<>();
                        for (int j = 0; j < affs.length(); j++) {
                            aff = (JSONObject) affs.get(j);
                            String platform = aff.optString("aff_name");
                            String key = aff.optString("aff_key");
                            int ttl = aff.optInt("aff_ttl");
                            AffiliateInfo affiliateInfo = new AffiliateInfo(adType);
                            affiliateInfo.networkName = platform;
                            affiliateInfo.placement = key;
                            // aff_ttl seconds become milliseconds, for example 30 gives 30000; the
                            // int multiply overflows for values above about 2.1 million seconds.
                            affiliateInfo.startTime = ttl * 1000;
                            // label keeps the whole raw affiliate JSON as text.
                            affiliateInfo.label = aff.toString();
                            list.add(affiliateInfo);
                        }
                        bannerConfig.setAffiliates(list);
                    }
                    // The key is the format's string form, an underscore and the placement;
                    // getBannerConfig must be given that same combined key.
                    bannerConfigs.put(adType + "_" + bannerConfig.getPlacement(), bannerConfig);
                }
            }
        } catch (Exception e) {
            AdLog.errorWithException("banner广告配置解析时发现异常", e);
            TrackingReporter.create().reportException("OnlineConfig resolverBannerConfig: " + e.getMessage());
        }
    }

    /**
     * Same placement-per-key layout as banners, plus cache time, remove-ad message flag and show
     * order.
     */
    private void parseInterstitialConfig(JSONObject interstitialConf) {
        AdLog.logInfoIfDebug("开始解析插屏广告的配置");
        try {
            Iterator<String> keysIterator = interstitialConf.keys();
            if (keysIterator != null) {
                while (keysIterator.hasNext()) {
                    InterstitialConfig interstitialConfig = new InterstitialConfig();
                    String adPosition = keysIterator.next();
                    interstitialConfig.setPlacement(adPosition);
                    if (localDefault) {
                        interstitialConfig.setPlacement("local_default");
                    }
                    JSONObject item = interstitialConf.optJSONObject(adPosition);
                    if (item.has("only_wifi")) {
                        interstitialConfig.setOnlyWifi(item.optInt("only_wifi") == 1);
                    }
                    interstitialConfig.setAdUnit(item.optString("ad_type"));
                    if (item.has("cache_time")) {
                        // Only a present cache_time replaces the default, converted from seconds
                        // to milliseconds: 600 gives 600000.
                        interstitialConfig.setCacheTimeout(item.optInt("cache_time") * 1000);
                    }
                    String layout = item.optString("layout");
                    // auto_close and layout are read once per placement and copied onto every
                    // affiliate of that placement below.
                    long autoClose = item.optInt("auto_close");
                    if (item.has("show_remove_ad_msg")) {
                        interstitialConfig.setShowRemoveAdMessage(item.optInt("show_remove_ad_msg") == 1);
                    }
                    TriggerParam triggerParam = new TriggerParam(interstitialConfig.getPlacement());
                    if (item.has("delay_show")) {
                        // Unlike the banner parser, delay_show is applied only when present,
                        // otherwise TriggerParam keeps its own default.
                        triggerParam.setShowTime(item.optInt("delay_show") * 1000);
                    }
                    // show_order maps a network name to a comma-separated list of show numbers.
                    // For example {"admob":"1,3"} gives addPlatformName("1","admob") and
                    // addPlatformName("3","admob"). split(",") does not trim, so "1, 3" gives
                    // " 3".
                    if (item.has("show_order")) {
                        JSONObject showOrder = item.optJSONObject("show_order");
                        if (showOrder != null && showOrder.length() > 0) {
                            Iterator<String> orderKeys = showOrder.keys();
                            while (orderKeys != null && orderKeys.hasNext()) {
                                String networkName = orderKeys.next();
                                String[] showNumbers = showOrder.optString(networkName).split(",");
                                for (String showNumber : showNumbers) {
                                    triggerParam.addPlatformName(showNumber, networkName);
                                }
                            }
                        }
                    }
                    // interval_time is passed unscaled, unlike the second-based delays, and a
                    // missing key gives 0.
                    triggerParam.setIntervalTime(item.optInt("interval_time"));
                    interstitialConfig.setTriggerParam(triggerParam);
                    JSONArray affs = item.optJSONArray("affs");
                    if (affs != null && affs.length() > 0) {
                        JSONObject aff;
                        ArrayList<AffiliateInfo> list = new ArrayList<>();
                        for (int j = 0; j < affs.length(); j++) {
                            aff = (JSONObject) affs.get(j);
                            String platform = aff.optString("aff_name");
                            String key = aff.optString("aff_key");
                            int ttl = aff.optInt("aff_ttl");
                            String appId = aff.optString("app_id");
                            AffiliateInfo affiliateInfo = new AffiliateInfo(AdFormat.INTERSTITIAL);
                            affiliateInfo.networkName = platform;
                            affiliateInfo.placement = key;
                            affiliateInfo.appId = appId;
                            affiliateInfo.startTime = ttl * 1000;
                            // endTime takes the auto_close value unscaled, while startTime is the
                            // ttl in milliseconds.
                            affiliateInfo.endTime = autoClose;
                            affiliateInfo.layout = layout;
                            affiliateInfo.label = aff.toString();
                            list.add(affiliateInfo);
                        }
                        interstitialConfig.setAffiliates(list);
                    }
                    // Always keyed under the INTERSTITIAL prefix, whatever the placement name.
                    interstitialConfigs.put(AdFormat.INTERSTITIAL + "_" + interstitialConfig.getPlacement(), interstitialConfig);
                }
            }
        } catch (Exception e) {
            AdLog.errorWithException("插屏广告配置解析时发现异常", e);
            TrackingReporter.create().reportException("OnlineConfig resolveInterstitialConfig: " + e.getMessage());
        }
    }

    /**
     * exit_ads describes one config directly rather than a map of placements, so each parse yields
     * at most one ExitConfig, named exit_ads or local_default.
     */
    private void parseExitConfig(JSONObject exitConf) {
        AdLog.logInfoIfDebug("开始解析退出广告的配置");
        try {
            ExitConfig exitConfig = new ExitConfig();
            exitConfig.setPlacement("exit_ads");
            if (localDefault) {
                exitConfig.setPlacement("local_default");
            }
            JSONObject item = exitConf;
            if (item.has("only_wifi")) {
                exitConfig.setOnlyWifi(item.optInt("only_wifi") == 1);
            }
            TriggerParam triggerParam = new TriggerParam(exitConfig.getPlacement());
            // These are read without a has check, so an absent delay_show or interval_time becomes
            // 0.
            triggerParam.setShowTime(item.optInt("delay_show") * 1000);
            triggerParam.setIntervalTime(item.optInt("interval_time"));
            exitConfig.setTriggerParam(triggerParam);
            String layout = item.optString("layout");
            String type = item.optString("exit_ads_type");
            int size = item.optInt("list_number");
            boolean showMore = false;
            // show_more is true only when the key is present with value 1.
            if (item.has("show_more")) {
                showMore = item.optInt("show_more") == 1;
            }
            JSONArray affs = item.optJSONArray("affs");
            if (affs != null && affs.length() > 0) {
                JSONObject aff;
                ArrayList<AffiliateInfo> list = new ArrayList<>();
                for (int j = 0; j < affs.length(); j++) {
                    aff = (JSONObject) affs.get(j);
                    String platform = aff.optString("aff_name");
                    // The generic inner network name is rewritten by exit_ads_type: exactly list
                    // gives EXIT_INNER_LIST, and any other value, including an absent one, gives
                    // EXIT_INNER_SINGLE; other networks keep their name.
                    if (platform.equals(AdNetwork.INNER.getName())) {
                        if (type.equals("list")) {
                            platform = AdNetwork.EXIT_INNER_LIST.getName();
                        } else {
                            platform = AdNetwork.EXIT_INNER_SINGLE.getName();
                        }
                    }
                    int ttl = aff.optInt("aff_ttl");
                    AffiliateInfo affiliateInfo = new AffiliateInfo(AdFormat.EXIT);
                    affiliateInfo.networkName = platform;
                    // The exit type string goes into adUnitId, and no aff_key is read for exit
                    // affiliates.
                    affiliateInfo.adUnitId = type;
                    affiliateInfo.startTime = ttl * 1000;
                    // list_number, show_more and layout are shared by every affiliate of the exit
                    // config.
                    affiliateInfo.listSize = size;
                    affiliateInfo.showMore = showMore;
                    affiliateInfo.layout = layout;
                    affiliateInfo.label = aff.toString();
                    list.add(affiliateInfo);
                }
                exitConfig.setAffiliates(list);
            }
            // Keyed under the EXIT prefix with the fixed placement, so getExitConfig needs that
            // combined key.
            exitConfigs.put(AdFormat.EXIT + "_" + exitConfig.getPlacement(), exitConfig);
        } catch (Exception e) {
            AdLog.errorWithException("退出广告配置解析时发现异常", e);
            TrackingReporter.create().reportException("OnlineConfig resolverExitConfig: " + e.getMessage());
        }
    }

    /**
     * Like the exit parser, this builds one config per parse, named rewarded_video unless
     * localDefault is on.
     */
    private void parseRewardedVideoConfig(JSONObject videoConf) {
        AdLog.logInfoIfDebug("开始解析视频广告的配置");
        try {
            RewardVideoConfig videoConfig = new RewardVideoConfig();
            videoConfig.setPlacement("rewarded_video");
            if (localDefault) {
                videoConfig.setPlacement("local_default");
            }
            if (videoConf.has("only_wifi")) {
                videoConfig.setOnlyWifi(videoConf.optInt("only_wifi") == 1);
            }
            TriggerParam triggerParam = new TriggerParam(videoConfig.getPlacement());
            if (videoConf.has("delay_show")) {
                triggerParam.setShowTime(videoConf.optInt("delay_show") * 1000);
            }
            // A missing show_ad_daily_times gives 0 through optInt.
            triggerParam.setDailyShowTimes(videoConf.optInt("show_ad_daily_times"));
            if (videoConf.has("show_order")) {
                JSONObject showOrder = videoConf.optJSONObject("show_order");
                if (showOrder != null && showOrder.length() > 0) {
                    Iterator<String> orderKeys = showOrder.keys();
                    while (orderKeys != null && orderKeys.hasNext()) {
                        String networkName = orderKeys.next();
                        String[] showNumbers = showOrder.optString(networkName).split(",");
                        for (String showNumber : showNumbers) {
                            // Uses the same comma splitting as the interstitial show_order, but
                            // registers each number through addPlatform rather than
                            // addPlatformName.
                            triggerParam.addPlatform(showNumber, networkName);
                        }
                    }
                }
            }
            videoConfig.setTriggerParam(triggerParam);
            // min_reward_time is stored unscaled; a missing key gives 0.
            videoConfig.setMinRewardTime(videoConf.optInt("min_reward_time"));
            // A missing show_ad means true; only an explicit value other than 1 turns it off.
            if (videoConf.has("show_ad")) {
                videoConfig.setShowAd(videoConf.optInt("show_ad") == 1);
            } else {
                videoConfig.setShowAd(true);
            }
            JSONArray affs = videoConf.optJSONArray("affs");
            if (affs != null && affs.length() > 0) {
                JSONObject aff;
                ArrayList<AffiliateInfo> list = new ArrayList<>();
                for (int j = 0; j < affs.length(); j++) {
                    aff = (JSONObject) affs.get(j);
                    String platform = aff.optString("aff_name");
                    String key = aff.optString("aff_key");
                    String adUnitId = aff.optString("ad_unit_id");
                    String appId = aff.optString("app_id");
                    // Each network-specific id is copied as a string, whether or not that network
                    // uses it.
                    String zoneId = aff.optString("zone_id");
                    String rewardId = aff.optString("reward_id");
                    String placementId = aff.optString("placement_id");
                    int ttl = aff.optInt("aff_ttl");
                    AffiliateInfo affiliateInfo = new AffiliateInfo(AdFormat.REWARDVIDEO);
                    affiliateInfo.networkName = platform;
                    affiliateInfo.placement = key;
                    affiliateInfo.adUnitId = adUnitId;
                    affiliateInfo.appId = appId;
                    affiliateInfo.zoneId = zoneId;
                    affiliateInfo.rewardId = rewardId;
                    affiliateInfo.placementId = placementId;
                    affiliateInfo.startTime = ttl * 1000;
                    affiliateInfo.label = aff.toString();
                    list.add(affiliateInfo);
                }
                videoConfig.setAffiliates(list);
            }
            // Keyed under the REWARDVIDEO prefix with rewarded_video or local_default.
            rewardedVideoConfigs.put(AdFormat.REWARDVIDEO + "_" + videoConfig.getPlacement(), videoConfig);
        } catch (Exception e) {
            AdLog.errorWithException("视频广告配置解析时发现异常", e);
            TrackingReporter.create().reportException("OnlineConfig resolverVideoConfig: " + e.getMessage());
        }
    }

    /**
     * Counts the failure and, for the first eight, posts initConfig to the worker after retryDelay
     * seconds; from the ninth call on it only increments retryCount, so retrying stops.
     */
    private void scheduleRetry() {
        retryCount++;
        if (retryCount <= 8) {
            // The delay is captured before the task runs, so the doubling inside the task affects
            // only later retries.
            long duration = retryDelay;
            AdSdkUtils.postWorkerDelayed(new Runnable() {
                @Override
                public void run() {
                    AdLog.logInfoIfDebug("重试读取线上配置，重试次数：" + retryCount);
                    initConfig();
                    // Doubled after initConfig returns, so when each failure arrives after that,
                    // the eight delays run 1, 2, 4, 8, 16, 32, 64 and 128 seconds.
                    retryDelay *= 2;
                }
            }, duration * 1000);
        }
    }

    /**
     * Posts one task to the main thread that preloads every interstitial, exit and rewarded-video
     * config; banner and rectangle configs are not preloaded here. The map fields are read when
     * the task runs, so the configs from whichever parse finished last by then are the ones
     * preloaded.
     */
    private void preloadAds() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // One try covers all three loops, so an exception stops the remaining preloads,
                // including those of later formats.
                try {
                    for (InterstitialConfig cfg : interstitialConfigs.values()) {
                        RequestStrategyFactory.getStrategy(cfg).preload(BeldedorAdsSdk.getContext());
                    }
                    for (ExitConfig cfg : exitConfigs.values()) {
                        RequestStrategyFactory.getStrategy(cfg).preload(BeldedorAdsSdk.getContext());
                    }
                    for (RewardVideoConfig cfg : rewardedVideoConfigs.values()) {
                        RequestStrategyFactory.getStrategy(cfg).preload(BeldedorAdsSdk.getContext());
                    }
                } catch (Exception e) {
                    AdLog.errorPlain(e.getMessage());
                    TrackingReporter.create().reportException("OnlineConfig preLoadAds: " + e.getMessage());
                }
            }
        };
        AdLog.logInfoIfDebug("根据解析的配置开始预加载");
        AdSdkUtils.postMain(task);
    }

    /**
     * Applies one config JSON text in sections: globals into AdConfig and tracking params,
     * analytics init, inner-ad resources, retry limits, load delays, ad placements, push and
     * more-apps settings, then resource refresh and push start. A single outer try means any
     * exception leaves earlier sections applied and skips every later one.
     */
    private void parseConfig(String response) {
        try {
            AdConfig adConfig = AdConfig.getInstance();
            JSONObject conf = new JSONObject(response);
            AdLog.logInfoIfDebug("开始解析全局配置");
            long ttl = conf.optLong("ttl");
            // ttl is in seconds and stored in milliseconds: 3600 gives 3600000.
            adConfig.setTtl(ttl * 1000);
            long logLevel = conf.optLong("log_level");
            adConfig.setLogLevel(logLevel);
            applyLogLevel(logLevel);
            String location = conf.optString("location");
            // 这里存入全局参数__location
            adConfig.setLocation(location);
            // The location and version become static tracking params, so later events carry this
            // parse's values.
            TrackingReporter.putStaticParam("__location", location);
            String ver = conf.optString("ver");
            adConfig.setConfigVersion(ver);
            AdLog.logInfoIfDebug("配置内容版本： " + ver);
            // 这里存入全局参数__config_ver
            TrackingReporter.putStaticParam("__config_ver", ver);
            AdLog.logInfoIfDebug("开始解析统计配置");
            if (conf.has("analysis_init")) {
                JSONObject analysisInit = conf.optJSONObject("analysis_init");
                if (analysisInit != null) {
                    String productId = analysisInit.optString("product_id");
                    String channelId = analysisInit.optString("channel_id");
                    // Analytics starts only when consent is not blocked and both ids are
                    // non-empty.
                    if (!ConsentChecker.isBlocked() && !TextUtils.isEmpty(productId) && !TextUtils.isEmpty(channelId)) {
                        AnalyticsSender.init(BeldedorAdsSdk.getContext(), productId, channelId);
                    }
                }
            }
            AdLog.logInfoIfDebug("开始解析互推资源下载配置");
            adConfig.setResourceUrl(conf.optString("inner_ads_resource"));
            adConfig.setResourceSize(conf.optLong("inner_ads_resource_size"));
            adConfig.setResourceMd5(conf.optString("inner_ads_resource_md5"));
            AdLog.logInfoIfDebug("开始解析互推资源内容配置");
            // The list is stored only when non-empty, so an absent or empty inner_ads_list leaves
            // AdConfig's previous inner ads in place.
            if (conf.has("inner_ads_list")) {
                JSONArray list = conf.optJSONArray("inner_ads_list");
                if (list != null && list.length() > 0) {
                    ArrayList<InnerAdItem> cacheList = new ArrayList<>(list.length());
                    for (int i = 0; i < list.length(); i++) {
                        // A non-object entry fails this cast and ends the whole parse in the outer
                        // catch.
                        JSONObject item = (JSONObject) list.get(i);
                        InnerAdItem adItem = new InnerAdItem();
                        adItem.adId = item.optString("id");
                        adItem.imgUrlH = item.optString("img_h");
                        adItem.imgHSize = item.optLong("img_h_size");
                        adItem.imgHMd5 = item.optString("img_h_md5");
                        adItem.imgUrlV = item.optString("img_v");
                        adItem.imgVSize = item.optLong("img_v_size");
                        adItem.imgVMd5 = item.optString("img_v_md5");
                        adItem.iconUrl = item.optString("icon");
                        adItem.title = item.optString("title");
                        adItem.description = item.optString("desc");
                        adItem.packageName = item.optString("package_name");
                        adItem.clickUrl = item.optString("market_url");
                        adItem.weight = item.optInt("weight");
                        adItem.clickTrackingUrl = item.optString("click_callback");
                        cacheList.add(adItem);
                    }
                    adConfig.setInnerAds(cacheList);
                }
            }
            AdLog.logInfoIfDebug("开始解析失败重试配置");
            if (conf.has("retry_times")) {
                JSONObject retryTimes = conf.optJSONObject("retry_times");
                if (retryTimes != null) {
                    // times sets both the retry count and the length of the interval array.
                    int times = retryTimes.optInt("times");
                    adConfig.setRetryCount(times);
                    if (retryTimes.has("limit")) {
                        JSONArray limit = retryTimes.optJSONArray("limit");
                        if (limit != null) {
                            long[] lim = new long[times];
                            for (int j = 0; j < times; j++) {
                                // Each slot takes the limit at that index, or the last entry once
                                // the index passes the end, converted from seconds to
                                // milliseconds: times 4 with limit [5,10] gives
                                // [5000,10000,10000,10000]. An empty limit makes getLong(-1)
                                // throw, which ends the parse in the outer catch.
                                lim[j] = limit.getLong(Math.min(j, limit.length() - 1)) * 1000;
                            }
                            adConfig.setRetryIntervals(lim);
                        }
                    }
                }
            }
            AdLog.logInfoIfDebug("开始解析延迟加载配置");
            if (conf.has("delay_loading")) {
                JSONObject del = conf.optJSONObject("delay_loading");
                if (del != null) {
                    // Each format's delay comes from its own key, and a missing key sets 0 rather
                    // than keeping the previous value.
                    adConfig.setDelay(AdFormat.BANNER, del.optLong("banner"));
                    adConfig.setDelay(AdFormat.RECTANGLE, del.optLong("rectangle"));
                    adConfig.setDelay(AdFormat.INTERSTITIAL, del.optLong("interstitial"));
                    adConfig.setDelay(AdFormat.REWARDVIDEO, del.optLong("rewarded_video"));
                    adConfig.setDelay(AdFormat.EXIT, del.optLong("exit_ads"));
                    adConfig.setDelay(AdFormat.ICON, del.optLong("icon_ads"));
                }
            }
            AdLog.logInfoIfDebug("开始解析广告配置");
            // Without an ads_config object, the four maps keep the contents of the previous parse.
            if (conf.has("ads_config")) {
                JSONObject ads = conf.optJSONObject("ads_config");
                if (ads != null) {
                    // 开始解析banner广告配置项
                    bannerConfigs = new HashMap<>();
                    // The map was just replaced, so with neither banner nor rectangle present
                    // bannerConfigs stays empty; both formats share it under different prefixes.
                    if (ads.has("banner")) {
                        JSONObject banner = ads.optJSONObject("banner");
                        if (banner != null) {
                            parseBannerConfig(AdFormat.BANNER, banner);
                        }
                    }
                    if (ads.has("rectangle")) {
                        JSONObject rectangle = ads.optJSONObject("rectangle");
                        if (rectangle != null) {
                            parseBannerConfig(AdFormat.RECTANGLE, rectangle);
                        }
                    }
                    // 开始解析插屏广告配置项
                    interstitialConfigs = new HashMap<>();
                    if (ads.has("interstitial")) {
                        JSONObject interstitial = ads.optJSONObject("interstitial");
                        if (interstitial != null) {
                            parseInterstitialConfig(interstitial);
                        }
                    }
                    // 开始解析退出广告配置项
                    exitConfigs = new HashMap<>();
                    if (ads.has("exit_ads")) {
                        JSONObject exit = ads.optJSONObject("exit_ads");
                        if (exit != null) {
                            parseExitConfig(exit);
                        }
                    }
                    // 开始解析视频广告配置项
                    rewardedVideoConfigs = new HashMap<>();
                    if (ads.has("rewarded_video")) {
                        JSONObject video = ads.optJSONObject("rewarded_video");
                        if (video != null) {
                            parseRewardedVideoConfig(video);
                        }
                    }
                }
            }
            // 开始保存推送配置
            AdLog.logInfoIfDebug("开始解析推送配置");
            if (conf.has("push_info")) {
                JSONObject push = conf.optJSONObject("push_info");
                if (push != null) {
                    // Push values go into the static PushSettings here, and the timer is started
                    // only at the end of the parse.
                    PushSettings.setDay(push.optInt("day"));
                    PushSettings.setClock(push.optInt("push_clock"));
                    PushSettings.setTimes(push.optInt("times"));
                    PushSettings.setRepushHours(push.optInt("limit"));
                    PushSettings.setTitle(push.optString("title"));
                    PushSettings.setMessage(push.optString("msg"));
                }
            }
            // 开始保存应用墙配置
            AdLog.logInfoIfDebug("开始解析应用墙配置");
            if (conf.has("more_list")) {
                JSONArray list = conf.optJSONArray("more_list");
                if (list != null && list.length() > 0) {
                    // Only the first more_list entry is used.
                    JSONObject first = list.getJSONObject(0);
                    adConfig.setMoreAppsTitle(first.optString("tag_name"));
                    adConfig.setMoreAppsUrl(first.optString("url"));
                }
            }
            AdLog.logInfoIfDebug("根据配置开始下载资源");
            // 开始下载资源
            if (conf.has("inner_ads_resource")) {
                ResourceDownloader.getInstance().refreshResources();
            }
            AdLog.logInfoIfDebug("根据配置开始推送的定时器");
            // 开始启动推送
            if (conf.has("push_info")) {
                // Started after PushSettings were filled above, so the timer starts with this
                // parse's values.
                PushHelper.start(BeldedorAdsSdk.getContext());
            }
        } catch (Exception e) {
            AdLog.errorWithException("配置解析时发现异常", e);
            TrackingReporter.create().reportException("OnlineConfig resolveConfig: " + e.getMessage());
        }
    }

    /**
     * Looks up the combined key built in parseBannerConfig (format string, underscore, placement)
     * and returns null when no parse stored that key.
     */
    public BannerConfig getBannerConfig(String adPosition) {
        return bannerConfigs.get(adPosition);
    }

    /**
     * Needs the INTERSTITIAL-prefixed key; a bare placement name returns null.
     */
    public InterstitialConfig getInterstitialConfig(String adPosition) {
        return interstitialConfigs.get(adPosition);
    }

    /**
     * Runs in two stages: a config cached under online_config is decoded, its data field parsed
     * and preloaded, then the online request always follows. The first call comes with retryCount
     * 0, and retries re-enter through scheduleRetry with a higher count.
     */
    public void initConfig() {
        AdLog.logInfoIfDebug("OnlineConfig initConfig is called");
        if (PrefsStore.contains(BeldedorAdsSdk.getContext(), "online_config")) {
            AdLog.logInfoIfDebug("有上次缓存的配置，进入解析方法");
            try {
                // Reset so that a cached config keeps its real placement names even after an
                // earlier default parse.
                localDefault = false;
                String content = PrefsStore.getString(BeldedorAdsSdk.getContext(), "online_config");
                // The cached text is decoded with a null key and holds the config itself as a
                // string under data.
                content = AvidDecode.decodeTextForString(content, null);
                JSONObject object = new JSONObject(content);
                content = object.optString("data");
                parseConfig(content);
                preloadAds();
            } catch (Exception e) {
                AdLog.errorPlain(e.getMessage());
                TrackingReporter.create().reportException("OnlineConfig initConfig log1: " + e.getMessage());
            }
        } else { // 没有上次缓存
            AdLog.logInfoIfDebug("没有上次缓存的配置");
        }
        // The download event is sent whether or not a cache existed, tagged with the current retry
        // count.
        Map<String, String> params = new HashMap<>();
        params.put("__count", retryCount + "");
        TrackingReporter.create().setEventName("_NEW_CFG_DLD").addParams(params).sendEventAndRetry();
        AdLog.logInfoIfDebug("开始请求线上的配置");
        HttpRequest.getOnlineConfig(new Callback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("__count", retryCount + "");
                    TrackingReporter.create().setEventName("_NEW_CFG_DLDOK").addParams(params).sendEventAndRetry();
                    AdLog.logInfoIfDebug("线上配置请求成功，更新缓存的配置内容，使用线上配置进行解析");
                    localDefault = false;
                    // The response is parsed as is, without the decode and data unwrapping used
                    // for cached and default text, and its values override those set by the cached
                    // parse.
                    parseConfig(response);
                    preloadAds();
                } catch (Exception e) {
                    AdLog.errorPlain(e.getMessage());
                    TrackingReporter.create().reportException("OnlineConfig initConfig log2: " + e.getMessage());
                }
            }

            @Override
            public void onFailed(Exception error) {
                try {
                    Map<String, String> params = new HashMap<>();
                    params.put("__count", retryCount + "");
                    TrackingReporter.create().setEventName("_NEW_CFG_DLDNOK").addParams(params).sendEventAndRetry();
                    AdLog.logInfoIfDebug("线上配置请求失败");
                    // The bundled default is used only when there is no cache and this is the
                    // first attempt, so a failed retry never replaces a config that was already
                    // parsed.
                    if (!PrefsStore.contains(BeldedorAdsSdk.getContext(), "online_config") && retryCount == 0) {
                        AdLog.logInfoIfDebug("线上配置请求失败，并且没有缓存，使用内置默认配置进行解析");
                        TrackingReporter.create().setEventName("_NEW_USED_DEFAULT").sendEventAndRetry();
                        localDefault = true;
                        String content = DefaultConfigAsset.load();
                        // Unlike the cached copy, the default asset is decoded with the app key
                        // before its data field is parsed.
                        content = AvidDecode.decodeTextForString(content, AdSdkUtils.getAppKey(BeldedorAdsSdk.getContext()));
                        JSONObject object = new JSONObject(content);
                        content = object.optString("data");
                        parseConfig(content);
                        preloadAds();
                    }
                    // Runs after every failure, whether or not the default was used, until
                    // scheduleRetry's limit of eight.
                    scheduleRetry();
                } catch (Exception e) {
                    AdLog.errorPlain(e.getMessage());
                    TrackingReporter.create().reportException("OnlineConfig initConfig log3: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Needs the EXIT-prefixed key with exit_ads, or local_default after a default parse.
     */
    public ExitConfig getExitConfig(String adPosition) {
        return exitConfigs.get(adPosition);
    }

    /**
     * Returns the field's current map itself; a later parse swaps in a new map, so a reference
     * held by a caller keeps pointing at the old one.
     */
    public Map<String, InterstitialConfig> getInterstitialConfigs() {
        return interstitialConfigs;
    }

    /**
     * Needs the REWARDVIDEO-prefixed key with rewarded_video, or local_default after a default
     * parse.
     */
    public RewardVideoConfig getRewardedVideoConfig(String adPosition) {
        return rewardedVideoConfigs.get(adPosition);
    }
}
