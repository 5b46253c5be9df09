/*
 * Abstract base that holds the state banner adapters share: format, click listener, affiliate info
 * and the time of the last successful load. Subclasses set that time from their load handlers.
 */
package com.beldedor.ads.adapter.banner.impl;

import android.view.View;

import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.banner.BannerListener;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.tool.AdLog;

public abstract class BannerAdapter implements BaseAdAdapter {
    protected BannerListener listener;
    protected AdFormat format;
    protected String placement;
    protected AffiliateInfo affInfo;
    /**
     * This stays zero until a subclass records a successful load. isValid checks only that it is
     * nonzero, so once an adapter has loaded it stays valid no matter how long ago that was.
     */
    protected long loadedTime;

    /**
     * Subclasses return their network view here, which may be null before the first load.
     */
    public abstract View getView();

    public void setFormat(AdFormat format) {
        this.format = format;
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public abstract void destroy();

    @Override
    public AffiliateInfo getAffInfo() {
        return affInfo;
    }

    @Override
    public boolean isValid() {
        boolean ret = (loadedTime != 0L);
        AdLog.logInfoIfDebug("BannerAdapter isValid: " + ret);
        return ret;
    }

    @Override
    public void setAffInfo(AffiliateInfo info) {
        affInfo = info;
    }

    @Override
    public void setPlacement(String placement) {
        this.placement = placement;
    }
}
