/*
 * Drives RewardVideoWrapper end to end under Robolectric against the StubServerRule server. Each
 * test rewrites the rewarded_video section of the config, starts the SDK and records every
 * listener callback in `heard` in the order it arrived. Ad screens are caught as started Intents,
 * built with play() and driven by tapping tagged views. Results are checked twice: in the callback
 * list, and in the decoded report requests the server kept. Strategy state is read directly from
 * RequestStrategyFactory.strategies under KEY. setUp must call freshProcess first so the shared
 * adapters and strategy are rebuilt for each test.
 */
package com.beldedor.ads;

import static com.beldedor.testsupport.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldedor.ads.adapter.model.AdFormat;
import com.beldedor.ads.adapter.video.base.MobvistaRewardVideoAdapter;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;
import com.beldedor.ads.wrapper.video.BeldedorRewardVideoAdListener;
import com.beldedor.ads.wrapper.video.BeldedorRewardVideoDebugActivity;
import com.beldedor.ads.wrapper.video.RewardVideoWrapper;
import com.beldedor.testsupport.StubServerRule;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowToast;

import stubs.ads.StandInAdActivity;

/**
 * Reward video through the Unity, Vungle and Mobvista stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    /**
     * Key of this placement's strategy in RequestStrategyFactory.strategies. readyAds() and the
     * daily-cap test look the strategy up under it.
     */
    private static final String KEY = AdFormat.REWARDVIDEO + "_rewarded_video";

    @Rule
    public StubServerRule stub = new StubServerRule();

    private Activity activity;
    private RewardVideoWrapper wrapper;
    /**
     * Synchronized because listener callbacks can be added while the test thread polls the list in
     * waitFor. The order of adds is the order the assertions expect.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    /**
     * The video adapters are process-wide and the strategy is shared per placement. Each test
     * starts them afresh so they hold this test's app and Activity.
     */
    @Before
    public void setUp() {
        freshProcess();
        // Built after freshProcess so the wrapper and adapters created later hold this Activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void videoPlaysAndRewardsWhenWatchedMinRewardTime() throws Exception {
        // The wait below uses the wall clock, not Robolectric's clock: 1100 ms leaves a margin
        // past a one-second min_reward_time before the done tap.
        start("{\"min_reward_time\":1}");
        waitFor("a video ready", wrapper::isReady);
        wrapper.show("some_place");
        StandInAdActivity screen = play(started());
        long opened = System.currentTimeMillis();
        tap(screen, StandInAdActivity.TAG_AD);
        waitFor("min_reward_time watched", () -> System.currentTimeMillis() - opened >= 1100);
        tap(screen, StandInAdActivity.TAG_DONE);
        waitFor("closed", () -> heard.contains("closed"));
        // The exact order matters: a click between display and close, and a reward before the
        // close.
        assertEquals(List.of("displayed", "clicked", "reward", "closed"), heard);
        for (String event : new String[] {"_NEW_RDA_SHOW", "_NEW_RDA_SHOWOK", "_NEW_RDA_CLICK",
                "_NEW_RDA_REWARDOK", "_NEW_RDA_CLOSE"}) {
            // Each event must be reported exactly once and carry the placement passed to show() as
            // __cp_ad_id.
            waitFor(event + " with __cp_ad_id", () -> reports(event, "__cp_ad_id=some_place") == 1);
        }
    }

    @Test
    public void shortWatchGetsNoRewardDailyCapAndEmptyParamStopShows() throws Exception {
        // A 60-second min_reward_time cannot be reached by an immediate close tap, so the first
        // watch is short. show_ad_daily_times of 1 allows only one show.
        start("{\"min_reward_time\":60,\"show_ad_daily_times\":1}");
        waitFor("a video ready", wrapper::isReady);
        // An empty placement starts no screen. Idling the main looper first lets any posted start
        // happen before the check.
        wrapper.show("");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        wrapper.show("short_place");
        tap(play(started()), StandInAdActivity.TAG_CLOSE);
        waitFor("closed", () -> heard.contains("closed"));
        assertEquals(List.of("displayed", "dontReward", "closed"), heard);
        waitFor("_NEW_RDA_REWARDNOK", () -> reports("_NEW_RDA_REWARDNOK", "__cp_ad_id=short_place") == 1);

        // The test waits for the strategy to refill, so the false isReady below comes from the
        // daily cap and not from a lack of ads.
        waitFor("another video ready", () -> !RequestStrategyFactory.strategies.get(KEY).getReadyAds().isEmpty());
        assertFalse("one show a day", wrapper.isReady());
        wrapper.show("short_place");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The capped show sent no second _NEW_RDA_SHOW for short_place.
        assertEquals(1, reports("_NEW_RDA_SHOW", "__cp_ad_id=short_place"));
    }

    @Test
    public void showAdOffGrantsRewardWithoutVideo() throws Exception {
        // With show_ad 0 the wrapper is ready at once, without waiting for any load.
        start("{\"show_ad\":0}");
        assertTrue(wrapper.isReady());
        wrapper.show("skip_place");
        shadowOf(Looper.getMainLooper()).idle();
        // Reward and close arrive after one idle, with no displayed event, and no screen is
        // started.
        assertEquals(List.of("reward", "closed"), heard);
        assertNull(shadowOf(activity).getNextStartedActivity());
        waitFor("_NEW_RDA_SHOW_SKIP", () -> reports("_NEW_RDA_SHOW_SKIP", "__cp_ad_id=skip_place") == 1);
    }

    @Test
    public void eachNetworkPlaysThroughItsAdapter() throws Exception {
        // The affs come from the base config, so only unity's placement differs from the default.
        JSONArray affs = config().getJSONObject("ads_config").getJSONObject("rewarded_video").getJSONArray("affs");
        affs.getJSONObject(0).put("placement_id", "level_end_video"); // unity's own placement
        // min_reward_time 0 makes every done tap earn a reward. show_order sets the order the loop
        // below expects the networks to play in.
        start("{\"min_reward_time\":0,\"show_order\":{\"mobvista\":\"1\",\"unity\":\"2\",\"vungle\":\"3\"},\"affs\":" + affs + "}");
        waitFor("mobvista ready", () -> readyAds().containsKey("mobvista"));
        assertTrue(RequestStrategyFactory.strategies.get(KEY).isReady());
        // A ready video answers another load at once.
        List<String> answers = new ArrayList<>();
        // The answer is already present when load returns, so for a ready video it arrives
        // synchronously.
        MobvistaRewardVideoAdapter.getInstance(activity).load(answering(answers));
        assertEquals(List.of("loaded"), answers);
        int shows = 0;
        for (String network : new String[] {"mobvista", "unity", "vungle"}) {
            waitFor(network + " ready", () -> readyAds().containsKey(network) && wrapper.isReady());
            wrapper.show("order_place");
            Intent intent = started();
            // Only mobvista and unity are checked for the absence of FLAG_ACTIVITY_NEW_TASK.
            if (!network.equals("vungle")) {
                assertEquals(network + " plays from the wrapper's Activity", 0,
                        intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            tap(play(intent), StandInAdActivity.TAG_DONE);
            // A final copy for the lambda: after the nth network, exactly n closes must have been
            // heard.
            final int closes = ++shows;
            waitFor(network + " closed", () -> Collections.frequency(heard, "closed") == closes);
            // Matches the aff_name JSON fragment inside the decoded report, so each network is
            // counted separately.
            waitFor(network + " shown", () -> reports("_NEW_RDA_SHOWOK", "\"aff_name\":\"" + network + "\"") == 1);
        }
        // One reward for each of the three plays.
        assertEquals(3, Collections.frequency(heard, "reward"));
    }

    @Test
    public void debugScreenMarksNetworksAndPlaysReadyOne() throws Exception {
        start("{}");
        waitFor("all three ready", () -> readyAds().size() == 3);
        // The debug screen is started from the Activity, so its Intent is taken from the
        // Activity's shadow rather than through started().
        wrapper.showVideoDebugActivity(activity);
        BeldedorRewardVideoDebugActivity debug = Robolectric
                .buildActivity(BeldedorRewardVideoDebugActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        ListView list = debug.findViewById(id("ad_video_debug_listView"));
        List<String> rows = new ArrayList<>();
        View unity = null;
        View admob = null;
        // Each row is built fresh with no convertView. Its text is the network name, a space, then
        // the sdk, server and ready marks.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String union = text(row, "ad_video_debug_union");
            rows.add(union + " " + text(row, "ad_video_debug_sdk") + text(row, "ad_video_debug_server")
                    + text(row, "ad_video_debug_ready"));
            // Keeps the unity and admob rows for the clicks further down.
            unity = union.equals("unity") ? row : unity;
            admob = union.equals("admob") ? row : admob;
        }
        // Seven rows in a fixed order. Admob has only the sdk mark set, while the three configured
        // networks have all three set.
        assertEquals(List.of("admob \u2714\u2718\u2718", "adcolony \u2718\u2718\u2718", "mobvista \u2714\u2714\u2714",
                "unity \u2714\u2714\u2714", "vungle \u2714\u2714\u2714", "appnext \u2718\u2718\u2718",
                "applovin \u2718\u2718\u2718"), rows);

        // Clicking a row that is not ready starts nothing and shows a toast.
        admob.performClick();
        assertEquals("admob not ready", ShadowToast.getTextOfLatestToast());
        unity.performClick();
        Intent intent = started();
        assertEquals(StandInAdActivity.class.getName(), intent.getComponent().getClassName());
        play(intent);
        // The row is rebuilt at unity's index, because getView returns a new view that reflects
        // the current ready state.
        View unityAgain = list.getAdapter().getView(rows.indexOf("unity \u2714\u2714\u2714"), null, list);
        assertEquals("unity was played, no longer ready", "\u2718", text(unityAgain, "ad_video_debug_ready"));
    }

    /**
     * Copies the config, removes show_order so only an explicit change sets it, and overwrites
     * top-level rewarded_video keys with the given JSON (a nested object replaces the whole
     * value). It then serves that as online_config, starts the SDK and attaches a recording
     * listener.
     */
    private void start(String videoConfig) throws Exception {
        JSONObject config = config();
        JSONObject video = config.getJSONObject("ads_config").getJSONObject("rewarded_video");
        video.remove("show_order");
        JSONObject changes = new JSONObject(videoConfig);
        for (String key : iterable(changes.keys())) {
            video.put(key, changes.get(key));
        }
        stub.server().setConfig("online_config", config.toString());
        startSdk(stub.server());
        wrapper = new RewardVideoWrapper(activity);
        wrapper.setBeldedorVideoAdListener(new BeldedorRewardVideoAdListener() {
            @Override
            public void onVideoAdReward() {
                heard.add("reward");
            }

            @Override
            public void onVideoAdDisplayed() {
                heard.add("displayed");
            }

            @Override
            public void onVideoAdClicked() {
                heard.add("clicked");
            }

            @Override
            public void onVideoAdClosed() {
                heard.add("closed");
            }

            @Override
            public void onVideoAdDontReward(String attachInfo) {
                heard.add("dontReward");
            }
        });
    }

    /**
     * The Iterable hands out the same iterator every time, so it can be looped over only once.
     */
    private static <T> Iterable<T> iterable(java.util.Iterator<T> it) {
        return () -> it;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, ?> readyAds() {
        // If no strategy exists under KEY yet, this throws rather than returning an empty map.
        return RequestStrategyFactory.strategies.get(KEY).getReadyAds();
    }

    /** The next screen started (from the app or the Activity: both go to this test's list). */
    private static Intent started() {
        // A one-element array lets the lambda keep what it polled. getNextStartedActivity removes
        // each Intent it returns, so every call consumes one start.
        Intent[] next = new Intent[1];
        waitFor("an ad screen", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    private static StandInAdActivity play(Intent intent) {
        return Robolectric.buildActivity(StandInAdActivity.class, intent).setup().get();
    }

    private static void tap(Activity screen, String tag) {
        // After the click, the main looper is idled so work posted by the click has run before tap
        // returns.
        screen.getWindow().getDecorView().findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long reports(String event, String part) {
        // Reports are URL-decoded as UTF-8. The event must be followed by & or end the string, so
        // _NEW_RDA_SHOW does not also count "__act=_NEW_RDA_SHOWOK&...".
        return stub.server().kept("report").stream().map(r -> URLDecoder.decode(r, java.nio.charset.StandardCharsets.UTF_8))
                .filter(r -> r.contains("__act=" + event + "&") || r.endsWith("__act=" + event))
                .filter(r -> r.contains(part)).count();
    }

    private int id(String name) {
        // Resolves a view id by resource name in the app's package. getIdentifier returns 0 for an
        // unknown name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private String text(View row, String name) {
        return ((TextView) row.findViewById(id(name))).getText().toString();
    }
}
