/*
 * Base class for network reward-video adapters, holding the affiliate settings, placement,
 * listener and last load time that subclasses set and read. Subclasses supply readiness, showing
 * and loading.
 */
package com.beldedor.ads.adapter.video.base;

import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.adapter.video.RewardVideoListener;
import com.beldedor.ads.tool.AdLog;

public abstract class RewardVideoAdapter implements BaseAdAdapter {
    protected AffiliateInfo affInfo;
    protected String placement;
    protected RewardVideoListener listener;
    protected long lastLoadTime;

    public void setListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public abstract boolean isReady();
    public abstract void show();
    public abstract void pause();

    @Override
    public AffiliateInfo getAffInfo() {
        return affInfo;
    }

    @Override
    public boolean isValid() {
        // Valid only when a load has succeeded, fewer than affInfo.startTime milliseconds have
        // passed since it, and the ad is still ready. With startTime 60000, a load 90 seconds ago
        // gives false; affInfo must be set first.
        boolean bRet = (lastLoadTime != 0
                && System.currentTimeMillis() - lastLoadTime < affInfo.startTime
                && isReady());
        AdLog.logDebug("RewardVideoAdapter: " + affInfo.networkName + " isValid: " + bRet);
        return bRet;
    }

    @Override
    public void setAffInfo(AffiliateInfo affInfo) {
        this.affInfo = affInfo;
    }

    @Override
    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
