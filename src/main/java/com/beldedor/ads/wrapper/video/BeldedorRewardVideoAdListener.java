package com.beldedor.ads.wrapper.video;

/**
 * 视频广告事件监听接口
 */
public interface BeldedorRewardVideoAdListener {

    /**
     * Video playing completed and rewards were given
     */
    void onVideoAdReward();

    /**
     * Ad has been displayed
     */
    void onVideoAdDisplayed();

    /**
     * Ad has been clicked
     */
    void onVideoAdClicked();

    /**
     * Ad has been closed
     */
    void onVideoAdClosed();

    /**
     * Ad closed without being given rewards
     *
     * @param attachInfo reason why no reward was given
     */
    void onVideoAdDontReward(String attachInfo);
}
