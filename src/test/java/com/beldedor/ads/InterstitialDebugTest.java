/*
 * Tests the interstitial debug list that the wrapper opens from a host activity. openDebug starts
 * it, builds the started intent with Robolectric and idles the main looper so the list is filled
 * before it is read. The first test reads one row's per-network marks and taps two networks, and
 * the second checks the case with no interstitial config. placement, aff, readyAds and id come
 * from InterstitialAdTest; the private start here is a copy of the one there.
 */
package com.beldedor.ads;

import static com.beldedor.ads.InterstitialAdTest.*;
import static com.beldedor.testsupport.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.beldedor.ads.wrapper.interstitial.BeldedorInterstitialDebugActivity;
import com.beldedor.ads.wrapper.interstitial.InterstitialAdWrapper;
import com.beldedor.testsupport.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.ads.StandInAdActivity;

/**
 * The interstitial debug screen the host app opens through the wrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialDebugTest {
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void freshStrategies() {
        freshProcess();
    }

    @Test
    public void listsPlacementsWithMarksAndShowsAReadyAdOnTap() throws Exception {
        start(placement("t7_dbg", "", aff("admob", "ca-dbg"), aff("inner", "inner-dbg")) + ","
                + placement("t7_dbg2", "", aff("facebook", "fb-dbg")));
        // Waiting for admob to load is what makes its ready mark a check.
        waitFor("t7_dbg's admob loaded", () -> !readyAds("t7_dbg").isEmpty());

        ActivityController<BeldedorInterstitialDebugActivity> debug = openDebug("t7_dbg");
        ListView list = debug.get().findViewById(id("ad_interstitial_debug_listView"));
        // One row per placement; their order is not assumed, so the row is picked by what its
        // item's toString ends with.
        assertEquals(2, list.getAdapter().getCount());
        int row = list.getAdapter().getItem(0).toString().endsWith("t7_dbg") ? 0 : 1;
        View item = list.getAdapter().getView(row, null, list);
        assertEquals("广告位：t7_dbg", text(item, "placement"));
        // Each network has three marks, sdk_, server_ and ready_; admob is loaded, so all three
        // are checks.
        assertEquals("✔✔✔", text(item, "sdk_admob") + text(item, "server_admob") + text(item, "ready_admob"));
        // inner is in t7_dbg's affs but nothing was loaded for it: the first two marks are checks,
        // the third a cross.
        assertEquals("✔✔✘", text(item, "sdk_inner") + text(item, "server_inner") + text(item, "ready_inner"));
        // vungle is not in t7_dbg's affs, so only its first mark is a check.
        assertEquals("✔✘✘", text(item, "sdk_vungle") + text(item, "server_vungle") + text(item, "ready_vungle"));

        // Tapping a network with no ready ad starts no screen.
        item.findViewById(id("ad_interstitial_debug_layout_inner")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("nothing ready to show", shadowOf(app()).getNextStartedActivity());
        item.findViewById(id("ad_interstitial_debug_layout_admob")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = shadowOf(app()).getNextStartedActivity();
        assertEquals(StandInAdActivity.class.getName(), shown.getComponent().getClassName());
        // The debug screen is taken down at the end of the test.
        debug.pause().stop().destroy();
    }

    @Test
    public void withoutInterstitialConfigSaysSoAndCloses() throws Exception {
        // ads_config has no interstitial section at all.
        stub.server().setConfig("online_config", config("ads_config", "{}").toString());
        startSdk(stub.server());
        ActivityController<BeldedorInterstitialDebugActivity> debug = openDebug("t7_none");
        // The screen shows a toast and finishes itself at once.
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(debug.get().isFinishing());
    }

    private void start(String placements) throws Exception {
        stub.server().setConfig("online_config",
                config("ads_config", "{\"interstitial\":{" + placements + "}}").toString());
        startSdk(stub.server());
    }

    private ActivityController<BeldedorInterstitialDebugActivity> openDebug(String placement) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The debug screen is started from the host activity, so its intent is read from the
        // host's shadow.
        new InterstitialAdWrapper(app(), placement).showInterstitialDebugActivity(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(BeldedorInterstitialDebugActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<BeldedorInterstitialDebugActivity> debug =
                Robolectric.buildActivity(BeldedorInterstitialDebugActivity.class, intent).setup();
        // The idle runs the work that fills the list before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return debug;
    }

    private static String text(View item, String mark) {
        // View ids are "ad_interstitial_debug_" plus the mark, e.g.
        // ad_interstitial_debug_sdk_admob.
        return ((TextView) item.findViewById(id("ad_interstitial_debug_" + mark))).getText().toString();
    }
}
