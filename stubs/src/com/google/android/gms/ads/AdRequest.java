// Stand-in for the Google Mobile Ads SDK (AdMob), not the real SDK.
package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad request, not the real Google Mobile Ads SDK. The stand-in's loads need
 * nothing from it; it only carries the request from the builder to loadAd.
 */
public final class AdRequest {

    private AdRequest() {
    }

    /**
     * Offers only build(), while the real builder also sets keywords, test devices and extras.
     */
    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
