/*
 * Ad formats that select an adapter factory and banner size.
 */
package com.beldedor.ads.adapter.model;

/**
 * Ad formats
 */
public enum AdFormat {
    BANNER,
    RECTANGLE,
    REWARDVIDEO,
    INTERSTITIAL,
    EXIT,
    ICON
}
