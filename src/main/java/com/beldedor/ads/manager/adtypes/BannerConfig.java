/*
 * Banner settings: banner format with parallel requests. Every other setting comes from the base
 * setters.
 */
package com.beldedor.ads.manager.adtypes;

import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;

public class BannerConfig extends AdTypeConfig {

    @Override
    public RequestStrategyFactory.StrategyType getStrategy() {
        return RequestStrategyFactory.StrategyType.Parallel;
    }

    @Override
    public AdFormat getAdType() {
        return AdFormat.BANNER;
    }

}
