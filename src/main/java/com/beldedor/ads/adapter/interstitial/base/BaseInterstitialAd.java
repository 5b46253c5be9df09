/*
 * Shared base for interstitial adapters. Subclasses implement loading, readiness, showing and
 * destroying. Each one sets lastLoadTime on a successful load and forwards display, click and
 * close events to listener. isValid combines that time with the subclass's readiness.
 */
package com.beldedor.ads.adapter.interstitial.base;

import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.interstitial.InterstitialListener;
import com.beldedor.ads.adapter.model.AffiliateInfo;
import com.beldedor.ads.tool.AdLog;

/**
 * 插屏广告
 */
public abstract class BaseInterstitialAd implements BaseAdAdapter {
    protected InterstitialListener listener; // 关闭、展示、点击等事件监听器
    protected AffiliateInfo affInfo; // 供应商信息
    /**
     * Milliseconds since the epoch; 0 until the first successful load.
     */
    protected long lastLoadTime; // 最近一次广告加载成功的时间
    protected String placement;

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * 是否已加载完毕
     */
    public abstract boolean isReady();

    /**
     * 展示广告
     */
    public abstract void show();

    /**
     * 销毁广告
     */
    public abstract void destroy();

    /**
     * 获取供应商信息
     */
    @Override
    public AffiliateInfo getAffInfo() {
        return affInfo;
    }

    /**
     * 是否可以展示，如果自加载以来已经超时，则返回不可展示，此时需要重新load后再调用show
     */
    @Override
    public boolean isValid() {
        // Valid only within affInfo.startTime milliseconds of the last load. Example: startTime
        // 3600000 and a load 10 minutes ago give 600000 < 3600000, so the result is true if
        // isReady. A never-loaded adapter stops at lastLoadTime 0 without reading affInfo.
        boolean timeValid = lastLoadTime != 0 && (System.currentTimeMillis() - lastLoadTime) < affInfo.startTime;
        boolean result =  timeValid && isReady();
        AdLog.logDebug("InterstitialAdapter isValid: " + result);
        return result;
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
