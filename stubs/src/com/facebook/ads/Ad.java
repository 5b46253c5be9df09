// Stand-in for the Facebook Audience Network SDK, not the real SDK.
package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's ad type, not the real SDK: what the stand-in banner
 * and interstitial have in common, passed back in every listener event.
 */
public interface Ad {
    void loadAd();

    void destroy();
}
