// Stand-in for the Facebook Audience Network SDK, not the real SDK.
package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's interstitial listener, not the real SDK: the ad
 * listener plus the full-screen ad's display and dismissal.
 */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
