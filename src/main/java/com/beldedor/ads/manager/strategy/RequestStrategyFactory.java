/*
 * Caches one RequestStrategy per ad-type and placement pair in a static map. The first request
 * creates the strategy and gives it an adapter factory for that ad type. Later requests reuse the
 * cached strategy and pass it the current config each time, so its loading and ready state
 * outlives config updates.
 */
package com.beldedor.ads.manager.strategy;

import com.beldedor.ads.adapter.model.AdAdapterFactory;
import com.beldedor.ads.manager.adtypes.AdTypeConfig;

import java.util.HashMap;
import java.util.Map;

public class RequestStrategyFactory {
    public enum StrategyType{
        Parallel,
    }

    /**
     * Keyed by the ad type's string form, "_" and the placement, as built by buildKey.
     */
    public static Map<String, RequestStrategy> strategies = new HashMap<>();

    private static String buildKey(AdTypeConfig adTypeItem) {
        return adTypeItem.getAdType() + "_" + adTypeItem.getPlacement();
    }

    /**
     * Only Parallel builds a strategy; any other type returns null.
     */
    private static RequestStrategy createStrategy(StrategyType type) {
        RequestStrategy strategy = null;
        if (type == StrategyType.Parallel) {
            strategy = new ParallelRequestStrategy();
        }
        return strategy;
    }

    public static RequestStrategy getStrategy(AdTypeConfig adTypeConfig) {
        String key = buildKey(adTypeConfig);
        if (!strategies.containsKey(key)) {
            // If createStrategy returns null, the setFactory call below throws
            // NullPointerException and nothing is cached.
            RequestStrategy strategy = createStrategy(adTypeConfig.getStrategy());
            AdAdapterFactory factory = AdAdapterFactory.createFactory(adTypeConfig.getAdType());
            strategy.setFactory(factory);
            strategies.put(key, strategy);
        }

        RequestStrategy strategy = strategies.get(key);
        // Runs on every call, cached or not, so the strategy always holds the config passed most
        // recently.
        strategy.setConfigItem(adTypeConfig);
        return strategy;
    }
}
