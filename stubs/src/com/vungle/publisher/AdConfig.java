// Stand-in for the Vungle SDK, not the real SDK.
package com.vungle.publisher;

/**
 * Stand-in for Vungle's play settings, not the real Vungle SDK: what
 * VunglePub.getGlobalAdConfig() returns. The stand-in keeps the value; its play is the same
 * either way.
 */
public class AdConfig {

    private boolean incentivized = false;

    AdConfig() {
    }

    public void setIncentivized(boolean incentivized) {
        this.incentivized = incentivized;
    }
}
