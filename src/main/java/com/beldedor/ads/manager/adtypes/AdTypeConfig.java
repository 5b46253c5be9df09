package com.beldedor.ads.manager.adtypes;

import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.manager.display.TriggerParam;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;

import java.util.ArrayList;

/**
 * Per-format settings filled through setters. The adapter list and trigger parameters stay null,
 * and enabled stays false, until set.
 */
public abstract class AdTypeConfig {
    private boolean enabled;
    private ArrayList<AffiliateInfo> adapters;
    private TriggerParam manager;
    private String placement;

    public abstract AdFormat getAdType();

    public abstract RequestStrategyFactory.StrategyType getStrategy();

    public String getPlacement() {
        return placement;
    }

    public ArrayList<AffiliateInfo> getAdapters() {
        // Returns the stored list itself, so changes by the caller affect this config.
        return adapters;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TriggerParam getManager() {
        return manager;
    }

    public void setManager(TriggerParam manager) {
        this.manager = manager;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setAdapters(ArrayList<AffiliateInfo> adapters) {
        this.adapters = adapters;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
