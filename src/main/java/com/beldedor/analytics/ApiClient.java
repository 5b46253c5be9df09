/*
 * Builds the three analytics requests and posts them through HttpRequester. Their values come from
 * AnalyticsSender's ids, the stored userId and UserInfoStore's device values. register and
 * referrer share the JSON built by device, and referrer adds the user id and referrer to it.
 * upload puts the ids in the query instead and sends the already encoded events as the body.
 */
package com.beldedor.analytics;

import android.content.Context;

import com.beldedor.ads.tool.DefaultConfigAsset;
import com.beldedor.ads.tool.http.HttpRequester;
import com.beldedor.ads.tool.http.UrlParams;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Requests to the SDK's analytics server. Each returns the response body, "" when the request
 * failed.
 * <ul>
 * <li>POST /register, a JSON body (product_id, channel_id, package, android_id, advertising_id):
 * answers {"success":true,"userId":..,"statusCode":200 for a new user} or {"success":false}.</li>
 * <li>POST /upload?pid=..&amp;cid=..&amp;uid=.., the body the encoded events
 * (ConsentChecker.encodeEvent, joined): answers {"content":"ok","date":server time in ms}.</li>
 * <li>POST /referrer, a JSON body (product_id, channel_id, user_id, package, android_id,
 * advertising_id, referrer): answers "ok".</li>
 * </ul>
 */
public class ApiClient {

    private static final String HOST = "http://analytics.sdk.example/";

    public static String registerUser(Context context) {
        try {
            JSONObject body = device(context);
            // HttpRequester already turns failures into "", so this catch covers errors while
            // building the JSON.
            return HttpRequester.post(HOST + "register", body.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String uploadEvents(Context context, String encoded) {
        HashMap<String, String> params = new HashMap<String, String>();
        // Ids that are still null, before init or before register stored a userId, are handed to
        // UrlParams as they are.
        params.put("pid", AnalyticsSender.getProductId());
        params.put("cid", AnalyticsSender.getChannelId());
        params.put("uid", DataStore.getString(context, "userId"));
        return HttpRequester.post(new UrlParams().addParams(params).buildUrl(HOST + "upload"), encoded, null);
    }

    public static String reportReferrer(Context context) {
        try {
            JSONObject body = device(context);
            // userId is null until registration stored it. JSONObject.put with a null value
            // removes the key, so the body then has no user_id.
            body.put("user_id", DataStore.getString(context, "userId"));
            body.put("referrer", UserInfoStore.getInstance().getReferrer(context));
            return HttpRequester.post(HOST + "referrer", body.toString(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The ids that name this app and device to the server.
     */
    private static JSONObject device(Context context) throws Exception {
        JSONObject json = new JSONObject();
        json.put("product_id", AnalyticsSender.getProductId());
        json.put("channel_id", AnalyticsSender.getChannelId());
        json.put("package", context.getPackageName());
        json.put("android_id", DefaultConfigAsset.getAndroidId(context));
        json.put("advertising_id", UserInfoStore.getInstance().getAdvertisingId(context));
        return json;
    }
}
