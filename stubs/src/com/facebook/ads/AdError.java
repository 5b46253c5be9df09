// Stand-in for the Facebook Audience Network SDK, not the real SDK.
package com.facebook.ads;

/**
 * Stand-in for Facebook Audience Network's load error, not the real SDK. It carries the numeric
 * code an adapter passes on.
 */
public class AdError {

    /** The stand-in's failure code: the placement id was empty. */
    static final int NO_PLACEMENT_ID = 1001;

    /**
     * Only a code is kept here, while the real SDK's AdError also carries getErrorMessage.
     */
    private final int errorCode;

    AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
