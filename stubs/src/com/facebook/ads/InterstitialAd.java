// Stand-in for the Facebook Audience Network SDK, not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.text.TextUtils;

import stubs.ads.StandIn;
import stubs.ads.StandInAdActivity;

/**
 * Stand-in for Facebook Audience Network's interstitial, not the real SDK. loadAd reports later
 * on the main looper: onAdLoaded when the placement id is non-empty, else onError with code 1001.
 * show opens the stand-in ad screen (stubs.ads.StandInAdActivity): opening reports
 * onInterstitialDisplayed and onLoggingImpression, a tap onAdClicked, closing
 * onInterstitialDismissed. A shown ad is used up: isAdLoaded is false from show on. After destroy
 * nothing more is reported.
 */
public class InterstitialAd implements Ad {

    private final Context context;
    private final String placementId;
    private volatile InterstitialAdListener adListener;
    private volatile boolean loaded = false;

    public InterstitialAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    /** The listener set at the time an event arrives gets it. */
    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        final boolean hasId = !TextUtils.isEmpty(placementId);
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                loaded = hasId;
                InterstitialAdListener l = adListener;
                if (l == null) {
                    return;
                }
                if (hasId) {
                    l.onAdLoaded(InterstitialAd.this);
                } else {
                    l.onError(InterstitialAd.this, new AdError(AdError.NO_PLACEMENT_ID));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Does nothing unless an ad is loaded. */
    public void show() {
        // Unlike the real SDK, whose show returns whether the ad was shown, this returns nothing,
        // so a caller cannot tell an ignored call from an opened ad.
        if (!loaded) {
            return;
        }
        loaded = false;
        StandInAdActivity.open(context, new StandInAdActivity.Session() {
            @Override
            public void onOpened() {
                InterstitialAdListener l = adListener;
                if (l != null) {
                    l.onInterstitialDisplayed(InterstitialAd.this);
                    l.onLoggingImpression(InterstitialAd.this);
                }
            }

            @Override
            public void onClicked() {
                InterstitialAdListener l = adListener;
                if (l != null) {
                    l.onAdClicked(InterstitialAd.this);
                }
            }

            @Override
            public void onClosed(boolean completed) {
                InterstitialAdListener l = adListener;
                if (l != null) {
                    l.onInterstitialDismissed(InterstitialAd.this);
                }
            }
        });
    }

    @Override
    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
