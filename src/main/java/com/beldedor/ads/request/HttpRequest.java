/*
 * Static network calls of the ad SDK, each posted to the worker through AdSdkUtils.postWorker so
 * the caller returns at once. Config requests post form parameters, decode the reply with
 * AvidDecode and require status 200. They then cache the still-encoded body in PrefsStore and pass
 * the data field to the Callback; empty replies, other statuses and exceptions go to onFailed. The
 * other calls first fill TrackingReporter's static parameters on the calling thread, and
 * getOnlineConfig then reads commonParams on the worker.
 */
package com.beldedor.ads.request;

import android.content.Context;
import android.text.TextUtils;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.request.callback.Callback;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.DefaultConfigAsset;
import com.beldedor.ads.tool.PrefsStore;
import com.beldedor.ads.tool.TrackingReporter;
import com.beldedor.ads.tool.http.HttpCall;
import com.beldedor.ads.tool.http.HttpRequester;
import com.beldedor.ads.tool.http.UrlParams;
import com.sm.avid.decode.AvidDecode;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest {
    public static void postNativeAdInfoJson(final Context context, final String jsonStr) {
        // Filled before posting, so the worker finds the static parameters already set.
        TrackingReporter.fillStaticParams();
        AdSdkUtils.postWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "http://collect.sdk.example/hg";
                    // These defaults apply when context is null or reading the IDs throws. The
                    // catch keeps whatever was built; e.g. if getStaToken throws, extra already
                    // holds the package name while url stays the bare endpoint.
                    String extra = "cad=v4";
                    if(context != null) {
                        try {
                            extra = "cad=v4&app=" + context.getPackageName();
                            url = "http://collect.sdk.example/hg?uid=" + DefaultConfigAsset.getStaToken(context);
                            url += "&pid=" + DefaultConfigAsset.getPid(context);
                        } catch (Throwable t) {}
                    }

                    // The reply is ignored; only exceptions are reported.
                    HttpRequester.post(url, jsonStr, extra);
                } catch (Exception e) {
                    TrackingReporter.create().reportException("HttpRequest postNativeAdInfoJson: " + e.getMessage());
                }
            }
        });
    }

    public static void getAbtConfig(final Context context,
                                    final String gameAccountId,
                                    final boolean completeTask,
                                    final int isPaid,
                                    final String promotionChannelName,
                                    final String gender,
                                    final int age,
                                    final String[] tags,
                                    final Callback<String> callback) {
        AdSdkUtils.postWorker(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("packageName", context.getPackageName());
                params.put("platform", "android");
                params.put("staToken", DefaultConfigAsset.getStaToken(context));
                params.put("deviceNumber", DefaultConfigAsset.getDeviceId(context));
                params.put("gameAccountId", gameAccountId);
                // The boolean goes out as 1 or 0, and the numbers go out as strings.
                params.put("completeTask", completeTask ? "1" : "0");
                params.put("gameVersion", "" + DefaultConfigAsset.getVersionCode(context));
                params.put("gameVersionName", DefaultConfigAsset.getVersionName(context));
                params.put("carrier", DefaultConfigAsset.getCarrier());
                params.put("network", DefaultConfigAsset.getNetworkType(context));
                params.put("isPaid", isPaid + "");
                params.put("promotionChannelName", promotionChannelName);

                // Only attributes that are set are included: an empty gender, an age of zero or
                // less and empty tags are left out, so userInfo can be an empty object.
                JSONObject userInfo = null;
                try {
                    userInfo = new JSONObject();
                    if (!TextUtils.isEmpty(gender)) {
                        userInfo.put("gender", gender);
                    }
                    if (age > 0) {
                        userInfo.put("age", age + "");
                    }
                    if (tags != null && tags.length > 0) {
                        JSONArray array = new JSONArray();
                        for (String tag : tags) {
                            array.put(tag);
                        }
                        userInfo.put("tags", array);
                    }
                    params.put("userInfo", userInfo.toString());
                } catch (JSONException e) {
                }

                String requestUrl = "http://config.sdk.example/adConfig.php";
                // Unlike getOnlineConfig, this body is posted without encoding.
                String postParams = new UrlParams().addParams(params).toString();
                try {
                    String result = HttpRequester.post(requestUrl, postParams, null);
                    if(TextUtils.isEmpty(result)) {
                        // An empty reply counts as a failure with a null exception, so callbacks
                        // must accept null; for AbtConfigManager it triggers another retry.
                        callback.onFailed(null);

                    } else {
                        String decodeResult = AvidDecode.decodeTextForString(result, null);
                        JSONObject json = new JSONObject(decodeResult);
                        int status = json.optInt("status");
                        if (status != 200) {
                            callback.onFailed(null);

                        } else {
                            // the encoded response is cached; it is decoded again when read
                            if(TextUtils.isEmpty(gameAccountId)) {
                                AdLog.logInfoIfDebug("Abtest config a return: " + decodeResult);
                                PrefsStore.putString(BeldedorAdsSdk.getContext(), "abt_config_default", result);

                            } else {
                                AdLog.logInfoIfDebug("Abtest config b return: " + decodeResult);
                                PrefsStore.putString(BeldedorAdsSdk.getContext(), "abt_config_forcp", result);
                            }
                            // The callback gets the data field as a string, and optString gives an
                            // empty string when it is absent.
                            callback.onSuccess(json.optString("data"));
                        }
                    }
                } catch (Exception e) {
                    // Decode and parse errors reach onFailed with the exception and are also
                    // reported.
                    callback.onFailed(e);
                    TrackingReporter.create().reportException("HttpRequest getAbtConfig: " + e.getMessage());
                }
            }
        });
    }

    public static void getOnlineConfig(final Callback<String> callback) {
        TrackingReporter.fillStaticParams();
        AdSdkUtils.postWorker(new Runnable() {
            @Override
            public void run() {
                String path = "http://config.sdk.example/";
                // The package and SDK version go out both in the query string and inside the
                // encoded body.
                String query = "?__pkg=" + TrackingReporter.commonParams.get("__pkg")
                        + "&__sdk_ver=" + TrackingReporter.commonParams.get("__sdk_ver");
                String url = path + query;
                // The whole parameter set is encoded before posting, matching the decoding of the
                // reply.
                String postParams = AvidDecode.encodeTextForString(new UrlParams().addParams(TrackingReporter.commonParams).toString(), null);
                try {
                    String result = HttpRequester.post(url, postParams, null);
                    if(TextUtils.isEmpty(result)) {
                        callback.onFailed(null);

                    } else {
                        String decodeResult = AvidDecode.decodeTextForString(result, null);
                        JSONObject json = new JSONObject(decodeResult);
                        int status = json.optInt("status");
                        if (status != 200) {
                            callback.onFailed(null);

                        } else {
                            // Only replies with status 200 replace the cached online config.
                            PrefsStore.putString(BeldedorAdsSdk.getContext(), "online_config", result);
                            callback.onSuccess(json.optString("data"));
                        }
                    }
                } catch (Exception e) {
                    callback.onFailed(e);
                    TrackingReporter.create().reportException("HttpRequest getOnlineConfig: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The click URL is fetched with a GET and its response is ignored; errors are only logged and
     * reported.
     */
    public static void sendAdClickEvent(final String url) {
        TrackingReporter.fillStaticParams();
        AdSdkUtils.postWorker(new Runnable() {
            @Override
            public void run() {
                try {
                    AdLog.logInfoIfDebug("click_callback: " + url);
                    HttpCall.builder().url(url).get().execute();
                } catch (Exception e) {
                    AdLog.warnPlain("HttpRequest sendAdClickEvent has error");
                    TrackingReporter.create().reportException("HttpRequest sendAdClickEvent: " + e.getMessage());
                }
            }
        });
    }
}
