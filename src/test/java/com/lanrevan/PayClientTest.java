/*
 * Robolectric tests of Client.init against the stub pay server. Each test builds a host activity
 * and calls init with a callback that records state, desc and whether it ran on the main thread.
 * It then polls until that record appears and checks Client's getters, PayRequest.getSafePrice and
 * the JSON bodies the server kept under "pay_config". The ref info comes either from an assets
 * file, swapped in or out through HostActivity's resources, or from Client.setRefInfo, and
 * freshClient resets Client before each test.
 */
package com.lanrevan;

import static com.beldedor.testsupport.SdkTestSupport.app;
import static com.beldedor.testsupport.SdkTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import com.beldedor.testsupport.StubServerRule;
import com.lanrevan.data.PayRequest;
import com.lanrevan.data.PriceNode;
import com.lanrevan.interfaceClass.BlueInitCallback;
import com.lanrevan.pay.Client;
import com.lanrevan.util.common.UidHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The LanreVan pay client as a host app starts it: Client.init against the stub pay server, with
 * the host's assets/LanreVan.ref (src/test/assets) or the ref info set in code.
 */
@RunWith(RobolectricTestRunner.class)
public class PayClientTest {
    /** "secret-key-1" encrypted with the key the code names, as in src/test/assets/LanreVan.ref. */
    private static final String EK = "/2joXzYP+wmvsFC7AY49FA==";

    /**
     * The rule runs around each test, so every test gets its own server and its own kept requests.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();
    /**
     * Holds the package file that resourcesWithRef writes, and deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The callback's answers: state, desc and whether it ran on the UI thread. */
    private final List<String> heard = new ArrayList<>();
    /**
     * Each answer is one "state|desc|onMain" string, so a whole run can be compared as a list.
     */
    private final BlueInitCallback callback = (state, desc) ->
            heard.add(state + "|" + desc + "|" + (Looper.myLooper() == Looper.getMainLooper()));

    /**
     * A host activity whose resources (and so assets) can be swapped once it is up, standing in
     * for an app without LanreVan.ref or with another one.
     */
    public static class HostActivity extends Activity {
        /**
         * Null keeps the activity's own resources, including the test assets; tests set it only
         * after setup, so the activity is first built normally.
         */
        Resources swapped;

        @Override
        public Resources getResources() {
            return swapped != null ? swapped : super.getResources();
        }
    }

    @Before
    public void freshClient() {
        // Client's statics outlive a test: exit drops the config, its product names and the
        // "ref info was set" flag.
        Client.exit();
    }

    @Test
    public void initWithRefFileGetsConfigFromPayServer() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // A true return only means the call was accepted; the answer comes later through the
        // callback, which waitFor lets run by idling the main looper.
        assertTrue(Client.init(activity, callback));
        waitFor("init callback", () -> !heard.isEmpty());
        assertEquals(Arrays.asList("200|initPay succuess|true"), heard);

        assertEquals(42, Client.getProductId());
        assertEquals("1234", Client.getPromotionId());
        assertEquals("th", Client.getLocalLan());
        assertEquals("secret-key-1", Client.getEncrypt());
        // The uid Client reports is the one UidHelper derives from the same activity.
        assertEquals(UidHelper.getUid(activity), Client.getUid());
        assertEquals(500, PayRequest.getSafePrice("THB", "500"));
        // A THB price missing from the config's charge list gives 0.
        assertEquals(0, PayRequest.getSafePrice("THB", "7"));
        // TRF prices map to charge-list keys (stubs/data/pay.json's trfPriceList).
        assertEquals(100, PayRequest.getSafePrice("TRF", "3"));
        assertEquals(500, PayRequest.getSafePrice("TRF", "15"));
        assertEquals(1000, PayRequest.getSafePrice("TRF", "30"));
        assertEquals(0, PayRequest.getSafePrice("TRF", "100"));

