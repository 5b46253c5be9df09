/*
 * Callbacks an app receives when a placement's ad is shown or clicked.
 */
package com.beldedor.ads.wrapper.banner;

public interface BeldedorBannerAdListener {
    void onDisplayed();
    void onClicked();
}
