/*
 * Holds ad-loading settings in one process-wide instance. The request strategy reads the retry
 * count, per-attempt retry intervals and per-format preload delays from it. It also keeps a
 * downloadable resource's URL, size and MD5, a config version, a location and a list of in-app ad
 * items. Every setter stores its argument unchanged except setDelay, which multiplies by 1000.
 * Readers fall back to defaults when a value is missing: zero delay and a five-minute retry
 * interval.
 */
package com.beldedor.ads.manager.config;

import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.model.InnerAdItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Ad configuration container.
 */
public class AdConfig {
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed object.
     */
    private static volatile AdConfig instance;

    private int retryCount;
    private long ttl;
    private Map<AdFormat, Long> delayMap = new HashMap<>();
    private String resourceUrl;
    private long resourceSize;
    private String resourceMd5;
    private String configVersion;
    private String location;
    /**
     * Starts as 1000 zero entries, so until setRetryIntervals is called getRetryInterval returns 0
     * for any non-negative index and a retry is posted with no wait.
     */
    private long[] retryIntervals = new long[1000];
    private ArrayList<InnerAdItem> innerAds;
    private long logLevel;
    private String moreAppsUrl;
    private String moreAppsTitle;

    public static AdConfig getInstance() {
        if (instance == null) {
            synchronized (AdConfig.class) {
                if (instance == null) {
                    instance = new AdConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Returns milliseconds as stored by setDelay; a format with no entry gives 0, which makes
     * preload start at once.
     */
    public long getDelay(AdFormat adType) {
        if (delayMap != null) {
            Long delay = delayMap.get(adType);
            if (delay != null) {
                return delay;
            }
        }
        return 0;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    /**
     * Scales the value by 1000, so 3 is stored as 3000 and later used as a 3-second post delay; a
     * null delay throws NullPointerException on unboxing.
     */
    public void setDelay(AdFormat adType, Long delay) {
        delayMap.put(adType, delay * 1000);
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public void setInnerAds(ArrayList<InnerAdItem> innerAds) {
        this.innerAds = innerAds;
    }

    /**
     * A null or empty array makes getRetryInterval fall back to its five-minute default.
     */
    public void setRetryIntervals(long[] intervals) {
        this.retryIntervals = intervals;
    }

    /**
     * Indexes past the end clamp to the last entry: with {1000, 5000}, index 0 gives 1000 and
     * index 1 or higher gives 5000. A null or empty array gives 300000 ms.
     */
    public long getRetryInterval(int retryIndex) {
        if (retryIntervals != null && retryIntervals.length > 0) {
            int lastIdx = retryIntervals.length - 1;
            return retryIntervals[Math.min(retryIndex, lastIdx)];
        }
        return 5 * 60 * 1000;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setLogLevel(long logLevel) {
        this.logLevel = logLevel;
    }

    public void setResourceMd5(String resourceMd5) {
        this.resourceMd5 = resourceMd5;
    }

    public long getResourceSize() {
        return resourceSize;
    }

    public void setResourceSize(long resourceSize) {
        this.resourceSize = resourceSize;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getResourceMd5() {
        return resourceMd5;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public void setMoreAppsTitle(String moreAppsTitle) {
        this.moreAppsTitle = moreAppsTitle;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setMoreAppsUrl(String moreAppsUrl) {
        this.moreAppsUrl = moreAppsUrl;
    }

    public ArrayList<InnerAdItem> getInnerAds() {
        return innerAds;
    }

    public String getMoreAppsTitle() {
        return moreAppsTitle;
    }

    public String getMoreAppsUrl() {
        return moreAppsUrl;
    }
}
