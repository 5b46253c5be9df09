// Stand-in for the Google Mobile Ads SDK (AdMob), not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import stubs.ads.StandIn;

/**
 * Stand-in for AdMob's banner view, not the real Google Mobile Ads SDK. A real View that shows a
 * plain placeholder. loadAd reports later on the main looper: onAdLoaded when the ad unit id is
 * non-empty, else onAdFailedToLoad({@link #ERROR_CODE_NO_AD_UNIT}). A tap on a loaded banner
 * reports onAdLeftApplication (AdMob's click).
 */
public class AdView extends FrameLayout {

    /** The stand-in's failure code: no ad unit id was set. */
    static final int ERROR_CODE_NO_AD_UNIT = 1;

    private final TextView placeholder;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded = false;

    public AdView(Context context) {
        super(context);
        placeholder = StandIn.placeholder(context, "Stand-in AdMob banner");
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, StandIn.px(context, 50)));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaded && adListener != null) {
                    adListener.onAdLeftApplication();
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        placeholder.setLayoutParams(new LayoutParams(StandIn.px(getContext(), adSize.widthDp),
                StandIn.px(getContext(), adSize.heightDp)));
    }

    /** The listener set at the time a result arrives gets it. */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean hasId = !TextUtils.isEmpty(adUnitId);
        StandIn.post(adUnitId, new Runnable() {
            @Override
            public void run() {
                loaded = hasId;
                if (adListener == null) {
                    return;
                }
                if (hasId) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(ERROR_CODE_NO_AD_UNIT);
                }
            }
        });
    }
}
