/*
 * Static helpers for the analytics channel, read fresh on each call. Consent and the SETTING_HOLA
 * choice come from optional bool resources in the host app, read through hostSetting with a
 * fallback when absent; they feed isBlocked, canReport and isStatsSdkStandalone.
 * currentNetworkType and timeOffset supply the net and time of each event. encodeEvent frames one
 * event for upload, plain or AES-encrypted depending on whether a password is given. Failures give
 * a neutral value rather than an exception.
 */
package com.beldedor.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.beldedor.ads.BeldedorBaseSdk;
import com.beldedor.ads.tool.AdSdkUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * What the analytics channel may do and how it frames its data: the user's consent and the Hola
 * choice from the host app's settings, the network type, the server time offset and the encoding
 * of one event.
 */
public class ConsentChecker {

    /**
     * Host app setting (bool): whether the user consents to analytics.
     * Without it consent is granted.
     */
    private static final String SETTING_CONSENT = "ad_analytics_consent";

    /**
     * Host app setting (bool): the host integrates the Hola statistics
     * SDK, which then gets the events instead of the SDK's own channel. Without it the own
     * channel is used.
     */
    private static final String SETTING_HOLA = "ad_analytics_hola";

    /**
     * Network types, the indexes into DebugConfig.limits.
     */
    private static final int NET_NONE = 0;
    private static final int NET_WIFI = 1;
    private static final int NET_2G = 2;
    private static final int NET_3G = 3;
    private static final int NET_4G = 4;

    /**
     * One fixed charset is used for both the JSON bytes and the password, so the key does not
     * depend on the device's default encoding.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Encodes one event as a self-delimited record "&lt;length&gt;:&lt;body&gt;", so records can be
     * joined without a separator. The body is "0" plus the Base64 of the event as JSON (type,
     * date, net, key, value), or with a non-empty password "1" plus the Base64 of a random
     * 16-byte IV followed by that JSON encrypted with AES/CBC/PKCS5Padding under the first 16
     * bytes of SHA-256(password). Gives "" when the event cannot be encoded.
     */
    public static String encodeEvent(int eventType, long date, int net, String key, String value, String password) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", eventType);
            json.put("date", date);
            json.put("net", net);
            json.put("key", key);
            json.put("value", value);
            // The JSON keys here are type, date, net, key and value, not the eventType and
            // eventNet column names AnalyticsSender stores.
            byte[] data = json.toString().getBytes(UTF_8);

            String body;
            if (TextUtils.isEmpty(password)) {
                // NO_WRAP keeps the Base64 on one line, with no line breaks inside the counted
                // body.
                body = "0" + Base64.encodeToString(data, Base64.NO_WRAP);
            } else {
                byte[] iv = new byte[16];
                // A fresh random IV for each event makes equal events encrypt differently. It is
                // placed in front of the ciphertext so the receiver can split it off.
                new SecureRandom().nextBytes(iv);
                // SHA-256 gives 32 bytes. Only the first 16 are kept, which makes an AES-128 key.
                byte[] secret = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes(UTF_8)), 16);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, "AES"), new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(data);
                // The layout is the IV followed by the ciphertext, e.g. a 40-byte JSON pads to 48
                // bytes, so 64 bytes go into Base64.
                byte[] out = new byte[iv.length + encrypted.length];
                System.arraycopy(iv, 0, out, 0, iv.length);
                System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
                body = "1" + Base64.encodeToString(out, Base64.NO_WRAP);
            }
            // Continuing that example: 64 bytes give 88 Base64 characters, plus the "1" flag gives
            // 89, so the record is "89:1..."; the count is in chars, and these are all ASCII.
            return body.length() + ":" + body;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 0 offline, 1 wifi (or another network that is not mobile), 2 for 2G, 3 for 3G, 4 for 4G and
     * newer or an unknown mobile type.
     */
    public static int currentNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return NET_NONE;
            }
            // Any connected network that is not mobile, ethernet included, counts as wifi.
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return NET_WIFI;
            }
            // Subtypes are grouped by generation. Any subtype not listed, LTE for example, falls
            // to default.
            switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NET_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NET_3G;
            default:
                return NET_4G;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, e.g. a null ConnectivityManager, so a failure reads as
        // offline.
        return NET_NONE;
    }

    /**
     * Server time minus local time in ms, stored after each accepted upload; 0 until then.
     */
    public static long timeOffset(Context context) {
        // A missing key gives null, which parseLong turns into 0.
        return parseLong(DataStore.getString(context, "sql_offset_time"));
    }

    /**
     * 0 for null or text that is not a number.
     */
    public static long parseLong(String text) {
        try {
            // Surrounding spaces, or a value outside the long range, also make Long.parseLong
            // throw, so they give 0 too.
            return Long.parseLong(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 0 for null or text that is not a number.
     */
    public static int parseInt(String text) {
        try {
            // A value past the int range, e.g. "3000000000", also gives 0.
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True when the host app integrates the Hola statistics SDK itself; the own channel is then
     * not started.
     */
    public static boolean isStatsSdkStandalone() {
        // Only the host setting decides here; consent is not checked.
        return isHolaEnabled();
    }

    /**
     * The authority of the channel's table URIs, made from the app's package name.
     */
    public static String getAuthority(Context context) {
        // e.g. package "a.b" gives "a.b.beldedor.analytics".
        return context.getPackageName() + ".beldedor.analytics";
    }

    /**
     * True when the user has not consented, so the analytics channel must not start.
     */
    public static boolean isBlocked() {
        // Uses the SDK's global context. A missing resource means granted, so the channel is
        // blocked only when the host defines the bool as false.
        return !isConsentGranted(BeldedorBaseSdk.getContext());
    }

    public static boolean isConsentGranted(Context context) {
        return hostSetting(context, SETTING_CONSENT, true);
    }

    public static boolean isHolaEnabled() {
        // Defaults to false, unlike consent, so the channel's own path is used unless the host
        // sets it.
        return hostSetting(BeldedorBaseSdk.getContext(), SETTING_HOLA, false);
    }

    /**
     * Whether events may be posted to the report endpoint: only with consent.
     */
    public static boolean canReport(Context context) {
        return isConsentGranted(context);
    }

    /**
     * Reads a host app setting by name, a bool resource; gives defaultValue when the host app
     * does not define it.
     */
    private static boolean hostSetting(Context context, String name, boolean defaultValue) {
        try {
            int id = AdSdkUtils.getResourceId(context, "bool", name);
            // Any exception from the lookup or the read also gives defaultValue, so a bad setting
            // never reaches the caller as an error.
            return id == 0 ? defaultValue : context.getResources().getBoolean(id);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
