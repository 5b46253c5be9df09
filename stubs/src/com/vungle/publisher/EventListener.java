// Stand-in for the Vungle SDK, not the real SDK.
package com.vungle.publisher;

/**
 * Stand-in for Vungle's event listener, not the real Vungle SDK. Events come on the main thread.
 */
public interface EventListener {

    /** Never called by the stand-in (onAdEnd carries the outcome). */
    @Deprecated
    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

    void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked);

    void onAdStart();

    void onAdUnavailable(String reason);

    void onAdPlayableChanged(boolean isAdPlayable);
}
