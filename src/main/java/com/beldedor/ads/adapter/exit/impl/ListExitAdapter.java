/*
 * Adapts an InnerListAd to the exit adapter contract as one shared instance. load builds the list
 * ad once from the affiliate settings and placement. On each call it installs a fresh
 * InnerAdListener that stamps loadTime and answers the caller's LoadCallback with the load result.
 * Display, click and exit events go to whatever ExitListener is set when they fire.
 * InnerListAd.loadAds runs synchronously, so the callback has fired by the time load returns.
 */
package com.beldedor.ads.adapter.exit.impl;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.exit.inner.InnerAdListener;
import com.beldedor.ads.adapter.exit.inner.list.InnerListAd;
import com.beldedor.ads.adapter.model.AdNetwork;

public class ListExitAdapter extends ExitAdapter {

    private static ListExitAdapter instance;

    /**
     * Creates the single instance lazily on first use, and every caller shares its listener,
     * placement, affiliate settings and loaded list.
     */
    public static ListExitAdapter getInstance() {
        if (instance == null) {
            synchronized (ListExitAdapter.class) {
                if (instance == null) {
                    instance = new ListExitAdapter();
                }
            }
        }
        return instance;
    }

    InnerListAd listAd;

    @Override
    public boolean isLoaded() {
        return listAd != null && listAd.isLoaded();
    }

    @Override
    public void show() {
        if (isLoaded()) {
            listAd.show();
        }
    }

    @Override
    public void load(final LoadCallback callback) {
        // A list that is already loaded is kept as it is, and the callback hears at once that it is
        // loaded.
        if (listAd != null && isLoaded()) {
            if (callback != null) {
                callback.onLoaded();
            }
            return;
        }
        // The list ad is configured only when it is first created, so later changes to affInfo or
        // placement do not reach it. affInfo must be set before the first load because its fields
        // are read here.
        if (listAd == null) {
            listAd = new InnerListAd(BeldedorAdsSdk.getContext());
            listAd.setShowMore(affInfo.showMore);
            listAd.setAffJson(affInfo.label);
            listAd.setPlacement(placement);
            listAd.setCount(affInfo.listSize);

        }
        // The listener is replaced on every load, so only the most recent callback hears the
        // result.
        listAd.setListener(new InnerAdListener() {

            @Override
            public void onLoaded() {
                // This timestamp is what ExitAdapter.isValid measures the list's age against.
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
        listAd.loadAds();
    }

    @Override
    public String getType() {
        return AdNetwork.EXIT_INNER_LIST.getName();
    }

    @Override
    public void recycleForPreload() {

    }

    @Override
    public void restoreForPreload() {

    }
}
