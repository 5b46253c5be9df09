package com.beldedor.ads.manager.adtypes;

import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;

/**
 * Interstitial settings, requested in parallel. It adds an ad unit, a close-button flag and a
 * cache timeout. The timeout has a setter but no getter.
 */
public class InterstitialConfig extends AdTypeConfig {
    private long cacheTimeout;
    private boolean showCloseButton;
    private String adUnit;

    @Override
    public RequestStrategyFactory.StrategyType getStrategy() {
        return RequestStrategyFactory.StrategyType.Parallel;
    }

    public void setCacheTimeout(long cacheTimeout) {
        this.cacheTimeout = cacheTimeout;
    }

    @Override
    public AdFormat getAdType() {
        return AdFormat.INTERSTITIAL;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public void setShowCloseButton(boolean showCloseButton) {
        this.showCloseButton = showCloseButton;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public boolean isShowCloseButton() {
        return showCloseButton;
    }

}
