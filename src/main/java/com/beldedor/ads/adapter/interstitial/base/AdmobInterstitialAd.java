/*
 * Wraps a Google Mobile Ads InterstitialAd. load creates the SDK ad once, using the affiliate
 * placement as ad unit id, then installs a listener and requests an ad. The listener turns SDK
 * callbacks into LoadCallback results and InterstitialListener events. A loaded flag mirrors the
 * load state so isReady can answer off the main thread without calling the SDK. affInfo must be
 * set before the first load.
 */
package com.beldedor.ads.adapter.interstitial.base;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.model.AdNetwork;
import com.beldedor.ads.tool.AdSdkUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Admob插屏广告
 */
public class AdmobInterstitialAd extends BaseInterstitialAd {
    private InterstitialAd interstitialAd;
    /**
     * Set by onAdLoaded and cleared on open, close and failed load, so an ad that was shown stops
     * counting as ready off the main thread.
     */
    private boolean loaded = false;

    @Override
    public boolean isReady() {
        // On the main thread the SDK is asked directly; elsewhere only the local flag is read.
        if (AdSdkUtils.isMainThread()) {
            return !(interstitialAd == null || !interstitialAd.isLoaded());
        } else {
            return !(interstitialAd == null || !loaded);
        }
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
        }
    }

    @Override
    public String getType() {
        return AdNetwork.ADMOB.getName();
    }

    @Override
    public void load(final LoadCallback callback) {
        AdRequest request = new AdRequest.Builder().build();
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(BeldedorAdsSdk.getContext());
            // The ad unit id is fixed at creation; later changes to affInfo do not reach this SDK
            // object.
            interstitialAd.setAdUnitId(affInfo.placement);
        }
        // Replaced on every load so results go to the latest callback, not an earlier one.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loaded = false;
                if (listener != null) {
                    listener.onClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                loaded = false;
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                if (listener != null) {
                    // Leaving the app is the only event reported as a click.
                    listener.onClicked();
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Starts the validity window that isValid checks against affInfo.startTime.
                lastLoadTime = System.currentTimeMillis();
                loaded = true;
                if (callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Cleared when the ad opens, so readiness off the main thread stays false until
                // the next successful load.
                loaded = false;
                if (listener != null) {
                    listener.onDisplayed();
                }
            }
        });
        interstitialAd.loadAd(request);
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
