/*
 * Holds per-format settings set from outside; each subclass fixes the ad format and the request
 * strategy used for it.
 */
package com.beldedor.ads.manager.adtypes;

import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.manager.display.TriggerParam;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;

import java.util.ArrayList;

/**
 * Per-format settings filled through setters. The affiliate list and trigger parameters stay null,
 * and onlyWifi stays false, until set.
 */
public abstract class AdTypeConfig {
    private boolean onlyWifi;
    private ArrayList<AffiliateInfo> affiliates;
    private TriggerParam triggerParam;
    private String placement;

    /**
     * Each subclass returns a constant. The banner, exit, interstitial and reward video configs
     * here all choose the parallel strategy.
     */
    public abstract AdFormat getAdType();

    public abstract RequestStrategyFactory.StrategyType getStrategy();

    public String getPlacement() {
        return placement;
    }

    /**
     * Returns the same list given to setAffiliates, not a copy, so changes through either
     * reference are shared.
     */
    public ArrayList<AffiliateInfo> getAffiliates() {
        return affiliates;
    }

    public boolean isOnlyWifi() {
        return onlyWifi;
    }

    public TriggerParam getTriggerParam() {
        return triggerParam;
    }

    public void setTriggerParam(TriggerParam triggerParam) {
        this.triggerParam = triggerParam;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public void setAffiliates(ArrayList<AffiliateInfo> affiliates) {
        this.affiliates = affiliates;
    }

    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }
}
