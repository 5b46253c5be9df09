/*
 * Common contract for network ad adapters: configure with affiliate info and a placement, load
 * asynchronously through a LoadCallback, then check validity.
 */
package com.beldedor.ads.adapter;

import com.beldedor.ads.adapter.model.AffiliateInfo;

public interface BaseAdAdapter {

    void setPlacement(String placement);

    void setAffInfo(AffiliateInfo info);

    AffiliateInfo getAffInfo();

    String getType();

    void load(LoadCallback loadCallback);

    boolean isValid();

    void restoreForPreload();

    void recycleForPreload();

}
