// Stand-in for the Facebook Audience Network SDK, not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import stubs.ads.StandIn;

/**
 * Stand-in for Facebook Audience Network's banner view, not the real SDK. A real View that shows
 * a plain placeholder of the given size. loadAd reports later on the main looper: onAdLoaded then
 * onLoggingImpression when the placement id is non-empty, else onError with code 1001. A tap on
 * a loaded banner reports onAdClicked. After destroy nothing more is reported.
 */
public class AdView extends FrameLayout implements Ad {

    private final String placementId;
    private AdListener adListener;
    private boolean loaded = false;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        addView(StandIn.placeholder(context, "Stand-in Facebook banner"),
                new LayoutParams(LayoutParams.MATCH_PARENT, StandIn.px(context, adSize.heightDp)));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loaded && adListener != null) {
                    adListener.onAdClicked(AdView.this);
                }
            }
        });
    }

    /** The listener set at the time a result arrives gets it. */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        final boolean hasId = !TextUtils.isEmpty(placementId);
        StandIn.post(placementId, new Runnable() {
            @Override
            public void run() {
                loaded = hasId;
                if (adListener == null) {
                    return;
                }
                if (hasId) {
                    adListener.onAdLoaded(AdView.this);
                    // onAdLoaded may have destroyed this view
                    if (adListener != null) {
                        adListener.onLoggingImpression(AdView.this);
                    }
                } else {
                    adListener.onError(AdView.this, new AdError(AdError.NO_PLACEMENT_ID));
                }
            }
        });
    }

    @Override
    public void destroy() {
        adListener = null;
        loaded = false;
    }
}
