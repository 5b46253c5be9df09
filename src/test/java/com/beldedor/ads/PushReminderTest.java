/*
 * Checks the push reminder flow. startWithPush serves a config with push_info and the ad entries
 * removed, and the SDK sets an RTC_WAKEUP alarm whose PendingIntent starts BeldedorPushService.
 * runService plays that alarm by writing a past last_push_start_time and calling onStartCommand;
 * tests then read the notification, the last_push_count pref and the next alarm.
 * getNextScheduledAlarm removes the alarm it returns and peekNextScheduledAlarm does not, so tests
 * drain the alarms they have checked.
 */
package com.beldedor.ads;

import static com.beldedor.testsupport.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.beldedor.ads.push.BeldedorPushService;
import com.beldedor.ads.tool.PrefsStore;
import com.beldedor.testsupport.StubServerRule;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Push reminders: the config's push_info sets the first alarm, the alarm's service shows
 * the reminder once the user has stayed away `day` days, and the host can turn it off.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReminderTest {
    /**
     * Milliseconds, as used by the alarm trigger times and PrefsStore timestamps.
     */
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void pushInfoSetsAlarmAtNextPushClockHour() throws Exception {
        // push_clock is the hour now: that hour has begun, so the first check is tomorrow
        long before = System.currentTimeMillis();
        // Worked case: at 14:25 with push_clock 14, the 14:00 slot has passed, so the alarm is
        // tomorrow at 14:00:00, which is after before and no later than before + DAY + HOUR.
        int clock = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Arguments: day 2, push_clock the current hour, times 3, limit 5.
        startWithPush(2, clock, 3, 5);

        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull("no push alarm", alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() > before);
        assertTrue(alarm.getTriggerAtMs() <= before + DAY + HOUR);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(clock, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
        assertStartsService(alarm);
        // The config set exactly one alarm, which the first read removed.
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void dayZeroSetsNoAlarm() throws Exception {
        // day 0 sets no alarm; peek is enough since nothing needs draining.
        startWithPush(0, 20, 3, 5);
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void awayForDaysShowsReminderAndRepeatsUntilTimes() throws Exception {
        // times 2 allows two reminders; limit 5 matches the 5-hour repeat window asserted below.
        startWithPush(2, 20, 2, 5);
        ComponentName main = hostLauncher();
        // Removes the first-check alarm so the next one read is the one the service sets.
        clearAlarms();

        long before = System.currentTimeMillis();
        // Away 2 days and a minute, just past day 2.
        runService(2 * DAY + 60000);
        // The reminder is posted with notification id 9999.
        Notification shown = notifications().getNotification(9999);
        assertNotNull("no reminder", shown);
        // The notification's channel must exist, or it would have nowhere to show.
        assertNotNull("a channel to show in", ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(shown.getChannelId()));
        assertEquals("Your game misses you", shadowOf(shown).getContentTitle());
        assertEquals("New levels today", shadowOf(shown).getContentText());
        // the test app has no icon of its own: the SDK's ad_push_icon
        assertEquals(resId("ad_push_icon"), shown.getSmallIcon().getResId());
        ShadowPendingIntent open = shadowOf(shown.contentIntent);
        assertTrue(open.isActivityIntent());
        // The tap opens the launcher activity registered by hostLauncher.
        assertEquals(main, open.getSavedIntent().getComponent());
        assertEquals(1, PrefsStore.getInt(app(), "last_push_count"));
        ScheduledAlarm next = alarms().getNextScheduledAlarm();
        assertNotNull("no repeat alarm", next);
        // The repeat is 5 hours after the check: no earlier than before + 5h and no later than now
        // + 5h.
        assertTrue(next.getTriggerAtMs() >= before + 5 * HOUR);
        assertTrue(next.getTriggerAtMs() <= System.currentTimeMillis() + 5 * HOUR);
        assertStartsService(next);

        // the second reminder reaches times (2): shown with the app's own icon, no further alarm
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.icon = android.R.drawable.star_on;
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        runService(2 * DAY + 60000);
        shown = notifications().getNotification(9999);
        assertNotNull("no second reminder", shown);
        assertEquals(android.R.drawable.star_on, shown.getSmallIcon().getResId());
        // The count reaches times (2), so no further alarm is set.
        assertEquals(2, PrefsStore.getInt(app(), "last_push_count"));
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void backWithinDaysShowsNothingAndChecksAgainIn24Hours() throws Exception {
        startWithPush(2, 20, 3, 5);
        hostLauncher();
        clearAlarms();

        long before = System.currentTimeMillis();
        // Away 2 days less an hour, short of day 2: nothing is shown and the count stays 0.
        runService(2 * DAY - HOUR);
        assertEquals(0, notifications().size());
        assertEquals(0, PrefsStore.getInt(app(), "last_push_count"));
        ScheduledAlarm next = alarms().getNextScheduledAlarm();
        assertNotNull("no next check", next);
        // The next check is 24 hours after the run, between before + DAY and now + DAY.
        assertTrue(next.getTriggerAtMs() >= before + DAY);
        assertTrue(next.getTriggerAtMs() <= System.currentTimeMillis() + DAY);
        assertStartsService(next);
    }

    @Test
    @Config(qualifiers = "mcc999") // src/test/res/values-mcc999: ad_push_disabled true
    public void hostDisabledPushShowsNothing() throws Exception {
        // The mcc999 qualifier switches on ad_push_disabled for this test only.
        startWithPush(2, 20, 3, 5);
        hostLauncher();
        // Three days away would be past day 2, yet nothing is shown.
        runService(3 * DAY);
        assertEquals(0, notifications().size());
    }

    /** Starts the SDK with a config whose push_info has these values. */
    private void startWithPush(int day, int clock, int times, int limit) throws Exception {
        // The title and msg here are the strings the reminder tests expect as the notification's
        // title and text.
        String push = "{\"day\":" + day + ",\"push_clock\":" + clock + ",\"times\":" + times
                + ",\"limit\":" + limit + ",\"title\":\"Your game misses you\",\"msg\":\"New levels today\"}";
        JSONObject config = config("push_info", push);
        // push only: no ad loads or downloads left running when the test ends
        for (String key : new String[] {"ads_config", "inner_ads_list", "inner_ads_resource", "analysis_init"}) {
            // Removes the entries that would start ad loads or downloads, leaving push_info as the
            // only work.
            config.remove(key);
        }
        stub.server().setConfig("online_config", config.toString());
        startSdk(stub.server());
    }

    /** The alarm's start of the service, the app last started `ago` ms back. */
    private void runService(long ago) {
        // The away time is written as a past timestamp under last_push_start_time, which the
        // service compares with now.
        PrefsStore.putLong(app(), "last_push_start_time", System.currentTimeMillis() - ago);
        Intent intent = new Intent(app(), BeldedorPushService.class);
        // Only create is run; onStartCommand is called by hand with start id 1, as one alarm
        // start.
        BeldedorPushService service = Robolectric.buildService(BeldedorPushService.class, intent).create().get();
        // each start is one check; the alarm, not the system, starts the next
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
    }

    /** The host app's launcher screen, which the reminder opens. */
    private ComponentName hostLauncher() throws Exception {
        // A launcher activity registered under the host's package for the reminder's tap to open.
        ComponentName main = new ComponentName(app().getPackageName(), "com.example.host.MainActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
        return main;
    }

    private void assertStartsService(ScheduledAlarm alarm) {
        // The alarm's PendingIntent must start BeldedorPushService.
        ShadowPendingIntent operation = shadowOf(alarm.operation);
        assertTrue(operation.isServiceIntent());
        assertEquals(BeldedorPushService.class.getName(), operation.getSavedIntent().getComponent().getClassName());
    }

    private void clearAlarms() {
        // The empty loop works because getNextScheduledAlarm removes each alarm it returns, until
        // none is left.
        while (alarms().getNextScheduledAlarm() != null) {
            // drop the first check PushHelper.start set
        }
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static int resId(String drawable) {
        // getIdentifier gives 0 when the package has no drawable of that name.
        return app().getResources().getIdentifier(drawable, "drawable", app().getPackageName());
    }
}
