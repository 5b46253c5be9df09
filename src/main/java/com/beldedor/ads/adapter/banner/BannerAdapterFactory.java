/*
 * Builds banner adapters from a network name string; AdAdapterFactory.createFactory hands out this
 * factory for both the BANNER and RECTANGLE formats.
 */
package com.beldedor.ads.adapter.banner;

import android.content.Context;

import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.SdkAvailability;
import com.beldedor.ads.adapter.banner.impl.AdMobBannerAdapter;
import com.beldedor.ads.adapter.banner.impl.BannerAdapter;
import com.beldedor.ads.adapter.banner.impl.FacebookBannerAdapter;
import com.beldedor.ads.adapter.model.AdAdapterFactory;
import com.beldedor.ads.adapter.model.AdNetwork;

public class BannerAdapterFactory extends AdAdapterFactory {

    /**
     * Only the AdMob and Facebook names map to adapters, and only when their SDK check passes. Any
     * other name, or a missing SDK, returns null, so callers must check for null. type must not be
     * null, because equals is called on it.
     */
    public BannerAdapter createBannerAdapter(Context context, String type) {
        BannerAdapter adapter = null;
        if (type.equals(AdNetwork.ADMOB.getName()) && SdkAvailability.isAdmobAvailable()) {
            adapter = new AdMobBannerAdapter();
        } else if (type.equals(AdNetwork.FACEBOOK.getName()) && SdkAvailability
                .isFacebookAvailable()) {
            adapter = new FacebookBannerAdapter();
        }

        return adapter;
    }

    @Override
    public BaseAdAdapter createAdapter(Context context, String type) {
        return createBannerAdapter(context, type);
    }
}
