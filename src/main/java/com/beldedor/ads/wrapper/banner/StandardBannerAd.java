/*
 * Ad placement using the standard banner format, reporting AdFormat.BANNER for config lookup and
 * adapter creation.
 */
package com.beldedor.ads.wrapper.banner;

import android.content.Context;

import com.beldedor.ads.adapter.model.AdFormat;

public class StandardBannerAd extends BaseBannerAd {

    public StandardBannerAd(Context activity, String placementId) {
        super(activity, placementId);
    }

    @Override
    public AdFormat getAdType() {
        return AdFormat.BANNER;
    }
}
