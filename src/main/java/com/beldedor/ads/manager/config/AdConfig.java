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
     * Process-wide instance, created on the first getInstance call and never reassigned after
     * that.
     */
    private static volatile AdConfig instance;

    private int retryCount;
    private long timeout;
    private Map<AdFormat, Long> delayMap = new HashMap<>();
    private String placement;
    private long expireTime;
    private String adUnitId;
    private String logKey;
    private String sessionId;
    /**
     * Every slot is zero until setRetryIntervals replaces the array, so getRetryInterval returns 0
     * before then.
     */
    private long[] retryIntervals = new long[1000];
    private ArrayList<InnerAdItem> adapters;
    private long delayMs;
    private String mediaUrl;
    private String label;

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
     * Returns the delay in milliseconds as stored by setDelay, or 0 when this format has no entry.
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

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Takes seconds and stores milliseconds, e.g. 3 becomes 3000. A null delay throws when
     * unboxed.
     */
    public void setDelay(AdFormat adType, Long delay) {
        delayMap.put(adType, (delay) * 1000);
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setAdapters(ArrayList<InnerAdItem> adapters) {
        this.adapters = adapters;
    }

    public void setRetryIntervals(long[] intervals) {
        this.retryIntervals = intervals;
    }

    /**
     * An index past the end is clamped to the last entry, e.g. with {1000, 5000} an index of 7
     * gives 5000. A null or empty array falls back to 5 minutes (300000 ms).
     */
    public long getRetryInterval(int templateId) {
        if (retryIntervals != null && (retryIntervals.length) > 0) {
            int lastIdx = retryIntervals.length - 1;
            return retryIntervals[Math.min(templateId, lastIdx)];
        }
        return 5 * 60 * 1000;
    }

    public String getPlacement() {
        return placement;
    }

    public void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setLogKey(String logKey) {
        this.logKey = logKey;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getLogKey() {
        return logKey;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public ArrayList<InnerAdItem> getAdapters() {
        return adapters;
    }

    public String getLabel() {
        return label;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }
}
