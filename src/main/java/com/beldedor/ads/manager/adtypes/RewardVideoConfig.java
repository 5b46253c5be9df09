package com.beldedor.ads.manager.adtypes;

import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;

/**
 * Reward video settings, requested in parallel. It adds a minimum reward time and a show-ad flag.
 * Both are zero or false until set.
 */
public class RewardVideoConfig extends AdTypeConfig {

    private long minRewardTime;
    private boolean showAd;

    @Override
    public RequestStrategyFactory.StrategyType getStrategy() {
        return RequestStrategyFactory.StrategyType.Parallel;
    }

    public void setMinRewardTime(long minRewardTime) {
        this.minRewardTime = minRewardTime;
    }

    @Override
    public AdFormat getAdType() {
        return AdFormat.REWARDVIDEO;
    }

    public long getMinRewardTime() {
        return minRewardTime;
    }

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }

    public boolean isShowAd() {
        return showAd;
    }

}
