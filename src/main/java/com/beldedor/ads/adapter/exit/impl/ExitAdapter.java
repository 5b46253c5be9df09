/*
 * Base for the exit adapters, holding the state that the list and single variants share:
 * placement, affiliate settings, load time, and the listener that subclasses forward dialog events
 * to.
 */
package com.beldedor.ads.adapter.exit.impl;

import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.exit.ExitListener;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.tool.AdLog;

abstract public class ExitAdapter implements BaseAdAdapter {

    protected String placement;
    protected AffiliateInfo affInfo;
    protected long loadTime;
    protected ExitListener listener;

    public void setListener(ExitListener listener) {
        this.listener = listener;
    }

    abstract public boolean isLoaded();

    abstract public void show();

    @Override
    public AffiliateInfo getAffInfo() {
        return affInfo;
    }

    @Override
    public void setAffInfo(AffiliateInfo affInfo) {
        this.affInfo = affInfo;
    }


    @Override
    public boolean isValid() {
        // A load must have stamped loadTime, the milliseconds since then must be under
        // affInfo.startTime, and the ad must still report loaded. For example, an ad loaded 5000
        // ms ago with startTime 60000 passes. affInfo must already be set.
        boolean valid = loadTime != 0 && (System.currentTimeMillis() - loadTime) < affInfo.startTime && isLoaded();
        AdLog.logInfoIfDebug("ExitAdapter isValid: " + valid);
        return valid;
    }

    @Override
    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
