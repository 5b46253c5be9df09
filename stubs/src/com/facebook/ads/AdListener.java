// Stand-in for the Facebook Audience Network SDK, not the real SDK.
package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's ad listener, not the real SDK. Events come on the main
 * thread.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
