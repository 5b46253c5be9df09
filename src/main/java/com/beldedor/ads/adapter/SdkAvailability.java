/*
 * Reports whether each ad network's SDK classes can be found at runtime, so that factories create
 * adapters only for networks whose libraries are present. The AdMob and Facebook checks test
 * several classes and log each absent one at debug level, then log one summary warning. Every
 * other network is judged by a single class and only gets the warning. Nothing is cached, so each
 * call runs its checks again.
 */
package com.beldedor.ads.adapter;

import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;

public class SdkAvailability {

    public static boolean isAdmobAvailable() {
        // ret starts true and is ANDed with each result after that class has been looked up. One
        // absent class makes the result false, but every class is still tested, so all missing
        // ones are logged.
        boolean ret = true;

        boolean adView = AdSdkUtils.classExists("com.google.android.gms.ads.AdView");
        if (!adView) {
            AdLog.logDebug("class com.google.android.gms.ads.AdView not found");
        }
        ret = ret && adView;

        boolean interstitialAd = AdSdkUtils.classExists("com.google.android.gms.ads.InterstitialAd");
        if (!interstitialAd) {
            AdLog.logDebug("class com.google.android.gms.ads.InterstitialAd not found");
        }
        ret = ret && interstitialAd;

        boolean rewardVideoAd = AdSdkUtils
                .classExists("com.google.android.gms.ads.reward.RewardedVideoAd");
        if (!rewardVideoAd) {
            AdLog.logDebug(
                    "class com.google.android.gms.ads.reward.RewardedVideoAd not found");
        }
        ret = ret && rewardVideoAd;

        boolean adRequest = AdSdkUtils.classExists("com.google.android.gms.ads.AdRequest");
        if (!adRequest){
            AdLog.logDebug("class com.google.android.gms.ads.AdRequest not found");
        }
        ret = ret && adRequest;

        // The summary warning is logged once per call, and only if at least one class was missing.
        if (!ret){
            AdLog.logWarn("Admob ads jars has not improved, check please");
        }

        return ret;
    }

    public static boolean isFacebookAvailable() {
        // The Facebook check works the same way as the AdMob one, but over three classes instead
        // of four.
        boolean ret = true;

        boolean adView = AdSdkUtils.classExists("com.facebook.ads.AdView");
        if (!adView) {
            AdLog.logDebug("class com.facebook.ads.AdView not found");
        }
        ret = ret && adView;

        boolean interstitialAd = AdSdkUtils.classExists("com.facebook.ads.InterstitialAd");
        if (!interstitialAd) {
            AdLog.logDebug("class com.facebook.ads.InterstitialAd not found");
        }
        ret = ret && interstitialAd;

        boolean abstractAd = AdSdkUtils.classExists("com.facebook.ads.Ad");
        if (!abstractAd) {
            AdLog.logDebug("class com.facebook.ads.Ad not found");
        }
        ret = ret && abstractAd;

        if (!ret){
            AdLog.logWarn("Facebook ads jars has not improved, check please");
        }

        return ret;
    }

    public static boolean isVungleAvailable() {
        // Vungle and the networks below it are judged by one class name each, with no per-class
        // debug line.
        boolean ret = AdSdkUtils.classExists("com.vungle.publisher.VunglePub");
        if (!ret){
            AdLog.logWarn("Vungle ads jars has not improved, check please");
        }

        return ret;
    }

    public static boolean isAdcolonyAvailable() {
        boolean ret = AdSdkUtils.classExists("com.adcolony.sdk.AdColonyInterstitial");
        if (!ret){
            AdLog.logWarn("Adcolony ads jars has not improved, check please");
        }

        return ret;
    }

    public static boolean isMobvistaAvailable() {
        // This check uses the reward video handler class as the marker for the whole SDK.
        boolean ret = AdSdkUtils.classExists("com.mobvista.msdk.out.MVRewardVideoHandler");
        if (!ret){
            AdLog.logWarn("Mobvista ads jars has not improved, check please");
        }

        return ret;
    }

    public static boolean isUnityAvailable() {
        boolean ret = AdSdkUtils.classExists("com.unity3d.ads.UnityAds");
        if (!ret){
            AdLog.logWarn("Unity ads jars has not improved, check please");
        }

        return ret;
    }

    public static boolean isAppnextAvailable() {
        boolean ret = AdSdkUtils.classExists("com.appnext.base.Appnext");
        if (!ret){
            AdLog.logWarn("AppNext ads jars has not improved, check please");
        }

        return ret;
    }

    public static boolean isApplovinAvailable() {
        // This check looks only for the core AppLovin SDK class.
        boolean ret = AdSdkUtils.classExists("com.applovin.sdk.AppLovinSdk");
        if (!ret){
            AdLog.logWarn("Applovin ads jars has not improved, check please");
        }

        return ret;
    }

}
