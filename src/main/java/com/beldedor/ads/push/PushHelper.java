/*
 * Schedules and shows the re-engagement notification that the push service drives. start records
 * the start time, zeroes the push count and sets one wake-up alarm at the configured hour. Each
 * alarm starts the service, which calls showNotification and scheduleAfterHours to keep the cycle
 * going. Alarms set by scheduleAfterHours use the same intent and request code 0, so each new one
 * replaces the alarm still pending.
 */
package com.beldedor.ads.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.manager.config.PushSettings;
import com.beldedor.ads.tool.AdLog;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.DefaultConfigAsset;
import com.beldedor.ads.tool.PrefsStore;
import com.beldedor.ads.tool.TrackingReporter;

import java.util.Calendar;

public class PushHelper {
    public static void start(Context context) {
        AdLog.logInfoIfDebug("BeldedorPush start is called");
        // A day setting of zero or less disables the feature: nothing is stored and no alarm is
        // set.
        if(PushSettings.getDay() > 0) {
            PrefsStore.putLong(context, "last_push_start_time", System.currentTimeMillis());
            // Resetting the count lets a new start allow the full number of notifications again.
            PrefsStore.putInt(BeldedorAdsSdk.getContext(), "last_push_count", 0);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            // first check at the configured hour, tomorrow if that hour has already passed today
            if(calendar.get(Calendar.HOUR_OF_DAY) >= PushSettings.getClock()) {
                // Adding a day before setting the hour lets Calendar handle month and year
                // rollover; e.g. at 21:30 with clock 20 the alarm lands at 20:00:00 the next day.
                calendar.setTimeInMillis(System.currentTimeMillis() + 86400000L);
                calendar.set(Calendar.HOUR_OF_DAY, PushSettings.getClock());
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            } else {
                // e.g. at 09:15 with clock 20 this gives 20:00:00 today.
                calendar.set(Calendar.HOUR_OF_DAY, PushSettings.getClock());
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
            }
            long triggerAtMillis = calendar.getTimeInMillis();
            Intent intent = new Intent(context, BeldedorPushService.class);
            intent.setPackage(context.getPackageName());
            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT drops any matching PendingIntent before creating this one. A
            // mutability flag must be given when targeting Android 12 or later.
            PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // RTC_WAKEUP uses wall-clock time and wakes the device; set() is inexact from API 19,
            // so the system may defer delivery.
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    public static void scheduleAfterHours(Context context, int afterHours) {
        Intent intent = new Intent(context, BeldedorPushService.class);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The hours are multiplied by a long; e.g. 24 hours puts the alarm 86,400,000 ms after
        // now.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + afterHours * 3600000L, pendingIntent);
    }

    public static void showNotification(Context context) {
        // When the asset config disables push, nothing is shown, but the service still counts the
        // push and reschedules.
        if(!DefaultConfigAsset.isPushDisabled(context)) {
            try {
                int icon = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
                // An icon of 0 means the app declares none, so a drawable is looked up by name
                // instead.
                if (icon == 0) {
                    icon = AdSdkUtils.getResourceId(context, "drawable", "ad_push_icon");
                }

                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                // Tapping opens the app's launcher activity, and setAutoCancel removes the
                // notification.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Notification.Builder notificationBuilder = new Notification.Builder(context);
                notificationBuilder.setSmallIcon(icon);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));
                notificationBuilder.setTicker(PushSettings.getTitle());
                notificationBuilder.setContentTitle(PushSettings.getTitle());
                notificationBuilder.setContentText(PushSettings.getMessage());
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setSound(sound);
                notificationBuilder.setContentIntent(contentIntent);

                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                // From Android 8 a notification is shown only in a channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creating a channel with an existing ID is allowed and only updates its name,
                    // so this can run on every push.
                    notificationManager.createNotificationChannel(new NotificationChannel("beldedor_push",
                            context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
                    notificationBuilder.setChannelId("beldedor_push");
                }
                // The fixed ID 9999 makes each new push replace the one still shown instead of
                // stacking.
                notificationManager.notify(9999, notificationBuilder.build());
            } catch (Exception e) {
                // Any failure, such as the package info lookup, is logged and reported here and
                // not thrown to the service.
                AdLog.errorPlain(e.getMessage());
                TrackingReporter.create().reportException("BeldedorPush push: " + e.getMessage());
            }
        }
    }
}
