/*
 * Tests InterstitialAdWrapper the way a host app uses it. Each test builds a config from placement
 * and aff strings, starts the SDK against the stub server, and polls isReady with waitReady. It
 * calls show to get the screen intent, drives that screen with Robolectric, and checks the
 * listener's events and the report requests the server kept. The main looper only advances when a
 * test idles it, so delays such as show's 200 ms and auto_close are stepped exactly. The static
 * helpers at the end are also used by InterstitialDebugTest through a static import.
 */
package com.beldedor.ads;

import static com.beldedor.testsupport.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beldedor.ads.adapter.interstitial.fbn.FbnInterstitialActivity;
import com.beldedor.ads.adapter.interstitial.inner.InnerInterstitialActivity;
import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.manager.adtypes.OnlineConfig;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;
import com.beldedor.ads.storage.FileStore;
import com.beldedor.ads.wrapper.interstitial.BeldedorInterstitialAdListener;
import com.beldedor.ads.wrapper.interstitial.BeldedorInterstitialDialogActivity;
import com.beldedor.ads.wrapper.interstitial.InterstitialAdWrapper;
import com.beldedor.ads.wrapper.video.RewardVideoWrapper;
import com.beldedor.testsupport.StubServerRule;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ads.StandInAdActivity;

/**
 * Interstitial ads as the host app uses them: InterstitialAdWrapper against a config the stub
 * server serves, each network through its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void freshStrategies() {
        // Runs before each test so strategies and config from an earlier test are not reused.
        freshProcess();
    }

    @Test
    public void showsShowOrderThenFirstConfiguredNetworkAndReportsEvents() throws Exception {
        // facebook is listed first in affs, but show_order gives admob the value "1", and the
        // first show is expected to go to admob (ca-multi).
        start(placement("t7_multi", "\"show_order\":{\"admob\":\"1\"}",
                aff("facebook", "fb-multi"), aff("admob", "ca-multi")));
        InterstitialAdWrapper ad = new InterstitialAdWrapper(app(), "t7_multi");
        Heard heard = new Heard();
        ad.setBeldedorInterstitialAdListener(heard);

        waitReady(ad);
        // show consumes the started intent, so the ad screen is checked here and later reads of
        // getNextStartedActivity see only newer screens.
        Intent screen = show(ad);
        assertEquals(StandInAdActivity.class.getName(), screen.getComponent().getClassName());
        waitForReport("_NEW_IL_SHOW", "ca-multi");
        playStandIn(screen, true);
        assertEquals(Arrays.asList("displayed", "clicked", "closed"), heard.events);
        waitForReport("_NEW_IL_SHOWOK", "ca-multi");
        waitForReport("_NEW_IL_CLICK", "ca-multi");
        waitForReport("_NEW_IL_CLOSE", "ca-multi");
        // After the ad screen was consumed by show, any further started activity would be the
        // remove-ad tip.
        assertNull("no remove-ad tip without show_remove_ad_msg", shadowOf(app()).getNextStartedActivity());

        // The second show has no show_order entry: the first configured ready network shows,
        // and the strategy has loaded again after the close.
        waitReady(ad);
        // The second show is reported for fb-multi, the first entry in affs, since show_order
        // named only one show.
        playStandIn(show(ad), false);
        waitForReport("_NEW_IL_SHOW", "fb-multi");
        waitReady(ad);
    }

    @Test
    public void eachNetworkShowsThroughItsAdapter() throws Exception {
        // One placement per network; vungle uses VG, which also carries an app_id.
        JSONObject config = config("ads_config", "{\"interstitial\":{"
                + placement("t7_admob", "", aff("admob", "ca-one")) + ","
                + placement("t7_facebook", "", aff("facebook", "fb-one")) + ","
                + placement("t7_fbn", "", aff("fbn", "fbn-one")) + ","
                + placement("t7_vungle", "", VG) + ","
                + placement("t7_inner", "", aff("inner", "inner-one")) + "}}");
        // The inner placement needs posters on disk; waitForPosters below holds until they are
        // there.
        serveInnerAds(stub.server(), config);
        startSdk(stub.server());
        waitForPosters(config);

        // Each row gives the network, the screen class show must start, and the key the
        // _NEW_IL_SHOW report must contain.
        Object[][] cases = {
                {"admob", StandInAdActivity.class, "ca-one"},
                {"facebook", StandInAdActivity.class, "fb-one"},
                {"fbn", FbnInterstitialActivity.class, "fbn-one"},
                {"vungle", StandInAdActivity.class, "VG-ONE"},
                {"inner", InnerInterstitialActivity.class, "inner-one"},
        };
        for (Object[] c : cases) {
            InterstitialAdWrapper ad = new InterstitialAdWrapper(app(), "t7_" + c[0]);
            Heard heard = new Heard();
            ad.setBeldedorInterstitialAdListener(heard);
            waitReady(ad);
            Intent screen = show(ad);
            assertNotNull(c[0] + " opened no screen", screen);
            assertEquals(((Class<?>) c[1]).getName(), screen.getComponent().getClassName());
            // Networks that open StandInAdActivity are played by playStandIn; fbn and inner open
            // the SDK's own screens, which are driven by view ids.
            if (c[1] == StandInAdActivity.class) {
                playStandIn(screen, true);
            } else {
                ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) c[1], screen).setup();
                Activity page = controller.get();
                // On the fbn screen the tap target is the container's first child, on the inner
                // screen it is the poster image.
                View target = c[0].equals("fbn")
                        ? ((ViewGroup) page.findViewById(id("ad_fbn_interstitial_container"))).getChildAt(0)
                        : page.findViewById(id("ad_inner_interstitial_image"));
                target.performClick();
                // The close id is built from the network name, e.g. ad_fbn_interstitial_close.
                page.findViewById(id("ad_" + c[0] + "_interstitial_close")).performClick();
                gone(controller);
            }
            assertEquals(c[0] + " events", Arrays.asList("displayed", "clicked", "closed"), heard.events);
            waitForReport("_NEW_IL_SHOW", (String) c[2]);
        }
        // The inner poster's tap sends its click tracking and the inner events.
        waitForReport("_NEW_INNER_SHOW", "t7_inner");
        waitForReport("_NEW_INNER_CLICK", "t7_inner");
        // The poster tap requests a click-tracking url, which the server keeps under "clicks".
        waitFor("the click tracking hit", () -> stub.server().kept("clicks").stream().anyMatch(u -> u.contains("/click?ad=")));
    }

    @Test
    public void innerAdNeedsCachedPosters() throws Exception {
        // The inner ads' files have no size, so nothing is downloaded.
        JSONObject config = config("inner_ads_resource", "\"\"",
                "ads_config", "{\"interstitial\":{" + placement("t7_inner_bare", "", aff("inner", "inner-bare")) + "}}");
        JSONArray ads = config.getJSONArray("inner_ads_list");
        for (int i = 0; i < ads.length(); i++) {
            ads.getJSONObject(i).put("img_h_size", 0).put("img_v_size", 0);
        }
        stub.server().setConfig("online_config", config.toString());
        startSdk(stub.server());
        InterstitialAdWrapper bare = new InterstitialAdWrapper(app(), "t7_inner_bare");
        // Asked both before and after idling the main looper, so posted work also leaves it not
        // ready.
        assertFalse("no poster cached", bare.isReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no poster cached", bare.isReady());
        // The strategy is looked up by AdFormat.INTERSTITIAL, "_", and the placement name; it has
        // nothing loaded either.
        assertFalse("nothing loaded", RequestStrategyFactory.strategies.get(AdFormat.INTERSTITIAL + "_t7_inner_bare").isReady());
    }

    @Test
    public void innerAdClosesAfterAutoClose() throws Exception {
        // auto_close 2 is read against the steps below: at 1900 ms the screen is still open, at
        // 2100 ms it has finished.
        JSONObject config = config("ads_config", "{\"interstitial\":{"
                + placement("t7_inner_auto", "\"auto_close\":2", aff("inner", "inner-auto")) + "}}");
        serveInnerAds(stub.server(), config);
        startSdk(stub.server());
        waitForPosters(config);
        InterstitialAdWrapper ad = new InterstitialAdWrapper(app(), "t7_inner_auto");
        Heard heard = new Heard();
        ad.setBeldedorInterstitialAdListener(heard);
        waitReady(ad);
        ActivityController<InnerInterstitialActivity> page = Robolectric.buildActivity(InnerInterstitialActivity.class, show(ad)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertFalse(page.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        gone(page);
        // No "clicked": the screen closed itself without a tap.
        assertEquals(Arrays.asList("displayed", "closed"), heard.events);
    }

    @Test
    public void vungleAdPastItsTtlIsReloaded() throws Exception {
        // aff_ttl goes from 1800 to 2, so the loaded ad drops out of readyAds during the test's
        // wait.
        start(placement("t7_vg_ttl", "", VG.replace("1800", "2")));
        // Ready first, then empty once the ad outlives its aff_ttl.
        waitFor("the Vungle ad loaded", () -> !readyAds("t7_vg_ttl").isEmpty());
        waitFor("the ad outlived aff_ttl", () -> readyAds("t7_vg_ttl").isEmpty());
        // VunglePub still has a playable ad: the reload reports it loaded and valid again.
        waitReady(new InterstitialAdWrapper(app(), "t7_vg_ttl"));
    }

    @Test
    public void vungleInterstitialKeepsItsEventsBesideVungleRewardVideo() throws Exception {
        // Both the interstitial and the reward video use vungle, with keys VG-ONE and VG-RV;
        // delay_loading holds the reward video back until the host asks for it.
        stub.server().setConfig("online_config", config(
                "delay_loading", "{\"rewarded_video\":600000}",
                "ads_config", "{\"interstitial\":{" + placement("t7_vg", "", VG) + "},"
                        + "\"rewarded_video\":{\"affs\":[" + VG.replace("VG-ONE", "VG-RV") + "]}}").toString());
        startSdk(stub.server());
        InterstitialAdWrapper ad = new InterstitialAdWrapper(app(), "t7_vg");
        Heard heard = new Heard();
        ad.setBeldedorInterstitialAdListener(heard);
        waitReady(ad);
        // The host's reward video loads next: its adapter sets VunglePub's listeners.
        new RewardVideoWrapper(Robolectric.buildActivity(Activity.class).setup().get()).isReady();
        shadowOf(Looper.getMainLooper()).idle();

        playStandIn(show(ad), false);
        // The interstitial listener still hears displayed and closed after the reward video's
        // adapter has set its listeners.
        assertEquals(Arrays.asList("displayed", "closed"), heard.events);
    }

    @Test
    public void triggerRulesDelayIntervalAndBoot() throws Exception {
        // t7_late has delay_show 3600, t7_every3 has interval_time 2, and t7_boot has ad_type boot
        // and no affs.
        start(placement("t7_late", "\"delay_show\":3600", aff("admob", "ca-late")) + ","
                + placement("t7_every3", "\"interval_time\":2", aff("admob", "ca-every3")) + ","
                + "\"t7_boot\":{\"ad_type\":\"boot\"}");
        assertTrue("a boot placement is ready at once", new InterstitialAdWrapper(app(), "t7_boot").isReady());

        InterstitialAdWrapper every3 = new InterstitialAdWrapper(app(), "t7_every3");
        waitReady(every3);
        // With interval_time 2, the first two show calls start no screen and the third does.
        assertNull("interval skips the 1st", show(every3));
        assertNull("interval skips the 2nd", show(every3));
        assertNotNull("the 3rd shows", show(every3));

        // The ad is loaded, so only delay_show keeps t7_late from being ready.
        waitFor("t7_late's ad loaded", () -> !readyAds("t7_late").isEmpty());
        InterstitialAdWrapper late = new InterstitialAdWrapper(app(), "t7_late");
        assertFalse("not before delay_show", late.isReady());
        assertNull(show(late));
    }

    @Test
    public void removeAdTipAtMostOnceADay() throws Exception {
        // DateUtils.isToday reads Robolectric's clock, which starts near 1970: set it to now.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // show_remove_ad_msg 1 lets the tip appear after the ad is closed.
        start(placement("t7_tip", "\"show_remove_ad_msg\":1", aff("admob", "ca-tip")));
        InterstitialAdWrapper ad = new InterstitialAdWrapper(app(), "t7_tip");

        waitReady(ad);
        playStandIn(show(ad), false);
        // The next started activity after the ad's close is the tip dialog.
        Intent tip = shadowOf(app()).getNextStartedActivity();
        assertEquals(BeldedorInterstitialDialogActivity.class.getName(), tip.getComponent().getClassName());
        Activity dialog = Robolectric.buildActivity(BeldedorInterstitialDialogActivity.class, tip).setup().get();
        // The dialog's message must be the string resource ad_close_tip.
        assertEquals(app().getString(app().getResources().getIdentifier("ad_close_tip", "string", app().getPackageName())),
                ((TextView) dialog.findViewById(id("ad_dialog_msg"))).getText().toString());

        waitReady(ad);
        playStandIn(show(ad), false);
        // A second close on the same day starts no tip.
        assertNull("only once a day", shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void unknownPlacementIsNotReadyAndReported() throws Exception {
        start(placement("t7_known", "", aff("admob", "ca-known")));
        // t7_nowhere is not in the config: it is never ready, and a _NEW_NT_FOUND_ADID report
        // names it.
        InterstitialAdWrapper ad = new InterstitialAdWrapper(app(), "t7_nowhere");
        assertFalse(ad.isReady());
        waitForReport("_NEW_NT_FOUND_ADID", "t7_nowhere");
    }

    // ---- helpers ----

    /** The host app's listener: what it heard, in order. */
    static class Heard implements BeldedorInterstitialAdListener {
        /**
         * Compared as a whole list, so order and repeats both count.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onDisplayed() {
            events.add("displayed");
        }

        @Override
        public void onClicked() {
            events.add("clicked");
        }

        @Override
        public void onClosed() {
            events.add("closed");
        }
    }

    /**
     * Tests derive variants from this by replacing "VG-ONE" or "1800".
     */
    static final String VG = "{\"aff_name\":\"vungle\",\"aff_key\":\"VG-ONE\",\"app_id\":\"vg-app\",\"aff_ttl\":1800}";

    static String aff(String network, String key) {
        // Every aff built here has aff_ttl 1800.
        return "{\"aff_name\":\"" + network + "\",\"aff_key\":\"" + key + "\",\"aff_ttl\":1800}";
    }

    /** One interstitial placement entry: "name":{settings, "affs":[...]}. */
    static String placement(String name, String settings, String... affs) {
        // Worked example: placement("p", "\"auto_close\":2", aff(...)) gives
        // "p":{"auto_close":2,"affs":[{...}]}. Empty settings add no comma, and the result has no
        // outer braces, so callers join several with commas.
        return "\"" + name + "\":{" + (settings.isEmpty() ? "" : settings + ",")
                + "\"affs\":[" + String.join(",", affs) + "]}";
    }

    /** Serves the default config with only these interstitial placements as its ads, and starts. */
    void start(String placements) throws Exception {
        stub.server().setConfig("online_config",
                config("ads_config", "{\"interstitial\":{" + placements + "}}").toString());
        startSdk(stub.server());
    }

    static int id(String name) {
        // getIdentifier gives 0 when no resource has that name, and findViewById then finds
        // nothing.
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    static Map<String, ?> readyAds(String placement) {
        // The strategy is found through the placement's config under the
        // AdFormat.INTERSTITIAL-prefixed key.
        return RequestStrategyFactory.getStrategy(OnlineConfig.getInstance()
                .getInterstitialConfig(AdFormat.INTERSTITIAL + "_" + placement)).getReadyAds();
    }

    /** Asks isReady as a host app polls it (each ask also refills the placement). */
    static void waitReady(InterstitialAdWrapper ad) {
        // The array lets the lambda move the next-poll time. Between polls the check returns false
        // without calling isReady, so it is asked at most once per 200 ms of wall time.
        long[] next = {0};
        waitFor("a ready interstitial", () -> {
            if (System.currentTimeMillis() < next[0]) {
                return false;
            }
            next[0] = System.currentTimeMillis() + 200;
            return ad.isReady();
        });
    }

    /** show() and its 200 ms on the main looper; the screen it started, or null. */
    static Intent show(InterstitialAdWrapper ad) {
        ad.show();
        // The 200 ms idle runs what show posted; getNextStartedActivity removes what it returns,
        // so the result is null when show started nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the stand-in ad screen, taps the ad if asked, and closes it. */
    static void playStandIn(Intent screen, boolean click) {
        // setup runs the screen through create, start and resume before the views are read.
        ActivityController<StandInAdActivity> page = Robolectric.buildActivity(StandInAdActivity.class, screen).setup();
        View root = page.get().getWindow().getDecorView();
        if (click) {
            root.findViewWithTag(StandInAdActivity.TAG_AD).performClick();
        }
        root.findViewWithTag(StandInAdActivity.TAG_CLOSE).performClick();
        gone(page);
    }

    /** A screen that finished itself goes as the system would take it down. */
    static void gone(ActivityController<? extends Activity> page) {
        // Idling first runs whatever the tap or close posted, so isFinishing reflects the screen's
        // own finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the screen closed", page.get().isFinishing());
        // The remaining lifecycle steps are run by hand, and the final idle runs what they post
        // before the caller checks events.
        page.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitForPosters(JSONObject config) throws Exception {
        JSONArray ads = config.getJSONArray("inner_ads_list");
        waitFor("the inner posters", () -> {
            for (int i = 0; i < ads.length(); i++) {
                JSONObject a = ads.optJSONObject(i);
                // Every entry needs both its landscape and portrait poster before any inner ad is
                // shown.
                if (!FileStore.getCacheFile(a.optString("img_h")).exists()
                        || !FileStore.getCacheFile(a.optString("img_v")).exists()) {
                    return false;
                }
            }
            return true;
        });
    }

    void waitForReport(String event, String part) {
        // Matching "__act=" plus the event and then "&" or the end of the string keeps
        // _NEW_IL_SHOW from matching _NEW_IL_SHOWOK; part may appear anywhere in the report.
        waitFor(event + " naming " + part, () -> stub.server().kept("report").stream().anyMatch(r ->
                (r.contains("__act=" + event + "&") || r.endsWith("__act=" + event)) && r.contains(part)));
    }
}
