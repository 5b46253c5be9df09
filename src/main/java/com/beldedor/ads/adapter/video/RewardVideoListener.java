/*
 * Callbacks a reward video adapter fires when playback opens, closes and is clicked.
 */
package com.beldedor.ads.adapter.video;

/**
 * Playback events of a reward video adapter; the wrapper decides the reward from the time between
 * opened and closed.
 */
public interface RewardVideoListener {

    void onRewardedVideoAdOpened();

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdClick();
}
