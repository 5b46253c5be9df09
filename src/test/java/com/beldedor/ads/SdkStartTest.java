/*
 * Exercises how the SDK starts against the stub server: fetching, caching and parsing the online
 * config, falling back to a cached copy or the bundled default, and retrying the fetch. It also
 * covers tracking reports with their common parameters and retries, the A/B config, and the
 * collect endpoint. Each test calls freshProcess so the SDK behaves as if on a new app launch.
 * Retry timing is checked exactly by moving Robolectric's clock with advance() and draining the
 * "ad_sdk" worker with flushWorker().
 */
package com.beldedor.ads;

import static com.beldedor.testsupport.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldedor.ads.manager.adtypes.InterstitialConfig;
import com.beldedor.ads.manager.adtypes.OnlineConfig;
import com.beldedor.ads.manager.strategy.RequestStrategy;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;
import com.beldedor.ads.request.AbtConfigManager;
import com.beldedor.ads.request.HttpRequest;
import com.beldedor.ads.request.callback.Callback;
import com.beldedor.ads.tool.PrefsStore;
import com.beldedor.ads.tool.TrackingReporter;
import com.beldedor.analytics.DataStore;
import com.beldedor.testsupport.StubServerRule;
import com.sm.avid.decode.AvidDecode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.server.StubServer;

