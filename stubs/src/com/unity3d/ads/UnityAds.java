// Stand-in for the Unity Ads SDK, not the real SDK.
package com.unity3d.ads;

import android.app.Activity;
import android.text.TextUtils;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import stubs.ads.StandIn;
import stubs.ads.StandInAdActivity;

/**
 * Stand-in for Unity Ads, not the real Unity Ads SDK. The stand-in game has every non-empty
 * placement; its default one is {@link #PLACEMENT} ("rewardedVideo").
 * <ul>
 * <li>initialize(activity, gameId, listener) keeps the listener. Later on the main looper, a
 * non-empty game id makes every placement ready and announces the default one
 * (onUnityAdsPlacementStateChanged, then onUnityAdsReady("rewardedVideo")); an empty one reports
 * onUnityAdsError(INVALID_ARGUMENT). Each initialize fetches again, so used-up placements are
 * ready again.</li>
 * <li>isReady() asks about the default placement, isReady(placementId) about that one.</li>
 * <li>show(activity, placementId) with an empty id shows the default placement. A placement that
 * is not ready reports onUnityAdsError(SHOW_ERROR). Otherwise the placement is used up (no longer
 * ready) and the stand-in ad screen (stubs.ads.StandInAdActivity) opens: opening reports
 * onUnityAdsStart, a tap onUnityAdsClick, closing onUnityAdsFinish with COMPLETED (closed with
 * "Done") or SKIPPED.</li>
 * </ul>
 */
public final class UnityAds {

    /**
     * Only SKIPPED and COMPLETED exist here, unlike Unity Ads, whose FinishState also has ERROR.
     */
    public enum FinishState {
        SKIPPED,
        COMPLETED
    }

    /**
     * Only two error kinds exist here, unlike Unity Ads, whose UnityAdsError also has others such
     * as NOT_INITIALIZED and INTERNAL_ERROR.
     */
    public enum UnityAdsError {
        INVALID_ARGUMENT,
        SHOW_ERROR
    }

    /**
     * Only two states exist here, unlike Unity Ads, whose PlacementState also has DISABLED,
     * WAITING and NO_FILL.
     */
    public enum PlacementState {
        NOT_AVAILABLE,
        READY
    }

    private static final String PLACEMENT = "rewardedVideo";

    private static volatile IUnityAdsExtendedListener listener;
    private static volatile boolean initialized = false;
    /** The placements shown since the last initialize: no longer ready. */
    private static final Set<String> usedUp = Collections.synchronizedSet(new HashSet<String>());

    private UnityAds() {
    }

    public static void initialize(Activity activity, String gameId,
            IUnityAdsExtendedListener unityAdsListener) {
        listener = unityAdsListener;
        final boolean hasId = !TextUtils.isEmpty(gameId);
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsExtendedListener l = listener;
                if (!hasId) {
                    if (l != null) {
                        l.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "empty game id");
                    }
                    return;
                }
                boolean wasReady = isReady();
                initialized = true;
                usedUp.clear();
                if (l != null) {
                    if (!wasReady) {
                        l.onUnityAdsPlacementStateChanged(PLACEMENT, PlacementState.NOT_AVAILABLE,
                                PlacementState.READY);
                    }
                    l.onUnityAdsReady(PLACEMENT);
                }
            }
        });
    }

    public static boolean isReady() {
        return isReady(PLACEMENT);
    }

    public static boolean isReady(String placementId) {
        return initialized && !TextUtils.isEmpty(placementId) && !usedUp.contains(placementId);
    }

    public static void show(Activity activity, String placementId) {
        final String placement = TextUtils.isEmpty(placementId) ? PLACEMENT : placementId;
        if (!isReady(placement)) {
            StandIn.post(new Runnable() {
                @Override
                public void run() {
                    IUnityAdsExtendedListener l = listener;
                    if (l != null) {
                        l.onUnityAdsError(UnityAdsError.SHOW_ERROR,
                                "placement " + placement + " is not ready");
                    }
                }
            });
            return;
        }
        usedUp.add(placement);
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsExtendedListener l = listener;
                if (l != null) {
                    l.onUnityAdsPlacementStateChanged(placement, PlacementState.READY,
                            PlacementState.NOT_AVAILABLE);
                }
            }
        });
        StandInAdActivity.open(activity, new StandInAdActivity.Session() {
            @Override
            public void onOpened() {
                IUnityAdsExtendedListener l = listener;
                if (l != null) {
                    l.onUnityAdsStart(placement);
                }
            }

            @Override
            public void onClicked() {
                IUnityAdsExtendedListener l = listener;
                if (l != null) {
                    l.onUnityAdsClick(placement);
                }
            }

            @Override
            public void onClosed(boolean completed) {
                IUnityAdsExtendedListener l = listener;
                if (l != null) {
                    l.onUnityAdsFinish(placement,
                            completed ? FinishState.COMPLETED : FinishState.SKIPPED);
                }
            }
        });
    }
}