        // The first kept body is the config request that init sent; its fields come from the ref
        // file.
        JSONObject request = configRequests().get(0);
        assertEquals("42", request.optString("productId"));
        assertEquals("1234", request.optString("promotionId"));
        assertEquals("secret-key-1", request.optString("key"));
        // netMode "0" is the first mode tried, and here it is answered at once.
        assertEquals("0", request.optString("netMode"));
        assertEquals(Client.getUid(), request.optString("uid"));
    }

    @Test
    public void missingOrUndecryptableRefFileGives404() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        activity.swapped = Resources.getSystem(); // no LanreVan.ref among its assets
        // With no ref file, init returns false straight away.
        assertFalse(Client.init(activity, callback));

        // This ref file is found, yet init still refuses with the same 404 description as when the
        // file is missing.
        activity.swapped = resourcesWithRef("<LanreVan><lang>TH</lang><ek>AAAAAAAAAAAAAAAAAAAAAA==</ek>"
                + "<productId>42</productId><promotionId>1234</promotionId></LanreVan>");
        assertFalse(Client.init(activity, callback));

        shadowOf(Looper.getMainLooper()).idle(); // the toasts
        // Both refusals answer through the callback on the main thread, once each.
        assertEquals(Arrays.asList("404|miss file LanreVan.ref|true", "404|miss file LanreVan.ref|true"), heard);
        // No config request reached the server, because both refusals happen before any network
        // call.
        assertTrue(configRequests().isEmpty());
    }

    @Test
    public void refusedOrDownPayServerTriesAllNetModes() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // From here the pay server answers every config request with status 503.
        stub.server().setConfig("pay", "{\"status\":\"503\"}");

        assertTrue(Client.init(activity, callback));
        waitFor("refused init", () -> !heard.isEmpty());
        assertEquals("503|initPay failed|true", heard.get(0));
        // Init sends one request per netMode, 0 to 3 in that order, and calls back only once,
        // after the last one fails, with the server's 503.
        assertEquals(Arrays.asList("0", "1", "2", "3"),
                configRequests().stream().map(r -> r.optString("netMode")).collect(Collectors.toList()));

        // The pay server is down: the proxy's port no longer answers.
        int closedPort;
        // Port 0 asks the system for a free port; once the try block closes the socket nothing
        // listens there, so connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // Pointing the HTTP proxy at that port makes every request fail to connect, and init
        // reports this as 404 rather than as a server status.
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        assertTrue(Client.init(activity, callback));
        waitFor("init with the server down", () -> heard.size() == 2);
        assertEquals("404|initPay failed|true", heard.get(1));
    }

    @Test
    public void nullActivityOrCallbackIsReportedThenRejected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both null cases throw IllegalArgumentException from init itself.
        assertThrows(IllegalArgumentException.class, () -> Client.init(null, callback));
        assertThrows(IllegalArgumentException.class, () -> Client.init(activity, null));

        // Each rejection is still sent to the "pay_stat" endpoint as a type 14 error, so the test
        // waits for two such reports; the callback is not called.
        waitFor("two error reports", () -> stub.server().kept("pay_stat").stream()
                .filter(r -> r.contains("Activit or callback is null") && r.contains("\"type\":\"14\"")).count() == 2);
        assertTrue(heard.isEmpty());
    }

    @Test
    public void setRefInfoSkipsRefFileAndExitDropsConfigAndPrices() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // With setRefInfo done first, the missing file must not cause a refusal.
        activity.swapped = Resources.getSystem(); // no LanreVan.ref: init must not need it

        // The spaces around the language are trimmed, as getLocalLan then returns "VN".
        Client.setRefInfo(" VN ", EK, 7, "5555");
        assertTrue(Client.init(activity, callback));
        waitFor("init callback", () -> !heard.isEmpty());
        assertEquals("200|initPay succuess|true", heard.get(0));
        assertEquals(7, Client.getProductId());
        assertEquals("5555", Client.getPromotionId());
        assertEquals("VN", Client.getLocalLan());
        assertEquals("7", configRequests().get(0).optString("productId"));
        // A successful init fills the charge list.
        assertNotNull(Client.m_hashChargeList);

        Client.exit();
        // exit returns the getters to 0, "0000" and "en" and drops both hash lists.
        assertEquals(0, Client.getProductId());
        assertEquals("0000", Client.getPromotionId());
        assertEquals("en", Client.getLocalLan());
        assertNull(Client.m_hashChargeList);
        assertNull(Client.m_hashProductList);

        // The product-list form: the first default node's tip key is kept under "LanreVan".
        Client.setRefInfo("id", EK, 8, "6666", new ArrayList<>(Arrays.asList(
                new PriceNode("coins_100", "100", false), new PriceNode("coins_500", "500", true),
                new PriceNode("coins_900", "900", true))));
        assertEquals("coins_500", Client.m_hashProductList.get("LanreVan"));
        // productNameList keeps the node names in the order they were given.
        assertArrayEquals(new String[] {"coins_100", "coins_500", "coins_900"}, Client.productNameList);
        // A second call adds to the list: the names array grows with it.
        Client.setRefInfo("id", EK, 8, "6666", new ArrayList<>(Arrays.asList(new PriceNode("coins_2000", "2000", false))));
        assertArrayEquals(new String[] {"coins_100", "coins_500", "coins_900", "coins_2000"}, Client.productNameList);
        assertTrue(Client.init(activity, callback));
        waitFor("second init callback", () -> heard.size() == 2);
        assertEquals("200|initPay succuess|true", heard.get(1));
        // The second kept config request carries the product-list form's productId and
        // promotionId.
        assertEquals("8", configRequests().get(1).optString("productId"));
        assertEquals("6666", configRequests().get(1).optString("promotionId"));

        // After exit, init without setRefInfo reads LanreVan.ref again.
        Client.exit();
        assertNull(Client.productNameList);
        // Clearing the swap restores the activity's own assets, so the file's productId 42 is sent
        // again.
        activity.swapped = null;
        assertTrue(Client.init(activity, callback));
        waitFor("init after exit", () -> heard.size() == 3);
        assertEquals("200|initPay succuess|true", heard.get(2));
        assertEquals("42", configRequests().get(2).optString("productId"));
    }

    private List<JSONObject> configRequests() {
        // Each kept body is parsed as JSON; a body that is not JSON fails the test and shows its
        // raw text.
        return stub.server().kept("pay_config").stream().map(r -> {
            try {
                return new JSONObject(r);
            } catch (Exception e) {
                throw new AssertionError(r, e);
            }
        }).collect(Collectors.toList());
    }

    /** The system's resources with one more asset package holding assets/LanreVan.ref. */
    private Resources resourcesWithRef(String ref) throws Exception {
        // The package is a zip holding only assets/LanreVan.ref, which ApkAssets can load as an
        // asset package.
        File apk = tmp.newFile("ref.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/LanreVan.ref"));
            zip.write(ref.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        Resources system = Resources.getSystem();
        AssetManager.Builder assets = new AssetManager.Builder();
        // The system's packages are copied first so framework resources still resolve, and the new
        // package is added last.
        for (ApkAssets apkAssets : system.getAssets().getApkAssets()) {
            assets.addApkAssets(apkAssets);
        }
        assets.addApkAssets(ApkAssets.loadFromPath(apk.getPath()));
        // Display metrics and configuration come from the system resources, so the result behaves
        // like them apart from the added asset.
        return new Resources(assets.build(), system.getDisplayMetrics(), system.getConfiguration());
    }
}
