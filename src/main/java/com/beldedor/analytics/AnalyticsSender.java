/*
 * Static front of the analytics channel. init records the product and channel ids and starts
 * ChannelProvider once; sendEvent turns one named event into a row. Both go to ChannelProvider as
 * ContentValues inserts on the event URI: start commands are rows holding only a "call" key,
 * events carry their columns. The ids live in static fields shared by all callers, so getProductId
 * and sendEvent are only useful after init.
 */
package com.beldedor.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.beldedor.ads.BeldedorBaseSdk;
import com.beldedor.analytics.codec.Encoder;

import java.util.Map;

import org.json.JSONObject;

/**
 * The entry of the SDK's own analytics channel: starts ChannelProvider and stores events for it
 * to upload.
 */
public class AnalyticsSender {

    /**
     * eventType of the events sendEvent stores (the channel's own register and referrer events
     * are 4).
     */
    private static final int EVENT_TYPE_CUSTOM = 1;

    /**
     * Send period of stored events: 0 makes them due at once, so the next send pass (every 60 s)
     * uploads them.
     */
    private static final long SEND_PERIOD = 0L;

    private static String productId;
    private static String channelId;
    private static boolean enabled = false;
    private static boolean started = false;

    /**
     * Keeps the ids and, the first time, starts ChannelProvider and sends it its start commands:
     * check the user id, start the send loop, send the install report. Later calls (a config
     * reload) only update the ids. When ChannelProvider does not start (the host integrates the
     * statistics SDK on its own) no command is sent and the next call tries again.
     */
    public static void init(Context context, String productId, String channelId) {
        AnalyticsSender.productId = productId;
        AnalyticsSender.channelId = channelId;
        // Debug mode follows whether the host build is debuggable, and is set again on every init.
        DebugConfig.enabled = BeldedorBaseSdk.isDebuggable();

        // The lock keeps two concurrent inits from both starting ChannelProvider.
        synchronized (AnalyticsSender.class) {
            if (started) {
                return;
            }
            started = ChannelProvider.getInstance().initialize();
        }
        // Commands go out after the lock is released, and only from the call that started the
        // provider, so they are sent once.
        if (started) {
            command(context, "call_user_id");
            command(context, "call_handler_time");
            command(context, "call_appsflyer");
        }
    }

    /**
     * The product id of the last init, or null before it.
     */
    public static String getProductId() {
        return productId;
    }

    static String getChannelId() {
        return channelId;
    }

    /**
     * While off (the default; a config's log_level turns it on), sendEvent stores nothing.
     */
    public static void setEnabled(boolean enabled) {
        AnalyticsSender.enabled = enabled;
    }

    /**
     * Stores one event in EventTable: key the event name, value the parameters as JSON, encoded.
     * Nothing is stored while disabled or before ChannelProvider has started.
     */
    public static void sendEvent(Context context, String name, Map<String, String> params) {
        // A null or empty name is dropped, just as every event is while disabled.
        if (!enabled || TextUtils.isEmpty(name)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("eventType", EVENT_TYPE_CUSTOM);
        // Adds the stored server offset so event times follow the server clock, e.g. local time
        // 1000 with offset 50 stores 1050.
        values.put("date", System.currentTimeMillis() + ConsentChecker.timeOffset(context));
        values.put("eventNet", ConsentChecker.currentNetworkType(context));
        values.put("key", name);
        // A null params map is stored as "{}". The JSON text is passed through Encoder before it
        // is stored.
        values.put("value", Encoder.encode(params == null ? "{}" : new JSONObject(params).toString()));
        values.put("time", SEND_PERIOD);
        ChannelProvider.getInstance().insert(DataStore.eventUri(context), values);
    }

    /**
     * A command row carries only the call name and goes to the same event URI as events.
     */
    private static void command(Context context, String method) {
        ContentValues values = new ContentValues();
        values.put("call", method);
        ChannelProvider.getInstance().insert(DataStore.eventUri(context), values);
    }
}
