/*
 * Exercises banner and rectangle placements end to end. Each test writes its ad formats into the
 * online config served by StubServerRule, starts the SDK, builds a wrapper on a real Activity and
 * waits for the container it returns to fill. Which network's view sits in the container, its
 * visibility and the listener log in heard show display order. Reporting is checked on two
 * channels: report requests kept by the stub server, counted by reportedFor, and events written to
 * DataStore, decoded by stored. Network answer times are steered through StandIn.LATENCY and the
 * main looper's clock.
 */
package com.beldedor.ads;

import static com.beldedor.testsupport.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.beldedor.ads.wrapper.banner.BaseBannerAd;
import com.beldedor.ads.wrapper.banner.BeldedorBannerAdListener;
import com.beldedor.ads.wrapper.banner.RectangleBannerAd;
import com.beldedor.ads.wrapper.banner.StandardBannerAd;
import com.beldedor.analytics.DataStore;
import com.beldedor.analytics.EventRecord;
import com.beldedor.testsupport.StubServerRule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.ads.StandIn;

/**
 * Banner and rectangle ads through the AdMob and Facebook stand-ins.
 * Placements are named per test: the analytics store outlives a test in the shared sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    /**
     * Affiliate entries pasted into a placement's affs array; their order there decides which
     * network wins when both load.
     */
    private static final String ADMOB = "{\"aff_name\":\"admob\",\"aff_key\":\"ca-app-pub-0/1\",\"aff_ttl\":30}";
    private static final String FACEBOOK = "{\"aff_name\":\"facebook\",\"aff_key\":\"100_200\",\"aff_ttl\":30}";

    @Rule
    public StubServerRule stub = new StubServerRule();

    private Activity activity;
    /**
     * Listener callbacks in order, as attached by listen.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        freshProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void bannerShowsFirstNetworkInOrderAndReportsItsEvents() throws Exception {
        start("{\"banner\":{\"t8_top\":" + placement(0, 0, ADMOB, FACEBOOK) + "},"
                + "\"rectangle\":{\"t8_rect\":" + placement(0, 0, ADMOB) + "}}", null);
        // admob, first in the config, answers a second after facebook
        StandIn.LATENCY.put("ca-app-pub-0/1", 1000L);
        StandardBannerAd banner = listen(new StandardBannerAd(activity, "t8_top"));
        ViewGroup container = (ViewGroup) banner.getBannerView();
        // getBannerView hands back the same container each time, so the test can hold it while
        // networks swap its child.
        assertSame(container, banner.getBannerView());
        try {
            waitFor("facebook shown", () -> container.getChildCount() == 1);
            assertTrue(container.getChildAt(0) instanceof com.facebook.ads.AdView);
            // Advancing the main looper by the full delay lets admob's held-back answer arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        } finally {
            // LATENCY is static, so it is cleared even when an assertion fails, keeping later
            // tests undelayed.
            StandIn.LATENCY.clear();
        }

        // Two LOADOK events, one per network, show that admob has answered too.
        waitFor("both networks loaded", () -> stored("_NEW_BRA_LOADOK", "t8_top").size() == 2);
        assertEquals("a network load each plus the placement's", 3, stored("_NEW_BRA_LOAD", "t8_top").size());
        // Still one child: admob's view replaced facebook's instead of being added beside it.
        assertEquals(1, container.getChildCount());
        View shown = container.getChildAt(0);
        assertTrue("admob replaces the lower facebook", shown instanceof com.google.android.gms.ads.AdView);
        assertEquals(View.VISIBLE, container.getVisibility());

        shown.performClick();
        // One onDisplayed per view placed, facebook's then admob's, followed by the click on
        // admob's view.
        assertEquals(List.of("displayed", "displayed", "clicked"), heard);
        // Reports are sent asynchronously, hence the wait; the two SHOW reports match the two
        // displays.
        waitFor("shows and click reported", () -> reportedFor("_NEW_BRA_SHOW", "t8_top") == 2
                && reportedFor("_NEW_BRA_CLICK", "t8_top") == 1);

        ViewGroup rect = (ViewGroup) new RectangleBannerAd(activity, "t8_rect").getBannerView();
        waitFor("rectangle shown", () -> rect.getChildCount() == 1);
        float density = activity.getResources().getDisplayMetrics().density;
        // Heights are in pixels: the rectangle placeholder is 250 dp and the banner 50 dp, e.g.
        // 500 and 100 px at density 2.
        assertEquals(Math.round(250 * density), placeholderHeight(rect));
        assertEquals(Math.round(50 * density), placeholderHeight(container));
    }

    @Test
    public void lowerNetworkAnsweringAfterTheShownOneIsReleased() throws Exception {
        start("{\"banner\":{\"t8_lower\":" + placement(0, 0, ADMOB, FACEBOOK) + "}}", null);
        // no latency: admob, first in the config, is shown before facebook answers
        StandardBannerAd banner = listen(new StandardBannerAd(activity, "t8_lower"));
        ViewGroup container = (ViewGroup) banner.getBannerView();
        // Waiting for facebook's LOADOK as well proves its answer came in before the checks below.
        waitFor("both networks loaded", () -> stored("_NEW_BRA_LOADOK", "t8_lower").size() == 2);

        assertEquals(1, container.getChildCount());
        View shown = container.getChildAt(0);
        assertTrue("admob stays", shown instanceof com.google.android.gms.ads.AdView);
        shown.performClick();
        // Only admob's display is heard, so facebook's later answer neither replaced the view nor
        // fired onDisplayed.
        assertEquals(List.of("displayed", "clicked"), heard);
    }

    @Test
    public void failedNetworkRetriesPerRetryTimesAndNextOneWaitsForDelayShow() throws Exception {
        // With an empty aff_key, every admob load fails.
        String failing = "{\"aff_name\":\"admob\",\"aff_key\":\"\",\"aff_ttl\":30}";
        // delay_show 60 keeps the placement hidden for the whole test, and retry_times allows two
        // retries of the failed network.
        start("{\"banner\":{\"t8_retry\":" + placement(0, 60, failing, FACEBOOK) + "}}",
                "{\"times\":2,\"limit\":[1]}");
        StandardBannerAd banner = listen(new StandardBannerAd(activity, "t8_retry"));
        ViewGroup container = (ViewGroup) banner.getBannerView();

        waitFor("facebook loaded", () -> container.getChildCount() == 1);
        assertTrue(container.getChildAt(0) instanceof com.facebook.ads.AdView);
        assertEquals("placed before delay_show, kept hidden", View.GONE, container.getVisibility());
        assertTrue(heard.isEmpty());
        assertTrue(stored("_NEW_BRA_SHOW", "t8_retry").isEmpty());

        // Three one-second steps of the main looper give both retries time to run.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        }
        List<String> counts = new ArrayList<>();
        // Admob's LOAD events are picked out by __aff_info, and __count numbers the attempts from
        // 0.
        for (JSONObject e : stored("_NEW_BRA_LOAD", "t8_retry")) {
            if (e.getString("__aff_info").contains("admob")) {
                counts.add(e.getString("__count"));
            }
        }
        assertEquals("first load and retry_times retries", List.of("0", "1", "2"), counts);
        // Every admob attempt, the first and both retries, ends in LOADNOK.
        assertEquals(3, stored("_NEW_BRA_LOADNOK", "t8_retry").size());
    }

    @Test
    public void unknownPlacementIsEmptyAndOnlyWifiWaitsForWifi() throws Exception {
        // only_wifi 1: loads wait for a wifi connection.
        start("{\"banner\":{\"t8_wifi\":" + placement(1, 0, ADMOB) + "}}", null);
        // A placement missing from the config still yields a view, hidden and empty, and is
        // reported as _NEW_NT_FOUND_ADID.
        View missing = new StandardBannerAd(activity, "t8_nowhere").getBannerView();
        assertEquals(View.GONE, missing.getVisibility());
        assertEquals(0, ((ViewGroup) missing).getChildCount());
        waitFor("_NEW_NT_FOUND_ADID", () -> reportedFor("_NEW_NT_FOUND_ADID", "t8_nowhere") == 1);

        ViewGroup onMobile = (ViewGroup) new StandardBannerAd(activity, "t8_wifi").getBannerView();
        // After flushWorker any load would already have started, so an empty container and no
        // stored LOAD show that nothing was tried off wifi.
        flushWorker();
        assertEquals(0, onMobile.getChildCount());
        assertTrue(stored("_NEW_BRA_LOAD", "t8_wifi").isEmpty());

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a connected wifi network as the active network, the next wrapper for the same
        // placement loads.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ViewGroup onWifi = (ViewGroup) new StandardBannerAd(activity, "t8_wifi").getBannerView();
        waitFor("banner on wifi", () -> onWifi.getChildCount() == 1);
    }

    private void start(String banners, String retryTimes) throws Exception {
        JSONObject config = config();
        JSONObject ads = config.getJSONObject("ads_config");
        JSONObject formats = new JSONObject(banners);
        // Both formats are always overwritten, with an empty object when the argument lacks them,
        // so only the placements given here exist.
        ads.put("banner", formats.optJSONObject("banner") == null ? new JSONObject() : formats.get("banner"));
        ads.put("rectangle", formats.optJSONObject("rectangle") == null ? new JSONObject() : formats.get("rectangle"));
        if (retryTimes != null) {
            // retry_times sits at the top level of the config, not inside ads_config.
            config.put("retry_times", new JSONObject(retryTimes));
        }
        // The config is set before startSdk, which is given this same server.
        stub.server().setConfig("online_config", config.toString());
        startSdk(stub.server());
    }

    private static String placement(int onlyWifi, int delayShow, String... affs) {
        // placement(1, 0, ADMOB) yields only_wifi 1, delay_show 0 and an affs array holding just
        // the admob entry.
        return "{\"only_wifi\":" + onlyWifi + ",\"delay_show\":" + delayShow + ",\"affs\":["
                + String.join(",", affs) + "]}";
    }

    private <T extends BaseBannerAd> T listen(T banner) {
        banner.setBeldedorBannerAdListener(new BeldedorBannerAdListener() {
            @Override
            public void onDisplayed() {
                heard.add("displayed");
            }

            @Override
            public void onClicked() {
                heard.add("clicked");
            }
        });
        return banner;
    }

    /** The stand-in banner's placeholder, sized by the ad size the adapter asked for. */
    private static int placeholderHeight(ViewGroup container) {
        // The container's first child is the network's ad view, and that view's first child is the
        // placeholder; if either is missing, the call throws.
        return ((ViewGroup) container.getChildAt(0)).getChildAt(0).getLayoutParams().height;
    }

    private long reportedFor(String event, String placement) {
        // Counts kept report requests whose text names both the event and the placement.
        return stub.server().kept("report").stream()
                .filter(r -> r.contains("__act=" + event) && r.contains("__ad_id=" + placement)).count();
    }

    /** The events the analytics channel stored for this placement (the _LOAD ones go only there). */
    static List<JSONObject> stored(String event, String placement) {
        List<JSONObject> found = new ArrayList<>();
        // Reads every stored event; each value is Base64-encoded JSON of the event's parameters.
        for (EventRecord r : DataStore.loadEvents(app(), Long.MAX_VALUE, 100000)) {
            try {
                JSONObject params = new JSONObject(new String(Base64.decode(r.getValue(), Base64.NO_WRAP), "UTF-8"));
                // Matching on the record key and the __ad_id parameter skips events of other
                // tests' placements left in the store.
                if (event.equals(r.getKey()) && placement.equals(params.optString("__ad_id"))) {
                    found.add(params);
                }
            } catch (Exception e) {
                // An undecodable record fails the test instead of being skipped.
                throw new AssertionError(e);
            }
        }
        return found;
    }
}
