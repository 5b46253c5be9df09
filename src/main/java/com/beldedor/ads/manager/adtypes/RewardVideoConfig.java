package com.beldedor.ads.manager.adtypes;

import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;

/**
 * Reward video settings, requested in parallel. It adds a cache timeout and a closeable flag. Both
 * are zero or false until set.
 */
public class RewardVideoConfig extends AdTypeConfig {

    private long cacheTimeout;
    private boolean closeable;

    @Override
    public RequestStrategyFactory.StrategyType getStrategy() {
        return RequestStrategyFactory.StrategyType.Parallel;
    }

    public void setCacheTimeout(long cacheTimeout) {
        this.cacheTimeout = cacheTimeout;
    }

    @Override
    public AdFormat getAdType() {
        return AdFormat.REWARDVIDEO;
    }

    public long getCacheTimeout() {
        return cacheTimeout;
    }

    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public boolean isCloseable() {
        return closeable;
    }

}
