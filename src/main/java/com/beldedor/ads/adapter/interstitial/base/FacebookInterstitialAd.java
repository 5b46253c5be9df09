/*
 * Adapts Audience Network interstitials. load creates the SDK ad once with the affiliate placement
 * id. It then installs a fresh listener that reports load results to the given callback and
 * forwards display, click and dismiss to the InterstitialListener, and starts loading. Readiness
 * comes straight from the SDK's isAdLoaded, so no local flag is kept.
 */
package com.beldedor.ads.adapter.interstitial.base;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.model.AdNetwork;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

/**
 * Facebook插屏广告
 */
public class FacebookInterstitialAd extends BaseInterstitialAd {
    private InterstitialAd interstitialAd;
    
    @Override
    public boolean isReady() {
        return !(interstitialAd == null || !interstitialAd.isAdLoaded());
    }

    @Override
    public void show() {
        if (isReady()) {
            interstitialAd.show();
        }
    }

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    public String getType() {
        return AdNetwork.FACEBOOK.getName();
    }

    @Override
    public void load(final LoadCallback callback) {
        if (interstitialAd == null) {
            // Created once; the placement id used here stays for every later load.
            interstitialAd = new InterstitialAd(BeldedorAdsSdk.getContext(), affInfo.placement);
        }

        // A new listener is installed on each load so results reach that call's callback.
        InterstitialAdListener adListener = new InterstitialAdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                if (callback != null) {
                    // The SDK's error code is passed through unchanged.
                    callback.onError(error.getErrorCode());
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                lastLoadTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                if (listener != null) {
                    listener.onClicked();
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {}

            @Override
            public void onInterstitialDisplayed(Ad ad) {
                if (listener != null) {
                    listener.onDisplayed();
                }
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                if (listener != null) {
                    listener.onClosed();
                }
            }
        };
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
