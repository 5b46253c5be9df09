// Stand-in for the Mobvista SDK, not the real SDK.
package com.mobvista.msdk.out;

import android.app.Activity;
import android.text.TextUtils;

import stubs.ads.StandIn;
import stubs.ads.StandInAdActivity;

/**
 * Stand-in for Mobvista's reward video handler, not the real Mobvista SDK.
 * <ul>
 * <li>load reports later on the main looper: onVideoLoadSuccess when the SDK was initialised with
 * a non-empty app id and this handler's unit id is non-empty, else onVideoLoadFail.</li>
 * <li>show(rewardId) on an ad that is not ready reports onShowFail. Otherwise the ad is used up
 * (isReady false) and the stand-in ad screen (stubs.ads.StandInAdActivity) opens: opening reports
 * onAdShow, a tap onVideoAdClicked(unitId), closing onAdClose(completed, rewardId, 1 when
 * completed else 0).</li>
 * </ul>
 */
public class MVRewardVideoHandler {

    private final Activity activity;
    private final String unitId;
    private volatile RewardVideoListener listener;
    private volatile boolean ready = false;

    public MVRewardVideoHandler(Activity activity, String unitId) {
        this.activity = activity;
        this.unitId = unitId;
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    public void load() {
        final boolean hasIds = !TextUtils.isEmpty(MobVistaSDKFactory.initializedAppId)
                && !TextUtils.isEmpty(unitId);
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                ready = hasIds;
                RewardVideoListener l = listener;
                if (l == null) {
                    return;
                }
                if (hasIds) {
                    l.onVideoLoadSuccess();
                } else {
                    l.onVideoLoadFail();
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show(final String rewardId) {
        if (!ready) {
            StandIn.post(new Runnable() {
                @Override
                public void run() {
                    RewardVideoListener l = listener;
                    if (l != null) {
                        l.onShowFail("no ad is ready");
                    }
                }
            });
            return;
        }
        ready = false;
        StandInAdActivity.open(activity, new StandInAdActivity.Session() {
            @Override
            public void onOpened() {
                RewardVideoListener l = listener;
                if (l != null) {
                    l.onAdShow();
                }
            }

            @Override
            public void onClicked() {
                RewardVideoListener l = listener;
                if (l != null) {
                    l.onVideoAdClicked(unitId);
                }
            }

            @Override
            public void onClosed(boolean completed) {
                RewardVideoListener l = listener;
                if (l != null) {
                    l.onAdClose(completed, rewardId, completed ? 1f : 0f);
                }
            }
        });
    }
}
