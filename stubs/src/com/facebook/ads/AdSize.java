// Stand-in for the Facebook Audience Network SDK, not the real SDK.
package com.facebook.ads;

import android.view.ViewGroup;

/**
 * Stand-in for Facebook Audience Network's banner sizes, not the real SDK. A size only sets the
 * height (dp) of the stand-in banner's placeholder; width is always the parent's.
 */
public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(250);
    /** Fills the parent. */
    public static final AdSize INTERSTITIAL = new AdSize(ViewGroup.LayoutParams.MATCH_PARENT);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
