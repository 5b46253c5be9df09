/*
 * Sends analytics events and can also report them to a remote endpoint with retries. A static
 * commonParams map holds device and app fields set by fillStaticParams and putStaticParam, plus
 * values that fillDynamicParams refreshes. Each reporter built by create copies that map into its
 * own extraParams, and callers add params to it before calling sendEvent. sendEvent logs the event
 * through HolaAnalysis or AnalyticsSender. With retry set, reportWithRetry posts an encoded POST
 * on the worker thread and reschedules through scheduleRetry when consent is missing or the reply
 * is not a status 200 JSON object.
 */
package com.beldedor.ads.tool;

import android.content.Context;
import android.text.TextUtils;

import com.beldedor.analytics.AnalyticsSender;
import com.beldedor.analytics.ConsentChecker;
import com.beldedor.ads.BeldedorBaseSdk;
import com.beldedor.ads.tool.http.HttpRequester;
import com.beldedor.ads.tool.http.UrlParams;
import com.hola.sdk.HolaAnalysis;
import com.sm.avid.decode.AvidDecode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingReporter {

    /**
     * Shared by all reporters and used as the lock around dynamic refreshes; only the constructor
     * and send take that lock.
     */
    public static final HashMap<String, String> commonParams = new HashMap<>();
    private HashMap<String, String> extraParams = new HashMap<>();
    private String eventName;
    private int retryCount;

    private TrackingReporter() {
        // Under the map's lock, since a report on the worker refreshes it too.
        synchronized (commonParams) {
            fillDynamicParams();
            extraParams.putAll(commonParams);
        }
    }

    /**
     * Reads every value from BeldedorBaseSdk.getContext().
     */
    public static void fillStaticParams() {
        Context context = BeldedorBaseSdk.getContext();
        commonParams.put("__pkg", DefaultConfigAsset.getPackageName(context));
        commonParams.put("__ver_code", DefaultConfigAsset.getVersionCode(context) + "");
        commonParams.put("__os", "android");
        commonParams.put("__language", DefaultConfigAsset.getLanguage(context));
        commonParams.put("__android_id", DefaultConfigAsset.getAndroidId(context));
        commonParams.put("__device_id", DefaultConfigAsset.getDeviceId(context));
        commonParams.put("__ver_name", DefaultConfigAsset.getVersionName(context));
        commonParams.put("__model", DefaultConfigAsset.getModel());
        commonParams.put("__brand", DefaultConfigAsset.getBrand());
        commonParams.put("__system_version", DefaultConfigAsset.getSystemVersion());
        commonParams.put("__w", DefaultConfigAsset.getScreenWidth(context));
        commonParams.put("__h", DefaultConfigAsset.getScreenHeight(context));
        commonParams.put("__install_fb", DefaultConfigAsset.isFacebookInstalled(context) ? "1" : "0");
    }

    public static void putStaticParam(String key, String value) {
        commonParams.put(key, value);
    }

    public static TrackingReporter create() {
        return new TrackingReporter();
    }

    private String send(HashMap<String, String> params) {
        synchronized (commonParams) {
            // This refresh updates only commonParams. The body sent below is the caller's map,
            // which for reportWithRetry is the extraParams copied at construction.
            TrackingReporter.fillDynamicParams();
        }
        String response = "";
        try {
            String data = AvidDecode.encodeTextForString(new UrlParams().addParams(params).toString(), null);
            // Only __pkg and __sdk_ver from commonParams go into the URL. Any exception in
            // encoding or posting leaves the empty response, which reportWithRetry treats as a
            // failure to retry.
            response = HttpRequester.post("https://report.example/?__pkg=" + TrackingReporter.commonParams.get("__pkg") + "&__sdk_ver=" + TrackingReporter.commonParams.get("__sdk_ver"), data, null);
        } catch (Exception ignored) {
        }
        return response;
    }

    private void reportError(String message) {
        AdLog.warnPlain("TrackingHelper error: " + message);
        final Context context = BeldedorBaseSdk.getContext();
        try {
            if (context != null) {
                if (ConsentChecker.isHolaEnabled()) {
                    HolaAnalysis.log(context, eventName, extraParams);
                } else {
                    AnalyticsSender.sendEvent(context, eventName, extraParams);
                }
            }
        } catch (Throwable throwable) {

        }
    }

    private static void fillDynamicParams() {
        // An exception stops the remaining puts, leaving earlier keys updated and later ones with
        // their previous values.
        try {
            final Context context = BeldedorBaseSdk.getContext();
            commonParams.put("__sta_token", DefaultConfigAsset.getStaToken(context));
            commonParams.put("__gaid", DefaultConfigAsset.getGaid(context));
            commonParams.put("__orientation", DefaultConfigAsset.getScreenOrientation(context));
        } catch (Exception e) {
            AdLog.warnPlain("HttpHelper fillConfigMap has error");
        }
    }

    private void reportWithRetry(final String event) {
        AdSdkUtils.postWorker(new Runnable() {
            @Override
            public void run() {
                if (ConsentChecker.canReport(BeldedorBaseSdk.getContext())) {
                    // Events whose name contains _LOAD or _EXCEPTION are neither sent nor retried;
                    // they stop here.
                    if (!event.contains("_LOAD") && !event.contains("_EXCEPTION")) {
                        extraParams.put("__act", event);
                        String rep = send(extraParams);
                        if (TextUtils.isEmpty(rep)) {
                            scheduleRetry(event);
                        } else {
                            try {
                                JSONObject replyJson = new JSONObject(rep);
                                // Only a JSON reply whose status field equals 200 counts as
                                // delivered. For example, {"status":500}, a reply without status,
                                // or non-JSON text all schedule a retry.
                                if (!replyJson.has("status") || replyJson.optInt("status") != 200) {
                                    scheduleRetry(event);
                                }
                            } catch (JSONException e) {
                                scheduleRetry(event);
                            }
                        }
                    }
                } else {
                    // Missing consent is treated like a failed send, so the check runs again on
                    // each retry.
                    scheduleRetry(event);
                }
            }
        });
    }

    // Up to three retries, each one waiting 3 seconds longer than the previous.
    private void scheduleRetry(final String event) {
        // The counter lives on the instance, so every event sent through one reporter draws on the
        // same budget. The first three failures wait 3000, 6000 and 9000 ms, and from the fourth
        // on nothing is scheduled.
        retryCount++;
        if (retryCount <= 3) {
            AdSdkUtils.postWorkerDelayed(new Runnable() {
                @Override
                public void run() {
                    reportWithRetry(event);
                }
            }, retryCount * 3000);
        }
    }

    public TrackingReporter setEventName(String eventName) {
        this.eventName = eventName;
        return this;
    }

    public TrackingReporter addParams(Map<String, String> params) {
        if (params != null) {
            extraParams.putAll(params);
        }
        return this;
    }

    public void sendEvent(boolean retry) {
        // With an empty event name or a null context nothing happens. Otherwise the analytics log
        // runs first, and the server report is queued only when retry is true and that log did not
        // throw. Any Throwable is swallowed.
        if (!TextUtils.isEmpty(eventName)) {
            final Context context = BeldedorBaseSdk.getContext();
            if (context != null) {
                try {
                    if (ConsentChecker.isHolaEnabled()) {
                        HolaAnalysis.log(context, eventName, extraParams);
                    } else {
                        AnalyticsSender.sendEvent(context, eventName, extraParams);
                    }
                    if (retry) {
                        reportWithRetry(eventName);
                    }
                } catch (Throwable throwable) {

                }
            }
        }
    }

    /**
     * Marks the reporter as an exception event and sends it only through the analytics path in
     * reportError, not to the server endpoint.
     */
    public void reportException(String exceptionMsg) {
        eventName = "_NEW_EXCEPTION";
        extraParams.put("__error_msg", exceptionMsg);
        reportError(exceptionMsg);
    }

    public void sendEventAndRetry() {
        sendEvent(true);
    }

}
