/*
 * Plain data record of one own ad. ResourceDownloader reads its URLs, sizes and md5s, and the
 * interstitial reads its posters, package, links and weight.
 */
package com.beldedor.ads.adapter.model;

/**
 * One of the SDK's own ads, parsed from an entry of the config's inner_ads_list. Fields are public
 * and assigned directly.
 */
public class InnerAdItem {
    public String adId;
    /**
     * Landscape poster: its URL, size in bytes and md5, used to download it into the file cache.
     */
    public String imgUrlH;
    /**
     * A size of 0 or less means this poster is never queued for download.
     */
    public long imgHSize;
    public String imgHMd5;
    /**
     * Portrait poster, like the landscape one.
     */
    public String imgUrlV;
    public long imgVSize;
    public String imgVMd5;
    /**
     * Icon URL. The icon itself comes from the inner_ads_resource package, found by the last
     * segment of this URL.
     */
    public String iconUrl;
    public String title;
    public String description;
    public String packageName;
    /**
     * Opened when the ad is clicked, e.g. a market: link.
     */
    public String clickUrl;
    /**
     * Relative chance of being picked among the configured ads.
     */
    public int weight;
    /**
     * Requested with a GET when the ad is clicked.
     */
    public String clickTrackingUrl;
}
