// Stand-in for the Vungle SDK, not the real SDK.
package com.vungle.publisher;

import android.content.Context;
import android.text.TextUtils;

import stubs.ads.StandIn;
import stubs.ads.StandInAdActivity;

/**
 * Stand-in for Vungle's process-wide entry point, not the real Vungle SDK.
 * <ul>
 * <li>init(context, appId) returns whether the app id is non-empty. Later on the main looper, a
 * non-empty id makes an ad playable and reports onAdPlayableChanged(true); an empty one reports
 * onAdUnavailable.</li>
 * <li>playAd opens the stand-in ad screen (stubs.ads.StandInAdActivity) and uses the ad up
 * (onAdPlayableChanged(false)). Opening reports onAdStart; closing reports
 * onAdEnd(completed, clicked), where clicked tells whether the ad was tapped. The next init
 * fetches a new ad.</li>
 * </ul>
 * Events go to the listeners set by the last setEventListeners at the time they arrive.
 */
public class VunglePub {

    private static final VunglePub INSTANCE = new VunglePub();

    private final AdConfig globalAdConfig = new AdConfig();
    private volatile EventListener[] eventListeners = new EventListener[0];
    private volatile Context context;
    private volatile boolean playable = false;

    private VunglePub() {
    }

    public static VunglePub getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, String appId) {
        this.context = context;
        final boolean hasId = !TextUtils.isEmpty(appId);
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                if (hasId) {
                    playable = true;
                    for (EventListener l : eventListeners) {
                        l.onAdPlayableChanged(true);
                    }
                } else {
                    for (EventListener l : eventListeners) {
                        l.onAdUnavailable("empty app id");
                    }
                }
            }
        });
        return hasId;
    }

    /** Replaces the listeners set before. */
    public void setEventListeners(EventListener... listeners) {
        eventListeners = listeners.clone();
    }

    public boolean isAdPlayable() {
        return playable;
    }

    public AdConfig getGlobalAdConfig() {
        return globalAdConfig;
    }

    public void playAd() {
        if (!playable || context == null) {
            StandIn.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener l : eventListeners) {
                        l.onAdUnavailable("no playable ad");
                    }
                }
            });
            return;
        }
        playable = false;
        StandIn.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : eventListeners) {
                    l.onAdPlayableChanged(false);
                }
            }
        });
        StandInAdActivity.open(context, new StandInAdActivity.Session() {
            private boolean clicked = false;

            @Override
            public void onOpened() {
                for (EventListener l : eventListeners) {
                    l.onAdStart();
                }
            }

            @Override
            public void onClicked() {
                clicked = true;
            }

            @Override
            public void onClosed(boolean completed) {
                for (EventListener l : eventListeners) {
                    l.onAdEnd(completed, clicked);
                }
            }
        });
    }
}
