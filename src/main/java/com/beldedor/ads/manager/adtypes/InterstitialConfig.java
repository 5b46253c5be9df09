package com.beldedor.ads.manager.adtypes;

import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;

/**
 * Interstitial settings, requested in parallel. It adds an ad unit, a remove-ad message flag and a
 * cache timeout. The timeout has a setter but no getter.
 */
public class InterstitialConfig extends AdTypeConfig {
    private long cacheTimeout;
    private boolean showRemoveAdMessage;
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

    public void setShowRemoveAdMessage(boolean showRemoveAdMessage) {
        this.showRemoveAdMessage = showRemoveAdMessage;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public boolean isShowRemoveAdMessage() {
        return showRemoveAdMessage;
    }

}
