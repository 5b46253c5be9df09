// Stand-in for the Mobvista SDK, not the real SDK.
package com.mobvista.msdk.out;

/**
 * Stand-in for Mobvista's reward video listener, not the real Mobvista SDK. Events come on the
 * main thread.
 */
public interface RewardVideoListener {
    void onVideoLoadSuccess();

    void onVideoLoadFail();

    void onAdShow();

    void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount);

    void onShowFail(String message);

    void onVideoAdClicked(String unitId);
}
