/*
 * Adapts FbnInterstitialAdImpl to the common interstitial interface. load creates the
 * implementation once with the affiliate placement, binds a new listener and starts loading. Load
 * results go to the LoadCallback; click, display and dismiss go to the InterstitialListener.
 * Readiness is read from the implementation's isLoaded.
 */
package com.beldedor.ads.adapter.interstitial.base;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.interstitial.fbn.FbnInterstitialAdListener;
import com.beldedor.ads.adapter.interstitial.fbn.FbnInterstitialAdImpl;
import com.beldedor.ads.adapter.model.AdNetwork;

/**
 * FBN插屏广告
 */
public class FbnInterstitialAd extends BaseInterstitialAd {
    private FbnInterstitialAdImpl fbnAd;
    
    @Override
    public boolean isReady() {
        return !(fbnAd == null || !fbnAd.isLoaded());
    }

    @Override
    public void show() {
        if (isReady()) {
            fbnAd.show();
        }
    }

    @Override
    public void destroy() {
        if (fbnAd != null) {
            fbnAd.destroy();
        }
    }

    @Override
    public String getType() {
        return AdNetwork.FBN.getName();
    }

    @Override
    public void load(final LoadCallback callback) {
        if (fbnAd == null) {
            // Created once; the placement from affInfo at that time is kept for later loads.
            fbnAd = new FbnInterstitialAdImpl(BeldedorAdsSdk.getContext(), affInfo.placement);
        }

        // Rebound on each load so the latest callback receives the result.
        FbnInterstitialAdListener adListener = new FbnInterstitialAdListener() {
            @Override
            public void onError(int errorCode) {
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }

            @Override
            public void onLoaded() {
                // Starts the validity window used by isValid.
                lastLoadTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onClicked();
                }
            }

            @Override
            public void onDisplayed() {
                if (listener != null) {
                    listener.onDisplayed();
                }
            }

            @Override
            public void onDismissed() {
                if (listener != null) {
                    // Dismissal maps to onClosed in the common listener.
                    listener.onClosed();
                }
            }
        };
        fbnAd.setListener(adListener);
        fbnAd.load();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