/**
 * The SDK's start (online config fetched, cached, bundled default, retries), tracking,
 * the A/B config and the collect endpoint, as the host app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    private StubServer server;

    /**
     * Each test is a new start of the host app (the config holder keeps its retry count).
     */
    @Before
    public void setUp() {
        server = stub.server();
        // The server is fetched before freshProcess. freshProcess clears the SDK's process-wide
        // state, including the config holder's retry count.
        freshProcess();
    }

    @Test
    public void initFetchesCachesParsesAndPreloadsConfig() throws Exception {
        // Keeps the served JSON so the cached copy can be compared with it below.
        JSONObject served = serveInnerAds(server, config());
        startSdk(server);

        // A normal start makes exactly one config request, tagged with the package name and the
        // SDK version.
        List<String> requests = server.kept("config_requests");
        assertEquals(1, requests.size());
        assertTrue(requests.get(0), requests.get(0).contains("__pkg=" + app().getPackageName()));
        assertTrue(requests.get(0), requests.get(0).contains("__sdk_ver=1020"));
        // cached as the server answered it
        JSONObject cached = new JSONObject(AvidDecode.decodeTextForString(
                PrefsStore.getString(app(), "online_config"), null));
        // Both sides are reparsed and serialized, so the comparison does not depend on how the
        // cached text was formatted.
        assertEquals(served.toString(), new JSONObject(cached.getString("data")).toString());
        // parsed under the real placement names
        OnlineConfig online = OnlineConfig.getInstance();
        assertFalse(OnlineConfig.localDefault);
        // Placements are stored under the format-prefixed name: level_end becomes
        // INTERSTITIAL_level_end.
        InterstitialConfig interstitial = online.getInterstitialConfig("INTERSTITIAL_level_end");
        assertNotNull(interstitial);
        assertEquals(5, interstitial.getAffiliates().size());
        assertNotNull(online.getBannerConfig("BANNER_main_banner"));
        assertNotNull(online.getBannerConfig("RECTANGLE_pause_rect"));
        // preloaded: the stand-in networks' ads are ready before the host asks
        waitFor("a preloaded interstitial", () -> ready("INTERSTITIAL_level_end") > 0);
        waitForReport(server, "_NEW_CFG_DLD");
        waitForReport(server, "_NEW_CFG_DLDOK");
    }

    @Test
    public void laterStartWithServerDownUsesCachedConfig() throws Exception {
        // The cached config holds a single interstitial placement, cached_place, with one admob
        // affiliate.
        server.setConfig("online_config", config("ads_config", "{\"interstitial\":{\"cached_place\":{\"ad_type\":"
                + "\"interstitial\",\"affs\":[{\"aff_name\":\"admob\",\"aff_key\":\"ca-app-pub-1/1\",\"aff_ttl\":60}]}}}").toString());
        startSdk(server);
        String cached = PrefsStore.getString(app(), "online_config");

        // The server now fails config requests. Preferences written by the first start remain, so
        // the second start finds the cached copy.
        server.setConfig("online_config", null);
        freshProcess();
        playServicesHost("test-gaid");
        // init is called directly, so the state can be checked before the failed fetch is
        // reported.
        BeldedorAdsSdk.init(app());
        // the cached copy is applied at once, before the server answers
        assertNotNull(OnlineConfig.getInstance().getInterstitialConfig("INTERSTITIAL_cached_place"));
        waitForReport(server, "_NEW_CFG_DLDNOK");
        flushWorker();
        // One request from each of the two starts.
        assertEquals(2, server.kept("config_requests").size());
        // the failure keeps the cache and never falls back to the bundled default
        assertFalse(OnlineConfig.localDefault);
        assertNotNull(OnlineConfig.getInstance().getInterstitialConfig("INTERSTITIAL_cached_place"));
        assertNull(OnlineConfig.getInstance().getInterstitialConfig("INTERSTITIAL_local_default"));
        assertEquals(cached, PrefsStore.getString(app(), "online_config"));
        assertEquals(0, reported(server, "_NEW_USED_DEFAULT"));
        waitFor("a preloaded cached interstitial", () -> ready("INTERSTITIAL_cached_place") > 0);
    }

    @Test
    public void firstStartServerDownUsesBundledDefaultThenRetries() throws Exception {
        // First start: the server is down and nothing is cached yet.
        server.setConfig("online_config", null);
        playServicesHost("test-gaid");
        BeldedorAdsSdk.init(app());
        waitForReport(server, "_NEW_USED_DEFAULT");
        flushWorker();

        assertTrue(OnlineConfig.localDefault);
        InterstitialConfig interstitial = OnlineConfig.getInstance().getInterstitialConfig("INTERSTITIAL_local_default");
        assertNotNull("the bundled default's placement", interstitial);
        // The affiliate comes from the bundled default, not from the server.
        assertEquals("ca-app-pub-0000000000000000/9000000001", interstitial.getAffiliates().get(0).placement);
        // The bundled default is never written to the online_config preference.
        assertFalse(PrefsStore.contains(app(), "online_config"));
        waitFor("a preloaded default interstitial", () -> ready("INTERSTITIAL_local_default") > 0);

        // 8 retries, waiting 1, 2, 4 ... 128 s, then no more
        IntSupplier requests = () -> server.kept("config_requests").size();
        assertEquals(1, requests.getAsInt());
        for (int retry = 1; retry <= 8; retry++) {
            // Retry 1 waits 1000 ms and retry 8 waits 1000 << 7 = 128000 ms; each delay counts
            // from the previous request.
            long delay = 1000L << (retry - 1);
            assertNextAfter("config retry " + retry, requests, delay);
        }
        // Ten more minutes bring no request, leaving the first request plus eight retries.
        advance(600000);
        settleWorker();
        assertEquals(9, requests.getAsInt());
        // the default is applied on the first failure only
        assertEquals(1, reported(server, "_NEW_USED_DEFAULT"));
        assertFalse(PrefsStore.contains(app(), "online_config"));
    }

    @Test
    public void trackingReachesReportWithCommonParamsAndRetries() throws Exception {
        startSdk(server);
        TrackingReporter.create().setEventName("T5_EVENT")
                .addParams(Collections.singletonMap("t5_key", "t5 value")).sendEventAndRetry();
        waitForReport(server, "T5_EVENT");
        String event = server.kept("report").stream().filter(r -> r.contains("__act=T5_EVENT")).findFirst().get();
        for (String param : new String[] {"__pkg=" + app().getPackageName(), "__sdk_ver=1020", "__os=android",
                "__ver_code=", "__language=", "__model=", "__orientation=p", "__config_ver=stub-1", "t5_key=t5+value"}) {
            // A parameter must start the string or follow &. This stops a key that merely ends
            // another key, such as "x__os=", from matching.
            assertTrue(param + " in " + event, event.startsWith(param) || event.contains("&" + param));
        }

        // _LOAD and _EXCEPTION events stay away from the report endpoint
        TrackingReporter.create().setEventName("T5_LOAD").sendEventAndRetry();
        TrackingReporter.create().setEventName("T5_EXCEPTION").sendEventAndRetry();
        TrackingReporter.create().setEventName("T5_MARK").sendEventAndRetry();
        waitForReport(server, "T5_MARK");
        assertEquals(0, reported(server, "T5_LOAD"));
        assertEquals(0, reported(server, "T5_EXCEPTION"));

        // refused posts are retried after 3, 6 and 9 more seconds, then given up
        server.setConfig("report_refuse", "all");
        TrackingReporter.create().setEventName("T5_RETRY").sendEventAndRetry();
        IntSupplier posts = () -> (int) reported(server, "T5_RETRY");
        waitFor("the first post", () -> posts.getAsInt() == 1);
        // Drains the worker so the retry timing starts from a settled state.
        flushWorker();
        for (int retry = 1; retry <= 3; retry++) {
            // Gaps of 3000, 6000 and 9000 ms, measured from the previous post each time.
            assertNextAfter("report retry " + retry, posts, retry * 3000L);
        }
        advance(60000);
        settleWorker();
        // The first post plus three retries, with none after the third.
        assertEquals(4, posts.getAsInt());
        // a delivered post is not sent again
        assertEquals(1, reported(server, "T5_EVENT"));
        assertEquals(1, reported(server, "T5_MARK"));
    }

    @Test
    public void abtConfigFetchedCachedAndReadPerPlacement() throws Exception {
        startSdk(server);
        AbtConfigManager manager = new AbtConfigManager();

        // without an account id the config is fetched as the default one, but not handed out
        manager.initAbtConfigJson(app(), "", false, 0, "", "", 0, null);
        waitFor("the default A/B config", () -> PrefsStore.contains(app(), "abt_config_default"));
        // Clears the log so the assertion below sees only what this get logged.
        ShadowLog.clear();
        assertNull(manager.getAbtConfigJson(app(), "level_end"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("gameAccountId调用initAbtConfigJson")));

        manager.initAbtConfigJson(app(), "acct-t5", true, 1, "google", "m", 20, new String[] {"puzzle"});
        // The second fetch stores its result under a key separate from the default fetch.
        waitFor("the account's A/B config", () -> PrefsStore.contains(app(), "abt_config_forcp"));
        List<String> requests = server.kept("abt_requests");
        assertEquals(2, requests.size());
        // The default fetch sends an empty account id, followed directly by the next parameter.
        assertTrue(requests.get(0), requests.get(0).contains("gameAccountId=&"));
        assertTrue(requests.get(1), requests.get(1).contains("gameAccountId=acct-t5"));
        assertTrue(requests.get(1), requests.get(1).contains("completeTask=1"));
        assertTrue(requests.get(1), requests.get(1).contains("isPaid=1"));

        JSONObject levelEnd = manager.getAbtConfigJson(app(), "level_end");
        assertNotNull(levelEnd);
        assertEquals(60, levelEnd.getInt("interval"));
        assertEquals("b", manager.getAbtConfigJson(app(), "shop").getString("price_group"));
        // a placement it has none for: null, and _NEW_ABT_E once a day
        long before = abtMisses();
        assertNull(manager.getAbtConfigJson(app(), "t5_missing"));
        assertNull(manager.getAbtConfigJson(app(), "t5_missing"));
        // Two misses on the same day add a single event, and neither sends a new request.
        assertEquals(before + 1, abtMisses());
        assertEquals(2, server.kept("abt_requests").size());

        // the request's own caller hears that it succeeded
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // Called directly with its own callback. flushWorker runs the request so the callback has
        // fired before the assertion.
        HttpRequest.getAbtConfig(app(), "acct-t5", true, 1, "google", "m", 20, null, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                heard.add("success");
            }

            @Override
            public void onFailed(Exception e) {
                heard.add("failed");
            }
        });
        flushWorker();
        assertEquals(List.of("success"), heard);
    }

    @Test
    public void nativeAdInfoReachesCollectEndpoint() throws Exception {
        startSdk(server);
        String json = "{\"ad\":\"t5\",\"shown\":1}";
        HttpRequest.postNativeAdInfoJson(app(), json);
        waitFor("the collect post", () -> !server.kept("collect").isEmpty());
        // The body is posted unchanged, and the query carries the product id and the app's
        // package.
        assertEquals(Collections.singletonList(json), server.kept("collect"));
        String query = server.kept("collect_query").get(0);
        assertTrue(query, query.contains("pid=1001"));
        assertTrue(query, query.contains("cad=v4&app=" + app().getPackageName()));
    }

    // ---- helpers ----

    /**
     * How many preloaded ads the strategy of that "<format>_<placement>" key holds.
     */
    private static int ready(String key) {
        RequestStrategy strategy = RequestStrategyFactory.strategies.get(key);
        // Zero when no strategy exists yet under that key.
        return strategy == null ? 0 : strategy.getReadyAds().size();
    }

    private static long abtMisses() {
        // Counts the _NEW_ABT_E events stored in DataStore.
        return DataStore.loadEvents(app(), Long.MAX_VALUE, 10000).stream()
                .filter(e -> "_NEW_ABT_E".equals(e.getKey())).count();
    }

    /**
     * Moves Robolectric's clock, which also drives the "ad_sdk" worker's delayed work.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Twice through the worker: due delayed work runs, then what it posted.
     */
    private static void settleWorker() throws InterruptedException {
        flushWorker();
        flushWorker();
    }

    /**
     * The count grows by one exactly when delay ms have passed, not a millisecond before.
     */
    private static void assertNextAfter(String what, IntSupplier count, long delay) throws InterruptedException {
        // Example with delay 4000: after 3999 ms the count must not have moved, and after 1 more
        // ms it must grow by one. The final flush means the next delay is measured from this
        // point.
        int before = count.getAsInt();
        advance(delay - 1);
        settleWorker();
        assertEquals(what + " too early", before, count.getAsInt());
        advance(1);
        waitFor(what, () -> count.getAsInt() == before + 1);
        flushWorker();
    }
}
