// Stand-in for the Google Mobile Ads SDK (AdMob), not the real SDK.
package com.google.android.gms.ads;

/**
 * Stand-in for AdMob's ad listener, not the real Google Mobile Ads SDK. Every event does nothing
 * here; callers override the ones they need. Events come on the main thread.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    /** A tap on the ad (it would take the user out of the app). */
    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
