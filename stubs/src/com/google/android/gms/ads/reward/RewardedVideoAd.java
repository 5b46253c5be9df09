// Stand-in for the Google Mobile Ads SDK (AdMob), not the real SDK.
package com.google.android.gms.ads.reward;

/**
 * Stand-in for AdMob's rewarded video type, not the real Google Mobile Ads SDK. It only has to
 * exist: SdkAvailability checks for the class.
 */
public interface RewardedVideoAd {
}
