/*
 * Ad networks, each carrying the lowercase name that factories compare against a type string and
 * that placement keys begin with.
 */
package com.beldedor.ads.adapter.model;

/**
 * Ad Networks
 */
public enum AdNetwork {
    ADMOB("admob"),
    FACEBOOK("facebook"),
    FBN("fbn"),
    INNER("inner"),
    EXIT_INNER_SINGLE("exit_inner_single"),
    EXIT_INNER_LIST("exit_inner_list"),
    ADCOLONY("adcolony"),
    MOBVISTA("mobvista"),
    VUNGLE("vungle"),
    UNITY("unity"),
    APPNEXT("appnext"),
    APPLOVIN("applovin");

    private String name;

    private AdNetwork(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

}
