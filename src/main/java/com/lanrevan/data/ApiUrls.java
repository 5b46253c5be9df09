/*
 * Builds the endpoint URLs that the payment code calls, as static methods over a few fixed hosts
 * and over server settings read from Config and from the static fields of BlueManager. Most charge
 * endpoints go through buildChargeUrl, which joins Config's IP and port with the fixed /charge
 * segment and a path. buildChargeUrlWithBase does the same on a base taken from BlueManager. The
 * BlueManager values (apiUrl, apiUrlMap, queryTransUrl, statUrl, smsUrl, userCentreUrl) are read
 * at call time, so they must be filled before these getters run, or the fallbacks apply where one
 * exists. Several getters return an empty string for an unknown type, which callers must check.
 */
package com.lanrevan.data;

import android.text.TextUtils;

import com.lanrevan.common.log.DebugLog;
import com.lanrevan.common.util.PayUtils;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.pay.Client;

public class ApiUrls {
    /**
     * Both builders insert this between host:port and every path, so a path such as
     * /charge/getConfig ends up after two /charge segments.
     */
    private static final String CHARGE_PATH = "/charge";
    private static final String MSISDN_URL = "http://www.operator.example/msisdn";
    /**
     * Base for the three ad-server getters; the path constants are appended with no separator
     * because this base already ends in a slash.
     */
    private static final String AD_SERVER_URL = "http://203.0.113.10:8089/";
    private static final String GET_OFFER_PATH = "blueAdServer/getOffer";
    private static final String CONFIRM_INSTALL_PATH = "blueAdServer/confirmInstal";
    private static final String OFFER_DETAIL_PATH = "blueAdServer/offerDetail";
    /**
     * Default statistics server; it is also the result for Thai locales and for any unmatched type
     * or language.
     */
    private static final String STAT_URL = "http://stat1.paygate.example/";
    /**
     * Statistics server chosen for Indonesian language codes and for type 2.
     */
    private static final String STAT_URL_ID = "http://203.0.113.20:100/";
    /**
     * Statistics server chosen for Vietnamese language codes and for type 3.
     */
    private static final String STAT_URL_VN = "http://203.0.113.30:100/";
    private static final String UPLOAD_INSTALL_LIST_PATH = "blueAdServer/uploadInstalList";

    /* 主服务器地址 */
    public static String getConfigUrl() {
        return buildChargeUrl("/charge/getConfig");
    }
    
    public static String getTdpStatisticsUrl() {
        return buildChargeUrl("/tdp/uploadStatistics");
    }
    
    public static String getAisStatisticsUrl() {
        return buildChargeUrl("/ais/uploadStatistics");
    }
    
    public static String getDtacStatisticsUrl() {
        return buildChargeUrl("/dtac/uploadStatistics");
    }
    
    public static String getAisChargeUrl() {
        return buildChargeUrl("/ais/getAisCharge");
    }
    
    public static String getMsisdnUrl() {
        return MSISDN_URL;
    }

    // dtac计费请求
    public static String getDtacSmsUrl() {
        return buildChargeUrl("/dtacSms/mobileRequestDirect");
    }

    // 短信目的地址请求
    public static String getSmsDestinationUrl() {
        return buildChargeUrl("/sms/smsDestination");
    }

    // ais 3g计费请求
    public static String getAis3gUrl() {
        return buildChargeUrl("/aisNew/mobileRequest3g");
    }

    // ais wifi短信计费请求
    public static String getAisWifiOtpUrl() {
        return buildChargeUrl("/aisNew/mobileRequestWifiOtp");
    }

    // ais wifi 不需要短信验证
    public static String getAisWifiUrl() {
        return buildChargeUrl("/aisNew/mobileRequestWifi");
    }

    // cashcard计费请求
    public static String getCashcardUrl() {
        return buildChargeUrl("/service/cashcard");
    }
    
    /**
     * Picks the server by the country resolved from the publisher and card, looked up in
     * BlueManager.apiUrlMap. When the map has no entry for that country, or an empty one, the main
     * Config server is used instead.
     */
    public static String getCashcardUrlForProduct(String publisher, String cardNo) {
        String countryCode = resolveCountryCode(publisher, cardNo);
        String prefixUrl = BlueManager.apiUrlMap.get(countryCode);
        if (!TextUtils.isEmpty(prefixUrl)) {
            return buildChargeUrlWithBase(prefixUrl, "/service/cashcard");
        } else {
            return buildChargeUrl("/service/cashcard");
        }
    }
    
