/*
 * Fetches and reads the A/B test configuration cached in PrefsStore. initAbtConfigJson stores the
 * player attributes in static fields and starts a request chain through scheduleRetry. That chain
 * calls HttpRequest.getAbtConfig and, on failure, schedules itself again with a doubling delay, up
 * to eight attempts. getAbtConfigJson reads the cache synchronously, preferring the per-account
 * copy over the default one, and returns the entry for one placement. The attribute fields are
 * static and shared by every instance, while the retry state belongs to each instance.
 */
package com.beldedor.ads.request;

import android.content.Context;
import android.text.TextUtils;

import com.beldedor.analytics.ConsentChecker;
import com.beldedor.ads.request.callback.Callback;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.PrefsStore;
import com.beldedor.ads.tool.TrackingReporter;
import com.sm.avid.decode.AvidDecode;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AbtConfigManager {
    /**
     * Attributes from the last initAbtConfigJson with a non-empty account ID; getAbtConfigJson
     * uses them to restart a fetch.
     */
    private static String[] tags;
    private static String gender;
    private static String promotionChannelName;
    private static String gameAccountId;
    private static boolean completeTask;
    private static int age;
    private static int isPaid;
    /**
     * retryCount counts attempts since the last initAbtConfigJson, and retryDelaySeconds is the
     * wait before the next one.
     */
    private Runnable retryTask;
    private int retryCount;
    private final int maxRetries = 8;
    private int retryDelaySeconds = 1;

    private synchronized void scheduleRetry(final Context context,
                               final String gameAccountId,
                               final boolean completeTask,
                               final int isPaid,
                               final String promotionChannelName,
                               final String gender,
                               final int age,
                               final String[] tags) {
        // Numbering starts at 1 because initAbtConfigJson zeroes the count; attempts past
        // maxRetries are dropped without a log.
        retryCount++;
        if (retryCount <= maxRetries) {
            retryTask = new Runnable() {
                @Override
                public void run() {
                    // An empty account ID makes HttpRequest store the reply as the default config.
                    // That request is skipped once a per-account copy is cached, since readers
                    // prefer that copy.
                    if(TextUtils.isEmpty(gameAccountId) && !TextUtils.isEmpty(PrefsStore.getString(context, "abt_config_forcp"))) {
                        AdLog.logInfoIfDebug("gameAccountId为空，已经存在cp本地缓存配置，不请求");

                    } else {
                        HttpRequest.getAbtConfig(context, gameAccountId, completeTask, isPaid,
                                promotionChannelName, gender, age, tags, new Callback<String>() {

                                    // Nothing to do here because HttpRequest has already cached
                                    // the reply.
                                    @Override
                                    public void onSuccess(String result) {

                                    }

                                    @Override
                                    public void onFailed(Exception e) {
                                        scheduleRetry(context, gameAccountId, completeTask, isPaid,
                                                promotionChannelName, gender, age, tags);
                                    }
                                });
                        synchronized (AbtConfigManager.this) {
                            // The delay doubles each time a request is sent. Trace: attempt 1 runs
                            // at once and sets 2, so attempt 2 waits 2 s and sets 4, and attempt 3
                            // waits 4 s.
                            retryDelaySeconds *= 2;
                        }
                    }
                }
            };
            // The first attempt after a reset runs with no delay.
            long delay = (retryCount == 1) ? 0 : retryDelaySeconds * 1000;
            AdSdkUtils.postWorkerDelayed(retryTask, delay);
        }
    }

    public JSONObject getAbtConfigJson(Context context, String placementId) {
        JSONObject jsonObject = null;
        // Reads need an earlier initAbtConfigJson with a non-empty account ID; otherwise an error
        // is logged and null is returned.
        if(TextUtils.isEmpty(gameAccountId)) {
            AdLog.logError("请先使用gameAccountId调用initAbtConfigJson方法进行初始化");

        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("__placement_id", placementId);

            String configData;

            String whichConfig;
            String whichTimeKey;

            configData = PrefsStore.getString(context, "abt_config_forcp");

            // With no per-account cache, a fetch is restarted with the stored attributes when
            // consent is granted, and this call reads the default cache. The fetch is
            // asynchronous, so its result helps only later calls, and it also resets the retry
            // budget.
            if(TextUtils.isEmpty(configData)) {
                if (!TextUtils.isEmpty(gameAccountId) && ConsentChecker.isConsentGranted(context)) {
                    initAbtConfigJson(context, gameAccountId, completeTask, isPaid, promotionChannelName, gender, age, tags);
                }
                configData = PrefsStore.getString(context, "abt_config_default");
                whichConfig = "a";
                whichTimeKey = "abt_e_time_a";

            } else {
                whichConfig = "b";
                whichTimeKey = "abt_e_time_b";
            }

            if(!TextUtils.isEmpty(configData)) {
                try {
                    String decodeJson = AvidDecode.decodeTextForString(configData, null);
                    JSONObject oriJson = new JSONObject(decodeJson);
                    // Placements may be wrapped in a data object or sit at the top level; a
                    // missing placement leaves the result null.
                    if(oriJson.has("data")) {
                        oriJson = oriJson.optJSONObject("data");
                    }

                    if (oriJson.has(placementId)) {
                        jsonObject = oriJson.optJSONObject(placementId);
                    }

                } catch (JSONException e) {
                    // Malformed JSON is treated like a missing placement.
                    jsonObject = null;
                }

            } else {
                whichConfig = "";
                whichTimeKey = "abt_e_time_n";
            }

            // Tags the source in the miss event: a for default, b for per-account, and empty when
            // neither cache has data.
            params.put("__abt_config", whichConfig);
            // A miss is reported only when PrefsStore.isOlderThanOneDay passes for that source's
            // time key, which is refreshed right after, so repeated lookups send few events.
            if(jsonObject == null && PrefsStore.isOlderThanOneDay(context, whichTimeKey)) {
                PrefsStore.putLong(context, whichTimeKey, System.currentTimeMillis());
                TrackingReporter.create().setEventName("_NEW_ABT_E").addParams(params).sendEvent(false);
            }
        }

        return jsonObject;
    }

    public synchronized void initAbtConfigJson(Context context,
                                  String gameAccountId,
                                  boolean completeTask,
                                  int isPaid,
                                  String promotionChannelName,
                                  String gender,
                                  int age,
                                  String[] tags) {
        // Every call restarts the retry budget and delay, even while an earlier chain is still
        // pending.
        retryCount = 0;
        retryDelaySeconds = 1;
        // An empty account ID still sends a request for the default config, but it keeps the
        // stored attributes.
        if(!TextUtils.isEmpty(gameAccountId)) {
            AbtConfigManager.gameAccountId = gameAccountId;
            AbtConfigManager.completeTask = completeTask;
            AbtConfigManager.isPaid = isPaid;
            AbtConfigManager.promotionChannelName = promotionChannelName;
            AbtConfigManager.gender = gender;
            AbtConfigManager.age = age;
            AbtConfigManager.tags = tags;
        }
        scheduleRetry(context, gameAccountId, completeTask, isPaid, promotionChannelName, gender, age, tags);
    }
}
