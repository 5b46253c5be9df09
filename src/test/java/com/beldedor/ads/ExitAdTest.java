/*
 * Drives the exit ad through BeldedorExitWrapper against StubServerRule. The config picks single
 * or list mode, the inner ads' files are served and cached, and show() starts an activity that
 * each test then builds itself with Robolectric. Every button on those screens is pressed, and the
 * listener log, the market intents started, the click-tracking hits and the reports kept by the
 * stub server are checked. The more-apps page and a wrapper that never becomes ready are covered
 * too. Each test begins with freshProcess, and heard gathers callbacks from every screen opened
 * for the same wrapper.
 */
package com.beldedor.ads;

import static com.beldedor.testsupport.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldedor.ads.adapter.exit.impl.ListExitAdapter;
import com.beldedor.ads.adapter.exit.impl.SingleExitAdapter;
import com.beldedor.ads.adapter.exit.inner.AppsAdsActivity;
import com.beldedor.ads.adapter.exit.inner.list.InnerListAd;
import com.beldedor.ads.adapter.exit.inner.list.InnerListExitAdActivity;
import com.beldedor.ads.adapter.exit.inner.single.InnerSingleExitAd;
import com.beldedor.ads.adapter.exit.inner.single.InnerSingleExitAdActivity;
import com.beldedor.ads.manager.config.AdConfig;
import com.beldedor.ads.storage.FileStore;
import com.beldedor.ads.wrapper.exit.BeldedorExitAdListener;
import com.beldedor.ads.wrapper.exit.BeldedorExitWrapper;
import com.beldedor.testsupport.StubServerRule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The exit ad (single poster and list), the more-apps page, and an exit ad
 * that has nothing to show.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitAdTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    /**
     * Callback names from the wrapper's listener, in order; screens the test builds from the shown
     * intent still report here.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        freshProcess();
    }

    @Test
    public void singlePosterExitAd() throws Exception {
        JSONObject cfg = config();
        // Type single makes show() start InnerSingleExitAdActivity.
        cfg.getJSONObject("ads_config").getJSONObject("exit_ads").put("exit_ads_type", "single");
        // serveInnerAds hosts the inner ads' files, and the config it returns is the one whose
        // posters are awaited.
        BeldedorExitWrapper wrapper = startWithPosters(serveInnerAds(stub.server(), cfg));

        wrapper.show();
        // Running the main looper lets any work that show posted finish before the started
        // activity is read.
        idle();
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(InnerSingleExitAdActivity.class.getName(), shown.getComponent().getClassName());
        waitForReport(stub.server(), "_NEW_ETA_SHOW");

        // Only when the screen is created do onDisplayed and SHOWOK follow the SHOW that show()
        // reported.
        Activity screen = open(InnerSingleExitAdActivity.class, shown);
        assertEquals("[displayed]", heard.toString());
        waitForReport(stub.server(), "_NEW_ETA_SHOWOK");
        Bitmap poster = ((BitmapDrawable) ((ImageView) view(screen, "ad_inner_exit_single_image")).getDrawable()).getBitmap();
        // In portrait the poster drawn is the one 64 pixels tall; the landscape check below
        // measures width instead.
        assertEquals("portrait poster", 64, poster.getHeight());

        view(screen, "ad_inner_exit_single_image").performClick();
        Uri market = shadowOf(screen).getNextStartedActivity().getData();
        assertEquals("market", market.getScheme());
        // The ad drawn is chosen at run time, so the expected click hit is derived from the market
        // link: blockpuzzle means a1, anything else a2.
        String click = "http://files.sdk.example/click?ad=" + (market.toString().endsWith("blockpuzzle") ? "a1" : "a2");
        waitFor("the click-tracking hit", () -> stub.server().kept("clicks").contains(click));
        waitForReport(stub.server(), "_NEW_INNER_CLICK");

        // More opens AppsAdsActivity; Yes then finishes the screen with onExit.
        view(screen, "ad_inner_exit_single_button_more").performClick();
        assertEquals(AppsAdsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        view(screen, "ad_inner_exit_single_button_yes").performClick();
        assertTrue(screen.isFinishing());
        assertEquals("[displayed, clicked, more, exit]", heard.toString());

        heard.clear();
        // Each press finishes its screen, so every further button gets a freshly opened one.
        screen = open(InnerSingleExitAdActivity.class, shown);
        view(screen, "ad_inner_exit_single_button_cancel").performClick();
        assertTrue(screen.isFinishing());
        // Back on a screen counts as cancel, just like the Cancel button.
        open(InnerSingleExitAdActivity.class, shown).onBackPressed();
        assertEquals("[displayed, cancel, displayed, cancel]", heard.toString());

        // Turned to landscape, the screen stays and re-lays its poster: one onDisplayed.
        heard.clear();
        // The controller is kept so the same activity can be put through a configuration change.
        ActivityController<InnerSingleExitAdActivity> turned = Robolectric.buildActivity(InnerSingleExitAdActivity.class, new Intent(shown)).setup();
        screen = turned.get();
        // setQualifiers adds landscape to the configuration, and configurationChange then delivers
        // it.
        RuntimeEnvironment.setQualifiers("+land");
        turned.configurationChange();
        // Same instance: the screen took the change itself instead of being recreated, so
        // onDisplayed is not fired again.
        assertSame(screen, turned.get());
        poster = ((BitmapDrawable) ((ImageView) view(screen, "ad_inner_exit_single_image")).getDrawable()).getBitmap();
        assertEquals("landscape poster", 64, poster.getWidth());
        assertEquals("[displayed]", heard.toString());

        // The shared, loaded ad answers another load at once; a zero-weight ad is never drawn.
        List<String> answers = new ArrayList<>();
        // The adapter answers before load returns because it already holds a loaded ad.
        SingleExitAdapter.getInstance().load(answering(answers));
        assertEquals("[loaded]", answers.toString());
        // The first inner ad gets weight 0 and the second weight 1, so the load below can only
        // pick the second, a2.
        weigh(0, 1);
        InnerSingleExitAd single = new InnerSingleExitAd(app());
        single.load();
        assertEquals("a2", single.getAdInfo().adId);
    }

    @Test
    public void listExitAd() throws Exception {
        JSONObject cfg = config();
        // list_number 3 asks for up to three rows.
        cfg.getJSONObject("ads_config").getJSONObject("exit_ads").put("exit_ads_type", "list").put("list_number", 3);
        JSONArray ads = cfg.getJSONArray("inner_ads_list");
        // a3 is a copy of the second ad's JSON with every a2 turned into a3 and its title changed,
        // so it differs from a2 only there.
        ads.put(new JSONObject(ads.getJSONObject(1).toString().replace("a2", "a3").replace("Tile Match", "No Icon")));
        // The files are served while a3 still shares a2's icon; afterwards a3's icon URL is
        // changed to one the server never hosted, and the config is served again.
        serveInnerAds(stub.server(), cfg);
        // a3's icon is not in the package: the list leaves a3 out.
        ads.getJSONObject(2).put("icon", "http://files.sdk.example/inner/missing.png");
        stub.server().setConfig("online_config", cfg.toString());
        BeldedorExitWrapper wrapper = startWithPosters(cfg);

        wrapper.show();
        idle();
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(InnerListExitAdActivity.class.getName(), shown.getComponent().getClassName());
        Activity dialog = open(InnerListExitAdActivity.class, shown);
        ListView list = (ListView) view(dialog, "ad_inner_exit_list_list");
        ListAdapter rows = list.getAdapter();
        // Three rows are asked for, but a3's icon is not on disk, so only a1 and a2 are listed.
        assertEquals(2, rows.getCount());
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built through the adapter directly, with no recycled view.
            View row = rows.getView(i, null, list);
            String title = ((TextView) view(row, dialog, "ad_inner_exit_list_item_title")).getText().toString();
            titles.add(title);
            assertNotNull(((ImageView) view(row, dialog, "ad_inner_exit_list_item_icon")).getDrawable());
            // Each row's Free button opens the market link and sends that ad's click-tracking hit.
            view(row, dialog, "ad_inner_exit_list_item_free").performClick();
            String pkg = title.equals("Block Puzzle") ? "blockpuzzle" : "tilematch";
            assertEquals("market://details?id=com.example." + pkg, shadowOf(dialog).getNextStartedActivity().getDataString());
            String click = "http://files.sdk.example/click?ad=" + (pkg.equals("blockpuzzle") ? "a1" : "a2");
            waitFor("the click-tracking hit of " + title, () -> stub.server().kept("clicks").contains(click));
        }
        // Two distinct titles, so each ad appears once.
        assertEquals(2, titles.size());
        waitForReport(stub.server(), "_NEW_INNER_CLICK");

        view(dialog, "ad_inner_exit_list_button_more").performClick();
        assertEquals(AppsAdsActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        view(dialog, "ad_inner_exit_list_button_yes").performClick();
        assertTrue(dialog.isFinishing());
        // Cancel and the close icon each finish a newly opened dialog with onCancel.
        for (String button : new String[] {"ad_inner_exit_list_button_cancel", "ad_inner_exit_list_close"}) {
            dialog = open(InnerListExitAdActivity.class, shown);
            view(dialog, button).performClick();
            assertTrue(dialog.isFinishing());
        }
        open(InnerListExitAdActivity.class, shown).onBackPressed();
        // The two clicks come from the two rows; each reopened dialog adds displayed then cancel,
        // the last one from the back press.
        assertEquals("[displayed, clicked, clicked, more, exit, displayed, cancel, displayed, cancel, displayed, cancel]",
                heard.toString());

        // The shared, loaded list answers another load at once; a zero-weight ad is never drawn.
        List<String> answers = new ArrayList<>();
        ListExitAdapter.getInstance().load(answering(answers));
        assertEquals("[loaded]", answers.toString());
        weigh(0, 1, 0);
        InnerListAd one = new InnerListAd(app());
        one.setCount(1);
        // With a1 and a3 at weight 0, the single ad asked for by setCount(1) must be a2.
        one.loadAds();
        assertEquals("a2", one.getAdList().get(0).adId);
    }

    /**
     * Weights are set by position in AdConfig's inner ad list, the config's order; giving more
     * weights than there are ads throws.
     */
    private static void weigh(int... weights) {
        for (int i = 0; i < weights.length; i++) {
            AdConfig.getInstance().getInnerAds().get(i).weight = weights[i];
        }
    }

    @Test
    public void moreAppsPage() throws Exception {
        startSdk(stub.server());
        AppsAdsActivity page = Robolectric.buildActivity(AppsAdsActivity.class).setup().get();
        assertEquals("More games", ((TextView) view(page, "ad_apps_ads_title")).getText().toString());
        WebView web = (WebView) view(page, "ad_apps_ads_webview");
        ShadowWebView shadowWeb = shadowOf(web);
        Uri loaded = Uri.parse(shadowWeb.getLastLoadedUrl());
        // The URL is compared without its query, whose parameters are checked one by one below.
        assertEquals("http://files.sdk.example/more", loaded.getScheme() + "://" + loaded.getHost() + loaded.getPath());
        assertEquals(app().getPackageName(), loaded.getQueryParameter("__pkg"));
        assertEquals("1020", loaded.getQueryParameter("__sdk_ver"));
        assertEquals("stub-1", loaded.getQueryParameter("__config_ver"));

        // Without a store app a market: link opens the store's web page; with one, the store.
        String market = "market://details?id=com.example.tilematch";
        // With no activity for the market link, the client takes over the URL and loads the
        // store's https page in the WebView.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, market));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.tilematch", shadowWeb.getLastLoadedUrl());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        // Once an activity resolves ACTION_VIEW for the market link, the same call starts that
        // activity instead.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, market);
        assertEquals(market, shadowOf(page).getNextStartedActivity().getDataString());

        // An empty tag name gives the string ad_apps_title.
        stub.server().setConfig("online_config", config("more_list", "[{\"tag_name\":\"\",\"url\":\"http://files.sdk.example/more\"}]").toString());
        // init fetches the config again, this time with a more_list entry whose tag_name is empty.
        BeldedorAdsSdk.init(app());
        // The page reads its title when created, so it is built only after the new config has
        // reached AdConfig.
        waitFor("the config without a tag name", () -> "".equals(AdConfig.getInstance().getMoreAppsTitle()));
        page = Robolectric.buildActivity(AppsAdsActivity.class).setup().get();
        assertEquals("More Apps", ((TextView) view(page, "ad_apps_ads_title")).getText().toString());
    }

    @Test
    public void nothingCachedIsNeverReady() throws Exception {
        // The config names inner ads, but the files host has none of their files.
        startSdk(stub.server());
        // flushWorker first, so readiness is checked after the SDK's background work instead of
        // before it.
        flushWorker();
        assertNotReadyAndShowsNothing();
    }

    @Test
    public void noInnerAdsConfiguredIsNeverReady() throws Exception {
        // An empty inner_ads_list, with the single type set so the exit ad still has a concrete
        // mode.
        JSONObject cfg = config("inner_ads_list", "[]");
        cfg.getJSONObject("ads_config").getJSONObject("exit_ads").put("exit_ads_type", "single");
        stub.server().setConfig("online_config", cfg.toString());
        startSdk(stub.server());
        assertNotReadyAndShowsNothing();
    }

    private void assertNotReadyAndShowsNothing() throws Exception {
        BeldedorExitWrapper wrapper = wrapper();
        // Checked before and after the main looper runs, so readiness set by a posted step would
        // also be caught.
        assertFalse(wrapper.isReady());
        idle();
        assertFalse(wrapper.isReady());
        // show on a wrapper that is not ready starts no activity, reports no SHOW and calls no
        // listener method.
        wrapper.show();
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(0, reported(stub.server(), "_NEW_ETA_SHOW"));
        assertTrue(heard.isEmpty());
    }

    /**
     * Starts the SDK, waits for every poster of the config on disk, and waits until the exit ad
     * is ready: the preload right after parsing ran before the posters were there.
     */
    private BeldedorExitWrapper startWithPosters(JSONObject cfg) throws Exception {
        startSdk(stub.server());
        JSONArray ads = cfg.getJSONArray("inner_ads_list");
        // Both posters of each ad, img_h and img_v, must be cached before readiness is awaited.
        for (int i = 0; i < ads.length(); i++) {
            for (String key : new String[] {"img_h", "img_v"}) {
                String url = ads.getJSONObject(i).getString(key);
                waitFor(url, () -> FileStore.getCacheFile(url).isFile());
            }
        }
        BeldedorExitWrapper wrapper = wrapper();
        waitFor("the exit ad ready", wrapper::isReady);
        return wrapper;
    }

    private BeldedorExitWrapper wrapper() {
        // Every call makes a new wrapper with its own listener, all writing into heard.
        BeldedorExitWrapper wrapper = new BeldedorExitWrapper(app());
        wrapper.setBeldedorExitAdListener(new BeldedorExitAdListener() {
            @Override
            public void onDisplayed() {
                heard.add("displayed");
            }

            @Override
            public void onClicked() {
                heard.add("clicked");
            }

            @Override
            public void onClickedMore() {
                heard.add("more");
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }

            @Override
            public void onExit() {
                heard.add("exit");
            }
        });
        return wrapper;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Each build gets its own copy of the intent, so one screen cannot alter what the next one
        // is built from.
        return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
    }

    private static View view(Activity activity, String id) {
        return view(activity.getWindow().getDecorView(), activity, id);
    }

    private static View view(View root, Activity activity, String id) {
        // getIdentifier looks the id up by name in the app's package; an unknown name finds no
        // view, and the assertion message names the id.
        View v = root.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
        assertNotNull(id, v);
        return v;
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
