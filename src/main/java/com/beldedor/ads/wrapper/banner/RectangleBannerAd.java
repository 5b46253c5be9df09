/*
 * Ad placement using the rectangle format; the base class does all config lookup, loading and
 * display.
 */
package com.beldedor.ads.wrapper.banner;

import android.content.Context;

import com.beldedor.ads.adapter.model.AdFormat;

public class RectangleBannerAd extends BaseBannerAd {

    public RectangleBannerAd(Context activity, String placementId) {
        super(activity, placementId);
    }

    @Override
    public AdFormat getAdType() {
        return AdFormat.RECTANGLE;
    }
}
