/*
 * Gathers the bundled default config text and a set of device, app and network facts, read from
 * Android system services, package info, resources or the analytics store. Each getter is static
 * and stands alone, and none caches, so every call reads the current value. Failures are swallowed
 * and become a neutral value ("", 0, false or "none"), so callers building request parameters need
 * not catch anything. load and getCarrier use the SDK's global context rather than a parameter, so
 * BeldedorAdsSdk must hold a context before they are called.
 */
package com.beldedor.ads.tool;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.analytics.AnalyticsSender;
import com.beldedor.analytics.DataStore;
import com.beldedor.analytics.UserInfoStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The host app's bundled default config and the device and app facts sent with the config
 * request, the reports and the A/B config request. Everything comes from Android's own APIs.
 */
public class DefaultConfigAsset {

    /**
     * The asset the host app bundles its default config in, encoded with its ad_app_key.
     */
    private static final String DEFAULT_CONFIG_ASSET = "beldedor_default_config";

    /**
     * The bundled default config exactly as stored (OnlineConfig decodes it with the app key), or
     * "" when the host app has none.
     */
    public static String load() {
        // Any failure, from a missing asset to a read error, lands in the catch, so a host app
        // without the asset gets "" and a warning instead of an exception.
        try {
            InputStream is = BeldedorAdsSdk.getContext().getAssets().open(DEFAULT_CONFIG_ASSET);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int c;
            // Copies in 1024-byte blocks until read gives -1. The bytes are decoded only once at
            // the end, so a multi-byte UTF-8 character split across two blocks is not broken.
            while ((c = is.read(buf)) != -1) {
                baos.write(buf, 0, c);
            }
            is.close();
            return baos.toString("UTF-8");
        } catch (Exception e) {
            AdLog.warnPlain("DefaultConfigAsset load: no " + DEFAULT_CONFIG_ASSET + " asset");
            return "";
        }
    }

    /**
     * The analytics channel's user id; null until the analytics store has one.
     */
    public static String getStaToken(Context context) {
        return DataStore.getString(context, "userId");
    }

    /**
     * The product id the analytics sender was started with.
     */
    public static String getPid(Context context) {
        return AnalyticsSender.getProductId();
    }

    /**
     * The advertising id the analytics channel read from Google Play services, when it has one.
     */
    public static String getGaid(Context context) {
        return UserInfoStore.getInstance().getAdvertisingId(context);
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The host app's versionCode; 0 when it cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            // Any failure in the lookup, including a package that cannot be found, falls to the
            // catch.
            return getPackageInfo(context).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            // Same lookup as getVersionCode, but it gives "" instead of 0 on failure; a null
            // versionName is passed through unchanged.
            return getPackageInfo(context).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static PackageInfo getPackageInfo(Context context) throws Exception {
        // Flags 0 asks for the basic package info, which already holds versionCode and
        // versionName.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getLanguage(Context context) {
        // Only the language part of the configuration's locale is returned, e.g. "en" for English
        // (US).
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getAndroidId(Context context) {
        // Read from secure settings on every call; ApiClient also sends it as android_id.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The phone's IMEI (READ_PHONE_STATE); "" when the system does not hand it out.
     */
    public static String getDeviceId(Context context) {
        // Throwable is caught rather than only Exception, so a missing permission, a missing
        // telephony service or an error thrown by the call all give "".
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm.getDeviceId();
            return id == null ? "" : id;
        } catch (Throwable t) {
            return "";
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getScreenWidth(Context context) {
        // Concatenating with "" turns the pixel count into a String, e.g. 1080 becomes "1080".
        return context.getResources().getDisplayMetrics().widthPixels + "";
    }

    public static String getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels + "";
    }

    /**
     * "l" in landscape, "p" otherwise.
     */
    public static String getScreenOrientation(Context context) {
        // Only landscape is tested, so every other orientation value, undefined included, gives
        // "p".
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p";
    }

    public static boolean isFacebookInstalled(Context context) {
        try {
            // The lookup throws when no package with this fixed name is found, so reaching the
            // next line means it is installed.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The mobile network operator's name; "" when there is none.
     */
    public static String getCarrier() {
        try {
            // Relies on BeldedorAdsSdk's context. If that context is missing, the failure is
            // caught and "" is returned.
            TelephonyManager tm = (TelephonyManager) BeldedorAdsSdk.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String name = tm.getNetworkOperatorName();
            return name == null ? "" : name;
        } catch (Throwable t) {
            return "";
        }
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager becomes a null NetworkInfo, so callers only have to test one
        // null.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            NetworkInfo info = getActiveNetwork(context);
            // Requires connected, not just available, so a network that is still connecting counts
            // as offline.
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * "wifi", "mobile", "other" for any other connected network, "none" without one; never null.
     */
    public static String getNetworkType(Context context) {
        try {
            NetworkInfo info = getActiveNetwork(context);
            if (info == null || !info.isConnected()) {
                return "none";
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return "mobile";
            }
            return "other";
        } catch (Exception e) {
            return "none";
        }
    }

    /**
     * The host app turns the push reminders off with a bool resource ad_push_disabled set to
     * true; without it push is on.
     */
    public static boolean isPushDisabled(Context context) {
        // The code treats an id of 0 as "not defined". The && stops before getBoolean, so an
        // undefined resource is never read and push stays on.
        int id = AdSdkUtils.getResourceId(context, "bool", "ad_push_disabled");
        return id != 0 && context.getResources().getBoolean(id);
    }
}
