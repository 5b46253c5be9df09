/*
 * Callbacks an exit ad uses to report display, clicks and the user's exit choice.
 */
package com.beldedor.ads.adapter.exit;

public interface ExitListener {
    void onClosed();

    void onDisplayed();

    void onClicked();

    void onClickMore();

    void onExit();

    void onCancel();
}
