/*
 * Turns a network name into a new interstitial adapter. It returns null when the name is unknown
 * or when the network's SDK is not available. The Facebook and FBN adapters both depend on the
 * Facebook SDK check. Vungle returns a shared singleton instead of a new object, and the inner
 * network has no availability check.
 */
package com.beldedor.ads.adapter.interstitial;

import android.content.Context;

import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.SdkAvailability;
import com.beldedor.ads.adapter.interstitial.base.AdmobInterstitialAd;
import com.beldedor.ads.adapter.interstitial.base.BaseInterstitialAd;
import com.beldedor.ads.adapter.interstitial.base.FacebookInterstitialAd;
import com.beldedor.ads.adapter.interstitial.base.FbnInterstitialAd;
import com.beldedor.ads.adapter.interstitial.base.InnerInterstitialAd;
import com.beldedor.ads.adapter.interstitial.base.VungleInterstitialAd;
import com.beldedor.ads.adapter.model.AdAdapterFactory;
import com.beldedor.ads.adapter.model.AdNetwork;

public class InterstitialAdapterFactory extends AdAdapterFactory {

    /**
     * adType must be non-null, since equals is called on it.
     */
    public BaseInterstitialAd createInterstitialAd(Context context, String adType) {
        BaseInterstitialAd adapter = null;
        if (adType.equals(AdNetwork.FACEBOOK.getName()) && SdkAvailability.isFacebookAvailable()) {
            adapter = new FacebookInterstitialAd();
        } else if (adType.equals(AdNetwork.ADMOB.getName()) && SdkAvailability.isAdmobAvailable()) {
            adapter = new AdmobInterstitialAd();
        } else if (adType.equals(AdNetwork.FBN.getName()) && SdkAvailability.isFacebookAvailable()) {
            adapter = new FbnInterstitialAd();
        } else if (adType.equals(AdNetwork.VUNGLE.getName())) {
            if (SdkAvailability.isVungleAvailable()) {
                // getInstance keeps the context from its first call and ignores later ones.
                adapter = VungleInterstitialAd.getInstance(context);
            }
        } else if (adType.equals(AdNetwork.INNER.getName())) {
            adapter = new InnerInterstitialAd();
        }
        return adapter;
    }
    
    @Override
    public BaseAdAdapter createAdapter(Context context, String adType) {
        return createInterstitialAd(context, adType);
    }
}
