package com.beldedor.analytics;

import android.content.Context;

/**
 * What the analytics channel knows about the user, kept in DataStore: the user id the server
 * handed out ("userId"), the install referrer, the advertising id with its opt-out state, and the
 * last state of steps such as the registration ("_UR").
 */
public class UserInfoStore {

    private static UserInfoStore instance;

    private UserInfoStore() {

    }

    public static UserInfoStore getInstance() {
        if (instance == null) {
            synchronized (UserInfoStore.class) {
                if (instance == null) {
                    instance = new UserInfoStore();
                }
            }
        }
        return instance;
    }

    public String getReferrer(Context context) {
        return DataStore.getString(context, "referrer");
    }

    public void setUserId(Context context, String userId) {
        DataStore.put(context, "userId", userId);
    }

    public void saveState(Context context, String key, String state) {
        DataStore.put(context, key, state);
    }

    public String getAdvertisingId(Context context) {
        return DataStore.getString(context, "advertising_id");
    }

    public void setAdvertisingId(Context context, String advertisingId) {
        DataStore.put(context, "advertising_id", advertisingId);
    }

    /**
     * 1 when the user limits ad tracking, 0 when not, -1 when the lookup failed.
     */
    public void setOptOut(Context context, int optOut) {
        DataStore.put(context, "opt_out", String.valueOf(optOut));
    }
}
