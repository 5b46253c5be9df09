/*
 * Callback that banner adapters invoke when the user clicks a banner.
 */
package com.beldedor.ads.adapter.banner;

public interface BannerListener {

    void onClicked();
}