    private static String resolveCountryCode(String publisher, String cardNo) {
        // In test mode, a card number that is 20 characters long once spaces are removed forces CN
        // whatever the publisher. Because && stops on a false first operand, cardNo is only
        // dereferenced in test mode.
        if (PayUtils.isTestMode() && cardNo.replace(" ", "").length() == 20) {
            return "CN";
        } else if ("12call".equals(publisher) ||
                "truemoney".equals(publisher) ||
                "dtac".equals(publisher) ||
                "bluecoins".equals(publisher)) {
            return "TH";
        } else if ("unipin".equals(publisher) ||
                "indomog".equals(publisher) ||
                "lytocard".equals(publisher)) {
            return "ID";
        } else if ("mobifone".equals(publisher) ||
                "vinaphone".equals(publisher) ||
                "viettel".equals(publisher) ||
                "vtc".equals(publisher) ||
                "hope".equals(publisher)) {
            return "VN";
        } else {
            // Unknown or null publishers fall through to CN; equals is called on the literals, so
            // a null publisher is accepted.
            return "CN";
        }
    }

    // 短信购买计费请求
    public static String getPaysBySmsUrl() {
        return buildChargeUrl("/paysBySms/initPayment");
    }

    //生成订单
    public static String getOrderUrl() {
        return buildChargeUrlWithBase(BlueManager.smsUrl, "/order/generateOrder");
    }

    private static String buildChargeUrl(String path) {
        String url = "";
        String portNum = "";
        if (Config.getPort() != 80) {
            portNum = ":" + Config.getPort();
        }
        if (Config.getIp().indexOf("http://") != -1) {
            url = Config.getIp() + portNum + CHARGE_PATH + path;
        } else {
            url = "http://" + Config.getIp() + portNum + CHARGE_PATH + path;
        }

        return url;
    }

    /**
     * Unlike buildChargeUrl, this adds no scheme, so base must already carry one; the host comes
     * from base but the port still comes from Config.
     */
    private static String buildChargeUrlWithBase(String base, String path) {
        String portNum = "";
        if (Config.getPort() != 80) {
            portNum = ":" + Config.getPort();
        }
        return base + portNum + CHARGE_PATH + path;
    }
    
    @Deprecated 
    public static String getLegacyQueryTransUrl() {
        // Without BlueManager.apiUrl, the main Config server is used.
        if (BlueManager.apiUrl == null) {
            return buildChargeUrl("/service/queryTrans");
        }
        return buildChargeUrlWithBase(BlueManager.apiUrl, "/service/queryTrans");
    }

    // 泰国cashcard地址
    public static String getThaiCashcardUrl() {
        return "https://203.0.113.40:9999"
                + "/thaiCharge/service/cashcard";
    }
    
    public static String getQueryTransUrl() {
        // A full query URL from BlueManager takes precedence; only when it is null or empty is the
        // URL built from apiUrl or Config.
        if (!TextUtils.isEmpty(BlueManager.queryTransUrl)) {
            return BlueManager.queryTransUrl;
        } else {
            return getLegacyQueryTransUrl();
        }
    }

    public static String getThaiQueryTransUrl() {
        return "https://203.0.113.40:9999"
                + "/thaiCharge/service/queryTrans";
    }

    public static String getDefaultStatUrl() {
        return STAT_URL;
    }

    public static String getApiOfferUrl() {
        return buildChargeUrl("/api/getOffer");
    }
    
    public static String getStatUrl() {
        // This checks only for null, while getStatUrlByType and getStatUrlByLocale also ignore a
        // statUrl shorter than three characters.
        return BlueManager.statUrl != null ? BlueManager.statUrl : getDefaultStatUrl();
    }
    
    public static String getStatUrlByType(int type, String lang) {
        String url = STAT_URL;
        // Type 0 prefers a server-given statUrl and otherwise chooses by language; types 1 to 3
        // pick a fixed server; any other value falls back to STAT_URL.
        switch (type) {
        case 0:
            if(BlueManager.statUrl != null && BlueManager.statUrl.length() >= 3) {
                url =  BlueManager.statUrl ;
            } else {
                url = getStatUrlByLocale(lang);
            }
            break;
        case 1:
            url = STAT_URL;
            break;
        case 2:
            url = STAT_URL_ID;
            break;
        case 3:
            url = STAT_URL_VN;
            break;
        default:
            url = STAT_URL;
            break;
        }
        return url;
    }
    
