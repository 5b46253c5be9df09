/*
 * Runs one inactivity check each time an alarm starts the service. If more than the configured
 * number of days has passed since the start time that PushHelper.start stored, it shows a
 * notification, counts it, and re-arms the alarm for the repush interval while the count stays
 * under the configured limit; otherwise it re-arms a check in 24 hours. The start time and count
 * are kept in PrefsStore under keys that PushHelper.start writes and resets.
 */
package com.beldedor.ads.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.beldedor.ads.manager.config.PushSettings;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.PrefsStore;
import com.beldedor.ads.tool.TrackingReporter;

// 发推送消息服务
public class BeldedorPushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound, so null is returned.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            long lastTime = PrefsStore.getLong(this.getApplicationContext(), "last_push_start_time");
            int lastCount = PrefsStore.getInt(this.getApplicationContext(), "last_push_count");
            // The long literal keeps the product in long arithmetic; e.g. a day setting of 3 gives
            // 259,200,000 ms.
            if(System.currentTimeMillis() - lastTime > PushSettings.getDay() * 86400000L) {
                AdLog.logInfoIfDebug("距离记录的上次登录时间超过" + PushSettings.getDay() + "天，发推送消息");
                PushHelper.showNotification(this.getApplicationContext());
                ++lastCount;
                PrefsStore.putInt(this.getApplicationContext(), "last_push_count", lastCount);
                // Once the count reaches getTimes() no alarm is set here, so the checks stop until
                // start runs again; e.g. with times 3 the third notification sets no further
                // alarm.
                if(lastCount < PushSettings.getTimes()) {
                    AdLog.logInfoIfDebug(lastCount + "次发送，" + PushSettings.getRepushHours() + "小时后，再次发推送");
                    PushHelper.scheduleAfterHours(this.getApplicationContext(), PushSettings.getRepushHours());
                }
            } else {
                AdLog.logInfoIfDebug("距离记录的上次登录时间不到" + PushSettings.getDay() + "天，24小时后再次检查");
                // The stored start time is left unchanged, so the next check still compares
                // against the same starting point.
                PushHelper.scheduleAfterHours(this.getApplicationContext(), 24);
            }
        } catch (Exception e) {
            AdLog.errorPlain(e.getMessage());
            TrackingReporter.create().reportException("BeldedorPushService onStartCommand: " + e.getMessage());
        }
        // One check per start: the alarm set above starts the next one.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
