// Stand-in for the Google Mobile Ads SDK (AdMob), not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;

import stubs.ads.StandIn;
import stubs.ads.StandInAdActivity;

/**
 * Stand-in for AdMob's interstitial, not the real Google Mobile Ads SDK. loadAd reports later on
 * the main looper: onAdLoaded when the ad unit id is non-empty, else
 * onAdFailedToLoad({@link AdView#ERROR_CODE_NO_AD_UNIT}). show opens the stand-in ad screen
 * (stubs.ads.StandInAdActivity): opening reports onAdOpened, a tap onAdLeftApplication, closing
 * onAdClosed. A shown ad is used up: isLoaded is false from show on.
 */
public final class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private volatile AdListener adListener;
    private volatile boolean loaded = false;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The listener set at the time an event arrives gets it. */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean hasId = !TextUtils.isEmpty(adUnitId);
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                loaded = hasId;
                AdListener l = adListener;
                if (l == null) {
                    return;
                }
                if (hasId) {
                    l.onAdLoaded();
                } else {
                    l.onAdFailedToLoad(AdView.ERROR_CODE_NO_AD_UNIT);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Does nothing unless an ad is loaded. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        StandInAdActivity.open(context, new StandInAdActivity.Session() {
            @Override
            public void onOpened() {
                AdListener l = adListener;
                if (l != null) {
                    l.onAdOpened();
                }
            }

            @Override
            public void onClicked() {
                AdListener l = adListener;
                if (l != null) {
                    l.onAdLeftApplication();
                }
            }

            @Override
            public void onClosed(boolean completed) {
                AdListener l = adListener;
                if (l != null) {
                    l.onAdClosed();
                }
            }
        });
    }
}
