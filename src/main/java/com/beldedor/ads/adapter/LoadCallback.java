/*
 * Reports how a load ended: success, or failure with the network's error code.
 */
package com.beldedor.ads.adapter;

public interface LoadCallback {

    public void onLoaded();

    public void onError(int errCode);
}
