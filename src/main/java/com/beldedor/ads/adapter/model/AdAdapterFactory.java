/*
 * Base for factories that turn a network name string into an adapter of one ad format, with a
 * static method that picks the concrete factory for a format.
 */
package com.beldedor.ads.adapter.model;

import android.content.Context;

import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.banner.BannerAdapterFactory;
import com.beldedor.ads.adapter.exit.ExitAdFactory;
import com.beldedor.ads.adapter.interstitial.InterstitialAdapterFactory;
import com.beldedor.ads.adapter.video.RewardVideoAdFactory;

public abstract class AdAdapterFactory<T extends BaseAdAdapter> {

    public abstract T createAdapter(Context context, String type);

    /**
     * BANNER and RECTANGLE share the banner factory. ICON, or a null format, matches no branch and
     * returns null, so callers must check for null.
     */
    public static AdAdapterFactory createFactory(AdFormat format) {
        AdAdapterFactory factory = null;
        if (format == AdFormat.BANNER || format == AdFormat.RECTANGLE) {
            factory = new BannerAdapterFactory();
        } else if (format == AdFormat.INTERSTITIAL) {
            factory = new InterstitialAdapterFactory();
        } else if (format == AdFormat.EXIT) {
            factory = new ExitAdFactory();
        } else if (format == AdFormat.REWARDVIDEO) {
            factory = new RewardVideoAdFactory();
        }
        return factory;
    }

}
