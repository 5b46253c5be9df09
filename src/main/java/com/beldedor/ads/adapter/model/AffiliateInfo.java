package com.beldedor.ads.adapter.model;

/**
 * Configuration of one network entry for one format; fields are public and assigned directly.
 */
public class AffiliateInfo {
    public AdFormat format;
    public String placement;
    public String networkName;
    public String extraParam;
    public String zoneId;
    public String layout;
    public String appId;
    public String rewardId;
    public String placementId;
    public String adUnitId;
    public long startTime;
    public long endTime;
    public int listSize;
    public boolean showMore;
    public String label;

    public AffiliateInfo(AdFormat format) {
        this.format = format;
    }

    /**
     * networkName must be non-null. Vungle interstitials and banners key on appId, other networks
     * on placement, e.g. "admob_" + placement. Exit and reward video key on the network name
     * alone, so entries of those formats for one network share a key.
     */
    public String getPlacementKey() {
        String ret = null;
        if (format == AdFormat.INTERSTITIAL || format == AdFormat.BANNER ||
                format == AdFormat.RECTANGLE) {
            if (networkName.equals(AdNetwork.VUNGLE.getName())) {
                ret = networkName + "_" + appId;
            } else {
                ret = networkName + "_" + placement;
            }
        } else if (format == AdFormat.EXIT) {
            ret = networkName;
        } else if (format == AdFormat.REWARDVIDEO) {
            ret = networkName;
        } else {
            ret = networkName + "_" + placement;
        }

        return ret;
    }

    @Override
    public String toString() {
        // Returns null when label was never set.
        return label;
    }
}
