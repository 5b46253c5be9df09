/*
 * Tests the SDK's own analytics channel, started by BeldedorAdsSdk.init, against the stub
 * analytics host: user registration, event upload and deletion, the clock offset, batching,
 * offline behaviour, install reports, the advertising id, Hola routing and log level. The channel
 * is a process singleton. resetChannel clears ChannelProvider.instance and AnalyticsSender.started
 * by reflection before and after every test, and stops the old thread. advance() moves
 * Robolectric's clock and then waits for a marker posted to the channel's handler, so the due work
 * has run before the assertions. Server channels are read back as JSON through kept() and
 * uploaded().
 */
package com.beldedor.analytics;

import static com.beldedor.testsupport.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.tool.DefaultConfigAsset;
import com.beldedor.ads.tool.PrefsStore;
import com.beldedor.ads.tool.TrackingReporter;
import com.beldedor.testsupport.StubServerRule;
import com.hola.sdk.HolaAnalysis;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.StubServer;

/**
 * The SDK's own analytics channel (ChannelProvider) as BeldedorAdsSdk.init starts it from the
 * config's analysis_init, against the stub analytics host. The channel's thread runs on
 * Robolectric's clock: advance() moves that clock and waits until the thread has done what fell
 * due.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = stub.server();
        // freshProcess runs before resetChannel, so the channel started later belongs to this
        // test's app and database.
        freshProcess();
        resetChannel();
    }

    @After
    public void tearDown() throws Exception {
        // Only when a channel was started. An opt_out value shows the advertising lookup has
        // finished.
        if (handler() != null) {
            // A lookup left waiting for the main looper would hold up the next test's ones.
            waitFor("the advertising lookup", () -> DataStore.getString(app(), "opt_out") != null);
        }
        resetChannel();
    }

    @Test
    public void registersTheUserRetriesARefusalAndSendsTheIdAsStaToken() throws Exception {
        // Registration is refused on the first attempt.
        server.setConfig("analytics_refuse", "register");
        startSdk(server);
        advance(200);
        assertEquals(1, kept("analytics_register").size());
        assertTrue(kept("analytics_register").get(0).optBoolean("refused"));
        // The failure is recorded under _UR, and no sta token is set.
        assertEquals("fail", DataStore.getString(app(), "_UR"));
        assertNull(DefaultConfigAsset.getStaToken(app()));

        server.setConfig("analytics_refuse", null);
        // At 59.2 s there is no second attempt, and by 60.7 s there is one, so the retry comes
        // after about a minute.
        advance(59000);
        assertEquals(1, kept("analytics_register").size());
        advance(1500);
        JSONObject accepted = kept("analytics_register").get(1);
        // The accepted request carries product and channel ids, and the server's uid u1 becomes
        // the sta token.
        assertEquals("1001", accepted.getString("product_id"));
        assertEquals("stub", accepted.getString("channel_id"));
        assertEquals("u1", DefaultConfigAsset.getStaToken(app()));
        JSONObject registered = uploaded("_UR");
        assertEquals(4, registered.getInt("type"));
        assertEquals("success", registered.getString("value"));
        assertEquals("u1", registered.getString("uid"));

        TrackingReporter.create().setEventName("_T10_TOKEN").sendEventAndRetry();
        waitForReport(server, "_T10_TOKEN");
        // Later tracking reports carry the registered id as __sta_token.
        assertTrue(report("_T10_TOKEN").contains("__sta_token=u1"));
    }

    @Test
    public void storedEventsAreDeletedOnlyOnceTheServerTakesThemAndItsDateSetsTheOffset() throws Exception {
        server.setConfig("analytics_refuse", "upload");
        startSdk(server);
        advance(200);
        TrackingReporter.create().reportException("t10 boom");
        // Six seconds bring an upload attempt, which is refused. The event stays stored and no
        // offset is saved.
        advance(6000);
        assertTrue(server.kept("analytics_uploads").contains("refused"));
        assertTrue(stored("_NEW_EXCEPTION"));
        assertNull(DataStore.getString(app(), "sql_offset_time"));

        server.setConfig("analytics_refuse", null);
        // The server reports its clock as 3600000 ms ahead of the local clock.
        server.setConfig("analytics_clock_offset", "3600000");
        advance(60000);
        JSONObject exception = uploaded("_NEW_EXCEPTION");
        assertTrue(exception.getString("value").contains("t10 boom"));
        assertEquals("u1", exception.getString("uid"));
        assertEquals("1001", exception.getString("pid"));
        assertEquals("stub", exception.getString("cid"));
        assertFalse(stored("_NEW_EXCEPTION"));
        long offset = Long.parseLong(DataStore.getString(app(), "sql_offset_time"));
        // The saved offset must be within 30 seconds of the server's value.
        assertEquals(3600000, offset, 30000);

        // Events stored from now on are dated in the server's time.
        TrackingReporter.create().setEventName("_T10_LATER").sendEvent(false);
        long local = System.currentTimeMillis();
        advance(60000);
        // The event date is local time plus the offset, within 30 seconds.
        assertEquals(local + 3600000, uploaded("_T10_LATER").getLong("date"), 30000);
    }

    @Test
    public void manyEventsGoInSeveralBatchesEachOnce() throws Exception {
        // Wi-Fi is connected, and the uploaded events are expected to carry net 1.
        network(ConnectivityManager.TYPE_WIFI, true);
        startSdk(server);
        advance(200);
        for (int i = 0; i < 300; i++) {
            TrackingReporter.create().setEventName("_T10_B" + i).sendEvent(false);
        }
        int before = server.kept("analytics_uploads").size();
        advance(6000);
        advance(60000);
        List<String> uploads = server.kept("analytics_uploads");
        // Upload entries are batch sizes: at least three new batches, each smaller than 300.
        assertTrue("several uploads: " + uploads, uploads.size() - before >= 3);
        for (String n : uploads.subList(before, uploads.size())) {
            assertTrue("batch of " + n, Integer.parseInt(n) < 300);
        }
        List<JSONObject> events = kept("analytics_events");
        for (int i = 0; i < 300; i++) {
            String key = "_T10_B" + i;
            // Every event goes up exactly once, and none remains stored afterwards.
            assertEquals(key, 1, events.stream().filter(e -> key.equals(e.optString("key")) && e.optInt("net") == 1).count());
        }
        assertEquals(0, DataStore.loadEvents(app(), Long.MAX_VALUE, 1000).stream().filter(e -> e.getKey().startsWith("_T10_B")).count());
    }

    @Test
    public void offlineNothingIsSentAndTheEventsGoWhenTheNetworkReturns() throws Exception {
        startSdk(server);
        advance(200);
        // The mobile network is disconnected: six seconds bring no upload and the event stays
        // stored.
        network(ConnectivityManager.TYPE_MOBILE, false);
        int uploads = server.kept("analytics_uploads").size();
        TrackingReporter.create().setEventName("_T10_OFFLINE").sendEvent(false);
        advance(6000);
        assertEquals(uploads, server.kept("analytics_uploads").size());
        assertTrue(stored("_T10_OFFLINE"));

        network(ConnectivityManager.TYPE_WIFI, true);
        // The broadcast is delivered on the main looper, hence the idle before the channel is
        // advanced.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        advance(200);
        // The event stored while offline carries net 0, unlike the Wi-Fi batches.
        assertEquals(0, uploaded("_T10_OFFLINE").getInt("net"));
        assertFalse(stored("_T10_OFFLINE"));
    }

    @Test
    public void installIsReportedOncePerInstallRetriedOnSchedule() throws Exception {
        server.setConfig("analytics_refuse", "referrer");
        startSdk(server);
        // Cumulative times 9.5 s, 10.3 s, 39.3 s and 40.8 s: the first report falls after 9.5 s,
        // and the refused one is retried about 30 s later.
        advance(9500);
        assertEquals(0, kept("analytics_referrer").size());
        advance(800);
        assertEquals(1, kept("analytics_referrer").size());
        advance(29000);
        assertEquals(1, kept("analytics_referrer").size());
        advance(1500);
        assertEquals(2, kept("analytics_referrer").size());
        server.setConfig("analytics_refuse", null);
        advance(30500);
        List<JSONObject> reports = kept("analytics_referrer");
        assertEquals(3, reports.size());
        assertFalse(reports.get(2).optBoolean("refused"));
        assertEquals("u1", reports.get(2).getString("user_id"));
        assertEquals("1001", reports.get(2).getString("product_id"));
        // Three more minutes bring no fourth report once one is accepted.
        advance(3 * 60000);
        assertEquals(3, kept("analytics_referrer").size());

        // The next launch of the same install does not report it again (nor registers again).
        flushWorker();
        // A new launch with the same stored data. Eleven seconds passes the first-report time, yet
        // neither report nor register repeats.
        resetChannel();
        BeldedorAdsSdk.init(app());
        waitFor("the channel restarted", () -> handler() != null);
        advance(11000);
        assertEquals(3, kept("analytics_referrer").size());
        assertEquals(server.kept("analytics_register").toString(), 1, kept("analytics_register").size());
    }

    @Test
    public void advertisingIdIsReadFromPlayServicesOnceTheyAnswer() throws Exception {
        // The advertising id service throws on every call, so the lookup fails and stores opt_out
        // "-1".
        playServices(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new RemoteException("play services down");
            }
        });
        BeldedorAdsSdk.init(app());
        // init is called directly, and the test waits until the online config is stored.
        waitFor("the online config", () -> PrefsStore.contains(app(), "online_config"));
        flushWorker();
        advance(200);
        waitFor("the failed lookup", () -> "-1".equals(DataStore.getString(app(), "opt_out")));
        assertNull(DataStore.getString(app(), "advertising_id"));

        // With a working host, the retry a minute later stores the id and opt_out "0", and reports
        // then carry __gaid.
        playServicesHost("gaid-t10");
        advance(60000);
        waitFor("the advertising id", () -> "gaid-t10".equals(DataStore.getString(app(), "advertising_id")));
        waitFor("the opt-out flag", () -> "0".equals(DataStore.getString(app(), "opt_out")));
        TrackingReporter.create().setEventName("_T10_GAID").sendEventAndRetry();
        waitForReport(server, "_T10_GAID");
        assertTrue(report("_T10_GAID").contains("__gaid=gaid-t10"));
    }

    @Test
    @Config(qualifiers = "mcc310")
    public void withHolaTheEventsGoToHolaAndTheChannelStaysOff() throws Exception {
        HolaAnalysis.LOGGED.clear();
        startSdk(server);
        TrackingReporter.create().setEventName("_T10_HOLA").sendEvent(false);
        assertTrue(HolaAnalysis.LOGGED.stream().anyMatch(e -> e.name.equals("_T10_HOLA")));
        // No channel exists, so the main looper is idled directly, because advance() needs the
        // channel's handler.
        assertNull(handler());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(server.kept("analytics_register").isEmpty());
        assertTrue(server.kept("analytics_referrer").isEmpty());
    }

    @Test
    public void withoutLogLevelNoEventIsStored() throws Exception {
        // log_level 0 still allows registration, but it stores no events.
        server.setConfig("online_config", config("log_level", "0").toString());
        startSdk(server);
        advance(200);
        assertEquals("u1", DefaultConfigAsset.getStaToken(app()));
        TrackingReporter.create().setEventName("_T10_QUIET").sendEvent(false);
        assertEquals(0, DataStore.countRecords(app()));
    }

    // ---- helpers ----

    /**
     * The channel is a process singleton: drop it (and stop its thread) so each test starts its
     * own against this test's app and database.
     */
    private static void resetChannel() throws Exception {
        Handler old = handler();
        if (old != null) {
            // quitSafely lets messages already due run, then ends the old thread. The handler is
            // read before instance is cleared.
            old.getLooper().quitSafely();
        }
        // Static fields, so the target object passed is null.
        field(ChannelProvider.class, "instance").set(null, null);
        field(AnalyticsSender.class, "started").set(null, false);
    }

    private static Handler handler() {
        try {
            Object instance = field(ChannelProvider.class, "instance").get(null);
            // Returns null when no channel exists; advance() would fail then. Reflection errors
            // become an AssertionError.
            return instance == null ? null : (Handler) field(ChannelProvider.class, "handler").get(instance);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Moves the clock by ms and waits until the channel's thread has run what fell due.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        CountDownLatch done = new CountDownLatch(1);
        // The marker is posted after the clock moves, so work that fell due runs before it does.
        handler().post(done::countDown);
        waitFor("the channel thread", () -> done.getCount() == 0);
    }

    private static void network(int type, boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets the active network's type and connected state as ConnectivityManager reports them.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static void playServices(Binder binder) {
        // Binds the advertising id service's Intent to the given binder, so the SDK's lookup talks
        // to that binder.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), binder);
    }

    /**
     * Parses each kept entry as JSON. The analytics_uploads channel holds plain counts and is read
     * through server.kept instead.
     */
    private List<JSONObject> kept(String channel) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (String s : server.kept(channel)) {
            list.add(new JSONObject(s));
        }
        return list;
    }

    private JSONObject uploaded(String key) throws Exception {
        for (JSONObject event : kept("analytics_events")) {
            if (key.equals(event.optString("key"))) {
                return event;
            }
        }
        // Throws rather than returning null, so a missing upload fails with its key named.
        throw new AssertionError(key + " not uploaded");
    }

    private static boolean stored(String key) {
        return DataStore.loadEvents(app(), Long.MAX_VALUE, 100000).stream().anyMatch(e -> key.equals(e.getKey()));
    }

    private String report(String event) {
        // Returns an empty string when no report matches, so a contains check fails instead of
        // throwing.
        return server.kept("report").stream().filter(r -> r.contains("__act=" + event)).findFirst().orElse("");
    }
}
