/*
 * Declares the payment channel code strings and groups them into per-country lists.
 * isPublisherValid checks a channel string against the first, global list only, plus the extra
 * code "ui". Matching is exact and case-sensitive, so callers must pass the codes as declared
 * here.
 */
package com.lanrevan.pay;

import android.text.TextUtils;

public class PublisherCode {
    /**
     * vtc card charge.
     */
    public static final String PUBLISHER_VTC = "vtc";

    /**
     * vnbank card charge.
     */
    public static final String PUBLISHER_VN_BANK = "vnbank";

    /**
     * Bank charge.
     */
    public static final String PUBLISHER_BANK = "bankcharge";

    /**
     * Mobile operator dcb charge.
     */
    public static final String PUBLISHER_DCB = "dcb";

    /**
     * BlueCoins
     */
    public static final String PUBLISHER_BLUECOIN = "bluecoins";

    /**
     * 12call
     */
    public static final String PUBLISHER_12CALL = "12call";

    /**
     * viettel card charge.
     */
    public static final String PUBLISHER_VIETTEL = "viettel";

    /**
     * mobifone card charge.
     */
    public static final String PUBLISHER_MOBIFONE = "mobifone";

    /**
     * vinaphone card charge.
     */
    public static final String PUBLISHER_VINAPHONE = "vinaphone";

    /**
     * SMS Charge.
     */
    public static final String PUBLISHER_SMS = "SMS";
    /**
     * A code distinct from "SMS", listed separately in every country row.
     */
    public static final String PUBLISHER_SMS_V2 = "SMSV2";


    /**
     * LINE COIN.
     */
    public static final String PUBLISHER_LINE = "line";

    /**
     * truemoney card charge.
     */
    public static final String PUBLISHER_TRUEMONEY = "truemoney";

    /**
     * DTAC COIN.
     */
    public static final String PUBLISHER_DTAC = "dtac";


    /**
     * DCB GATEWAY
     */
    public static final String PUBLISHER_DCB_TELENOR = "telenor";
    /**
     * These gateway codes, like "telenor" above, appear in no row of PUBLISHERS_COUNTRY, so
     * isPublisherValid returns false for them.
     */
    public static final String PUBLISHER_DCB_INDOSAT = "dcb_indosat";
    public static final String PUBLISHER_DCB_XL = "dcb_xl";
    public static final String PUBLISHER_DCB_SMARTFREN = "dcb_smartfren";

    /**
     * offline pay method
     */
    public static final String PUBLISHER_OFFLINE_ATM = "atm";
    /**
     * The bank-specific ATM codes are separate strings from plain "atm"; each is listed on its own
     * in the global and Indonesia rows.
     */
    public static final String PUBLISHER_OFFLINE_ATM_PERMATABANK = "atm_permata";
    public static final String PUBLISHER_OFFLINE_ATM_MANDIRIBANK = "atm_mandiri";
    public static final String PUBLISHER_OFFLINE_OTC = "otc";

    /**
     * id bank
     */
    public static final String PUBLISHER_ID_BANK = "idbank";

    /**
     * id lytocard
     */
    public static final String PUBLISHER_LYTOCARD = "lytocard";
    
    /**
     * mogplay
     */
    public static final String PUBLISHER_MOGPLAY = "indomog";

    /**
     * Happy
     */
    public static final String PUBLISHER_HAPPY = "happy";

    /**
     * Unipin
     */
    @Deprecated
    public static final String PUBLISHER_UNIPIN = "unipin";
    
    /**
     * Hope
     */
    @Deprecated 
    public static final String PUBLISHER_HOPE = "hope";
    
    /**
     * Publisher code
     */
    public static final String[][] PUBLISHERS_COUNTRY = 
    {	// Global
    	{ PUBLISHER_SMS, PUBLISHER_SMS_V2, PUBLISHER_BANK, PUBLISHER_LINE, PUBLISHER_BLUECOIN, PUBLISHER_12CALL, PUBLISHER_TRUEMONEY, PUBLISHER_DTAC, PUBLISHER_BANK, PUBLISHER_LINE, PUBLISHER_BLUECOIN, PUBLISHER_12CALL,
    	  PUBLISHER_TRUEMONEY, PUBLISHER_DTAC, PUBLISHER_VN_BANK, PUBLISHER_VIETTEL, PUBLISHER_MOBIFONE, PUBLISHER_VINAPHONE, PUBLISHER_VTC, PUBLISHER_ID_BANK, PUBLISHER_LYTOCARD, PUBLISHER_MOGPLAY, PUBLISHER_OFFLINE_ATM,
    	  PUBLISHER_OFFLINE_ATM_PERMATABANK, PUBLISHER_OFFLINE_ATM_MANDIRIBANK, PUBLISHER_OFFLINE_OTC },
    	// Thailand
    	{ PUBLISHER_SMS, PUBLISHER_SMS_V2, PUBLISHER_BANK, PUBLISHER_LINE, PUBLISHER_BLUECOIN, PUBLISHER_12CALL, PUBLISHER_TRUEMONEY, PUBLISHER_DTAC, PUBLISHER_HAPPY },
    	// Vietnam
    	{ PUBLISHER_SMS, PUBLISHER_SMS_V2, PUBLISHER_VN_BANK, PUBLISHER_VIETTEL, PUBLISHER_MOBIFONE, PUBLISHER_VINAPHONE, PUBLISHER_VTC },
    	// Indonesia
    	{ PUBLISHER_SMS, PUBLISHER_SMS_V2, PUBLISHER_ID_BANK, PUBLISHER_LYTOCARD, PUBLISHER_MOGPLAY, PUBLISHER_OFFLINE_ATM, PUBLISHER_OFFLINE_ATM_PERMATABANK, PUBLISHER_OFFLINE_ATM_MANDIRIBANK, PUBLISHER_OFFLINE_OTC}
    };
    
    /**
     * Accepts a non-empty string that equals an entry of PUBLISHERS_COUNTRY[0] or the literal
     * "ui". The other rows are not consulted: "happy", listed only under Thailand, gives false,
     * while "SMS" gives true and "sms" gives false. Null or empty input gives false.
     */
    public static boolean isPublisherValid(String publisher){
    	 return !TextUtils.isEmpty(publisher) && (containsItem(PUBLISHERS_COUNTRY[0], publisher) || "ui".equals(publisher));
    }
    
    /**
     * A match is found when an entry equals str, compared case-sensitively, so "SMS" and "sms"
     * differ. An empty array gives false.
     */
    private static boolean containsItem(String[] items, String str){
    	boolean result = false;
    	
    	// Stops at the first equal entry, so codes that repeat within a row do not change the
    	// result.
    	for(int i=0; i<items.length; i++){
    		if (items[i].equals(str)){
    			result = true;
    			break;
    		}
    	}
    	
    	return result;
    }
}
