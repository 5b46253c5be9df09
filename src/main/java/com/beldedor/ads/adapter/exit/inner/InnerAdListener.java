/*
 * Callbacks of the SDK's own exit ads, from the load result through display and clicks to the
 * user's exit or cancel choice.
 */
package com.beldedor.ads.adapter.exit.inner;

/**
 * Events of the SDK's own exit ads (single poster and list). The exit adapters pass the load
 * result to their load callback and the rest to the host's exit listener.
 */
public interface InnerAdListener {
    void onLoaded();

    void onError(int code);

    void onDisplayed();

    void onClosed();

    void onClicked();

    void onClickMore();

    void onExit();

    void onCancel();
}