    public static String getStatUrlByLocale(String lang) {
        String url = STAT_URL;
        // A server-given statUrl of at least three characters wins. Otherwise lang is compared
        // ignoring case, so id, ID, in and in-ID all select STAT_URL_ID. lang must not be null
        // when no such statUrl is set, because equalsIgnoreCase is called on it. The Thai branch
        // yields the same server as the final else.
        if (BlueManager.statUrl != null && BlueManager.statUrl.length() >= 3) {
            url = BlueManager.statUrl;
        } else if (lang.equalsIgnoreCase("id") || lang.equalsIgnoreCase("id-ID") || lang.equalsIgnoreCase("in")
                || lang.equalsIgnoreCase("in-ID")) {
            url = STAT_URL_ID;
        } else if (lang.equalsIgnoreCase("th") || lang.equals("th_TH")) {
            url = STAT_URL;
        } else if (lang.equalsIgnoreCase("vi-VN") || lang.equalsIgnoreCase("vi")) {
            url = STAT_URL_VN;
        } else {
            url = STAT_URL;
        }
        return url;
    }

    // 获取广告offer
    public static String getAdOfferUrl() {
        return AD_SERVER_URL + GET_OFFER_PATH;
    }
    // 确认安装
    public static String getAdConfirmInstallUrl() {
        return AD_SERVER_URL + CONFIRM_INSTALL_PATH;
    }
    // 获取offer详情
    public static String getAdOfferDetailUrl() {
        return AD_SERVER_URL + OFFER_DETAIL_PATH;
    }

    /**
     * 获取DCB计费地址
     */
    public static String getDcbChargeUrl(int payType) {
        // payType 3 and 4 append a path to BlueManager.apiUrl with no port or /charge segment, 5
        // returns a fixed URL and 2 returns apiUrl itself. Type 7 and every other value go through
        // buildChargeUrlWithBase; other values use an empty path, giving apiUrl + port + /charge.
        String url = new String();
        if (payType == 3) {
            url = BlueManager.apiUrl + "/thaiCharge/baiduPay/indosatPay";
        } else if (payType == 4) {
            url = BlueManager.apiUrl + "/thaiCharge/baiduPay/smartFrenPay";
        } else {
            if (payType == 7) {
                url = "/paysBySms/initPayment";
            } else if (payType == 2) {
                return "" + BlueManager.apiUrl;
            } else if(payType == 5) {
                url = "http://203.0.113.40:9999"
                        + "/thaiCharge/telenor/chargeByWifiPing";
                return url;
            }
            DebugLog.debug("dcb charge url:" + url);
            url = buildChargeUrlWithBase(BlueManager.apiUrl, url);
        }
        return url;
    }
    
    /**
     * 获取离线订单地址
     */
    public static String getOfflineOrderUrl() {
        String url = null;
        // The fixed test endpoint is used only when the IMSI in Client is a test IMSI and test
        // mode is on. Otherwise the URL comes from the ID entry of apiUrlMap, or from the main
        // server when that entry is missing or empty.
        if (PayUtils.isTestImsi(Client.m_iIMSI) && PayUtils.isTestMode()) {
            url = "http://203.0.113.50:8160/charge/test/createOfflineOrder";
        } else {
            String prefixUrl = BlueManager.apiUrlMap.get("ID");
            if (!TextUtils.isEmpty(prefixUrl)) {
                url = buildChargeUrlWithBase(prefixUrl, "/payByOffline/doPayByOffline");
            } else {
                url = buildChargeUrl("/payByOffline/doPayByOffline");
            }
        }
        return url;
        
    }
    
    /**
     * Only payType 5 has a ping endpoint; every other value yields an empty string.
     */
    public static String getWifiPingUrl(int payType) {
        if(payType == 5) {
            return "http://203.0.113.40:9999"
                    + "/thaiCharge/telenor/getWifiPing";
        }
        return "";
    }
       
    /**
     * val 1 sends a verification code and val 2 validates one, both under
     * BlueManager.userCentreUrl; other values give an empty string.
     */
    public static String getVerificationCodeUrl(int val) {
        if(val == 1) {
            return BlueManager.userCentreUrl
                    + "/userCenter/sendVerificationCode";
        } else if(val == 2) {
            return BlueManager.userCentreUrl
                    + "/userCenter/verificationCodeValidate";
        }
        return "";
    }
   
    public static String getLinePayUrl(String payType) {
        // equals is called on payType, so it must not be null; only the value line maps to a URL.
        if(payType.equals("line")) {
            return "http://api.paygate.example/charge/linepay/linePayRequest";
        }
        return "";
    }
    
    /**
     * 根据imsi获取手机号码的地址
     */
    public static String getMsisdnByImsiUrl() {
        // Uses the raw Config IP with no scheme, port or /charge segment added, unlike
        // buildChargeUrl.
        return Config.getIp() + "/thaiCharge/service/getMsisdnByImsi";
    }
    
}
