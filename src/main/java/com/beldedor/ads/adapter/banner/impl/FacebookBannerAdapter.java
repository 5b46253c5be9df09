/*
 * Wraps a Facebook AdView as a banner adapter. The view is built on the first load with a size
 * chosen from the format. Each load attaches a new listener that forwards clicks to the
 * BannerListener and passes load success or error codes to the callback. A successful load records
 * loadedTime, which makes isValid return true.
 */
package com.beldedor.ads.adapter.banner.impl;

import android.view.View;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.model.AdNetwork;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class FacebookBannerAdapter extends BannerAdapter {

    private AdView adView;

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void destroy() {
        // Releases the network view if one was created; nothing happens before the first load.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public String getType() {
        return AdNetwork.FACEBOOK.getName();
    }

    @Override
    public void load(final LoadCallback callback) {
        // The placement comes from affInfo, so calling load before setAffInfo throws a
        // NullPointerException.
        String placement = affInfo.placement;
        if (adView == null) {
            // RECTANGLE uses the 250-high rectangle and BANNER the 50-high banner. Any other
            // format, including null, is given the INTERSTITIAL size. The view is built only once,
            // so later format changes are ignored.
            if (format == AdFormat.RECTANGLE) {
                adView = new AdView(BeldedorAdsSdk.getContext(), placement,
                        AdSize.RECTANGLE_HEIGHT_250);
            } else if (format == AdFormat.BANNER) {
                adView = new AdView(BeldedorAdsSdk.getContext(), placement,
                        AdSize.BANNER_HEIGHT_50);
            } else {
                adView = new AdView(BeldedorAdsSdk.getContext(), placement,
                        AdSize.INTERSTITIAL);
            }
        }
        // The listener is replaced on every load, so only the most recent callback receives
        // results.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                if (listener != null) {
                    listener.onClicked();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                loadedTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                if (callback != null) {
                    callback.onError(adError.getErrorCode());
                }
            }

            // Impressions are received here but not reported to anyone.
            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        adView.loadAd();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
