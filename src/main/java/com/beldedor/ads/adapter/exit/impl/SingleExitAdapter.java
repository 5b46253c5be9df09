/*
 * Wraps an InnerSingleExitAd as the shared single-ad exit adapter. The first load creates the
 * inner ad with the show-more flag, affiliate label and placement. Each load then attaches a new
 * InnerAdListener and calls load on the ad. Load results go to the LoadCallback given for that
 * load, stamping loadTime on success. Display, close, click, more, exit and cancel events pass to
 * the current ExitListener, which setListener can swap at any time.
 */
package com.beldedor.ads.adapter.exit.impl;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.exit.inner.InnerAdListener;
import com.beldedor.ads.adapter.exit.inner.single.InnerSingleExitAd;
import com.beldedor.ads.adapter.model.AdNetwork;

public class SingleExitAdapter extends ExitAdapter {

    private static SingleExitAdapter instance;

    /**
     * The instance is created on the first call inside a class lock, and later calls return the
     * same object, so state set through one caller is seen by all.
     */
    public static SingleExitAdapter getInstance() {
        if (instance == null) {
            synchronized (SingleExitAdapter.class) {
                if (instance == null) {
                    instance = new SingleExitAdapter();
                }
            }
        }
        return instance;
    }

    InnerSingleExitAd singleAd;

    @Override
    public boolean isLoaded() {
        return singleAd != null && singleAd.isLoaded();
    }

    @Override
    public void show() {
        if (isLoaded()) {
            singleAd.show();
        }
    }

    @Override
    public void load(final LoadCallback callback) {
        // An ad that is already loaded is kept, and the callback hears at once that it is loaded.
        if (singleAd != null && isLoaded()) {
            if (callback != null) {
                callback.onLoaded();
            }
            return;
        }
        // Settings are copied into the ad only here, once. affInfo must already be set, or reading
        // showMore fails.
        if (singleAd == null) {
            singleAd = new InnerSingleExitAd(BeldedorAdsSdk.getContext());
            singleAd.setShowMore(affInfo.showMore);
            singleAd.setAffJson(affInfo.label);
            singleAd.setPlacement(placement);
        }
        // A new listener on each load binds the callback of that load, and an earlier callback
        // gets no further results.
        singleAd.setListener(new InnerAdListener() {

            @Override
            public void onLoaded() {
                // isValid counts the ad's age from this moment.
                loadTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.onLoaded();
                }
            }

            @Override
            public void onError(int code) {
                if (callback != null) {
                    callback.onError(code);
                }
            }

            @Override
            public void onDisplayed() {
                // Events read the listener field at the time they fire, so a listener set after
                // loading still receives them.
                if (listener != null) {
                    listener.onDisplayed();
                }
            }

            @Override
            public void onClosed() {
                if (listener != null) {
                    listener.onClosed();
                }
            }

            @Override
            public void onClicked() {
                if (listener != null) {
                    listener.onClicked();
                }
            }

            @Override
            public void onClickMore() {
                if (listener != null) {
                    listener.onClickMore();
                }
            }

            @Override
            public void onExit() {
                if (listener != null) {
                    listener.onExit();
                }
            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

        });
        singleAd.load();
    }

    @Override
    public String getType() {
        return AdNetwork.EXIT_INNER_SINGLE.getName();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
