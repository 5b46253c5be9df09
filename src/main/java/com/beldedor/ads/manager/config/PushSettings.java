/*
 * Stores push-notification settings (day, clock, times, re-push hours, title and message) in
 * PrefsStore under fixed keys, using the SDK context. There is no in-memory copy, so each getter
 * reads the store, and values survive restarts and are shared by all callers.
 */
package com.beldedor.ads.manager.config;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.tool.PrefsStore;

/**
 * Push notification settings storage.
 */
public class PushSettings {
    /**
     * The value for an absent key is whatever PrefsStore.getInt returns for a missing entry.
     */
    public static int getDay() {
        return PrefsStore.getInt(BeldedorAdsSdk.getContext(), "PushSettings_sDay");
    }

    public static void setDay(int day) {
        PrefsStore.putInt(BeldedorAdsSdk.getContext(), "PushSettings_sDay", day);
    }

    public static void setTitle(String title) {
        PrefsStore.putString(BeldedorAdsSdk.getContext(), "PushSettings_sTitle", title);
    }

    public static int getClock() {
        return PrefsStore.getInt(BeldedorAdsSdk.getContext(), "PushSettings_sPushClock");
    }

    public static void setClock(int clock) {
        PrefsStore.putInt(BeldedorAdsSdk.getContext(), "PushSettings_sPushClock", clock);
    }

    public static void setMessage(String message) {
        PrefsStore.putString(BeldedorAdsSdk.getContext(), "PushSettings_sMessage", message);
    }

    public static int getTimes() {
        return PrefsStore.getInt(BeldedorAdsSdk.getContext(), "PushSettings_sTimes");
    }

    public static void setTimes(int times) {
        PrefsStore.putInt(BeldedorAdsSdk.getContext(), "PushSettings_sTimes", times);
    }

    /**
     * Kept under the key "PushSettings_sLimit", so any other code that reads that key sees the
     * same number.
     */
    public static int getRepushHours() {
        return PrefsStore.getInt(BeldedorAdsSdk.getContext(), "PushSettings_sLimit");
    }

    public static void setRepushHours(int repushHours) {
        PrefsStore.putInt(BeldedorAdsSdk.getContext(), "PushSettings_sLimit", repushHours);
    }

    public static String getTitle() {
        return PrefsStore.getString(BeldedorAdsSdk.getContext(), "PushSettings_sTitle");
    }

    public static String getMessage() {
        return PrefsStore.getString(BeldedorAdsSdk.getContext(), "PushSettings_sMessage");
    }
}
