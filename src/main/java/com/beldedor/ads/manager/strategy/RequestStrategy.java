/*
 * Defines how a placement's ads are loaded, kept ready and handed out, parameterized by the
 * adapter type T. peek with remove set takes the adapter out of the ready set, while peek without
 * it leaves the adapter available for the next call.
 */
package com.beldedor.ads.manager.strategy;

import android.content.Context;

import com.beldedor.ads.adapter.BaseAdAdapter;
import com.beldedor.ads.adapter.model.AdAdapterFactory;
import com.beldedor.ads.manager.adtypes.AdTypeConfig;

import java.util.Map;

/**
 * Ad request strategy interface.
 */
public interface RequestStrategy<T extends BaseAdAdapter> {
    boolean isReady();
    void load(Context ctx);
    void preload(Context ctx);
    void setConfigItem(AdTypeConfig config);
    T peek(Context ctx, boolean remove);

    /**
     * Get ad adapter by specific network name
     */
    T peek(Context ctx, boolean remove, String networkName);

    void setFactory(AdAdapterFactory<T> factory);
    Map<String, T> getReadyAds();
}
