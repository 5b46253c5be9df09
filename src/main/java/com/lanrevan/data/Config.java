package com.lanrevan.data;

/**
 * Where the pay server lives, and the fixed names the pay client compares against.
 */
public class Config {
    /** Promotion id reported when no ref config is loaded. */
    public static final String ERROR_C_LanreVan_PromotionID = "0000";

    /** Telco name of Smartfren, as the DCB tips name the other telcos. */
    public static final String TELCO_NAME_SMARTFREN = "smartfren";

    private static final String PAY_SERVER_ADDRESS = "http://api.paygate.example";
    private static final int PAY_SERVER_PORT = 80;

    /**
     * The pay server's address: its host with the scheme.
     */
    public static String getIp() {
        return PAY_SERVER_ADDRESS;
    }

    /**
     * The pay server's port; 80 is left out of the URLs.
     */
    public static int getPort() {
        return PAY_SERVER_PORT;
    }
}
