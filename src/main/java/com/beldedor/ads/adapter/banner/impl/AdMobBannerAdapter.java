/*
 * Wraps an AdMob AdView as a banner adapter. load builds the view once, sized from the format
 * given to setFormat, then attaches a new listener. That listener forwards load results to the
 * callback and reports leaving the app as a click. The timestamp it records on success is what
 * makes isValid return true.
 */
package com.beldedor.ads.adapter.banner.impl;

import android.view.View;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.model.AdNetwork;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMobBannerAdapter extends BannerAdapter {

    private AdView adView;

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getType() {
        return AdNetwork.ADMOB.getName();
    }

    @Override
    public void load(final LoadCallback callback) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The view is created only on the first load and reused afterwards. Changing affInfo or
        // the format after that has no effect on its ad unit or size. affInfo must be set before
        // the first load, and the ad unit comes from affInfo.placement, not from the placement
        // field.
        if (adView == null) {
            adView = new AdView(BeldedorAdsSdk.getContext());
            adView.setAdUnitId(affInfo.placement);
            // RECTANGLE gets the medium rectangle size and BANNER the standard banner. Any other
            // format, including null, falls back to the smart banner size.
            if (format == AdFormat.RECTANGLE) {
                adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            } else if (format == AdFormat.BANNER) {
                adView.setAdSize(AdSize.BANNER);
            } else {
                adView.setAdSize(AdSize.SMART_BANNER);
            }
        }

        // The listener is replaced on every load, so only the latest callback receives results.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errCode) {
                if (callback != null) {
                    callback.onError(errCode);
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (listener != null) {
                    listener.onClicked();
                }
            }

            @Override
            public void onAdLoaded() {
                loadedTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.onLoaded();
                }
            }

        });
        adView.loadAd(adRequest);
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }



}
