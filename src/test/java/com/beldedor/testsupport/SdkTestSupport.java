/*
 * Test helpers that drive the SDK end to end against StubServer. freshProcess clears the SDK's
 * static state. startSdk registers a fake advertising-id service, calls init and blocks until the
 * config is cached and the worker queue has run. serveInnerAds generates PNG posters and an icon
 * zip, serves them, and rewrites the config with their sizes and md5s. The waits poll in real
 * time, and each wait idles the main looper so callbacks the SDK posts there get to run; reported
 * and waitForReport count what the server kept at its "report" endpoint.
 */
package com.beldedor.testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;


import com.beldedor.ads.BeldedorAdsSdk;
import com.beldedor.ads.adapter.LoadCallback;
import com.beldedor.ads.adapter.exit.impl.ListExitAdapter;
import com.beldedor.ads.adapter.exit.impl.SingleExitAdapter;
import com.beldedor.ads.adapter.interstitial.base.VungleInterstitialAd;
import com.beldedor.ads.adapter.video.base.MobvistaRewardVideoAdapter;
import com.beldedor.ads.adapter.video.base.UnityRewardVideoAdapter;
import com.beldedor.ads.adapter.video.base.VungleRewardVideoAdapter;
import com.beldedor.ads.manager.adtypes.OnlineConfig;
import com.beldedor.ads.manager.config.AdConfig;
import com.beldedor.ads.manager.strategy.RequestStrategyFactory;
import com.beldedor.ads.request.AbtConfigManager;
import com.beldedor.ads.storage.ResourceDownloader;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.PrefsStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StubServer;

/**
 * What the tests do as the host app: start the SDK against the stub server and wait for its
 * threads, serve the inner ads' images, read back the events the report host received.
 */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper and waits until cond holds (at most 60 s: a first start on a busy machine is slow).
     */
    public static void waitFor(String what, BooleanSupplier cond) {
        // Counted in real sleeps: Robolectric's clock stands still while the test waits.
        for (int i = 0; i < 3000; i++) {
            // Idling first runs whatever the SDK posted to the main thread, so a condition set
            // from a main-thread callback can turn true.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt status is kept and the loop goes on polling rather than ending the
                // wait early.
                Thread.currentThread().interrupt();
            }
        }
        // fail throws an AssertionError, so the caller never continues with the condition still
        // false.
        fail("timed out waiting for " + what);
    }

    /**
     * Waits until the "ad_sdk" worker has run everything posted before this call.
     */
    public static void flushWorker() throws InterruptedException {
        final CountDownLatch latch = new CountDownLatch(1);
        AdSdkUtils.postWorker(latch::countDown);
        // A 20 s wait with no countdown fails the test instead of letting it hang.
        if (!latch.await(20, TimeUnit.SECONDS)) {
            fail("worker did not run");
        }
        // Worker tasks may post their results to the main thread; idling here runs those too
        // before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What a new process of the host app starts with. Robolectric keeps one class loader for all
     * tests, so the SDK's singletons would otherwise keep an earlier test's Application, config,
     * ads and download queue (the analytics tests start their channel afresh themselves). As on a
     * device, a missing image decodes to null.
     */
    public static void freshProcess() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Each listed class has its static "instance" field set to null by reflection, so the next
        // test does not see the object an earlier test built.
        ReflectionHelpers.setStaticField(OnlineConfig.class, "instance", null);
        OnlineConfig.localDefault = false;
        // The cached request strategies are cleared so none built for an earlier config is reused.
        RequestStrategyFactory.strategies.clear();
        ReflectionHelpers.setStaticField(AbtConfigManager.class, "gameAccountId", null);
        for (Class<?> singleton : new Class<?>[] {AdConfig.class, ResourceDownloader.class,
                SingleExitAdapter.class, ListExitAdapter.class, VungleInterstitialAd.class,
                MobvistaRewardVideoAdapter.class, UnityRewardVideoAdapter.class, VungleRewardVideoAdapter.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
    }

    /**
     * The host app's start: init, then wait until the config server's answer is cached and parsed.
     */
    public static void startSdk(StubServer server) throws Exception {
        // The fake identifier service is registered before init so that a bind the SDK makes
        // during its start finds it.
        playServicesHost("test-gaid");
        BeldedorAdsSdk.init(app());
        // The "online_config" key in PrefsStore is the sign that the config answer arrived; the
        // worker is then flushed so the tasks queued by that point have run when startSdk returns.
        waitFor("the online config", () -> PrefsStore.contains(app(), "online_config"));
        flushWorker();
    }

    /**
     * The device's Play services identifier service, as the SDK's AdvertisingIdClient binds to it:
     * code 1 answers the advertising id, code 2 the opt-out flag (off).
     */
    public static void playServicesHost(final String advertisingId) {
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface checks the interface token the caller wrote first; a caller
                // with another token makes it throw instead of answering.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The reply starts with the no-exception header that the calling proxy reads
                // before the result.
                reply.writeNoException();
                // Any code other than 1 gets the int 0, which the caller reads as the opt-out flag
                // being off.
                if (code == 1) {
                    reply.writeString(advertisingId);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
        };
        // The action and package must equal those of the SDK's bind intent, since the shadow hands
        // the binder only to a bindService call with a matching intent.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), binder);
    }

    /**
     * The events the report endpoint received under that name, as decoded parameter strings.
     */
    public static long reported(StubServer server, String event) {
        // Matching "__act=<event>&" or a trailing "__act=<event>" counts only the whole name: for
        // event "show", a body with "__act=show_fail&x=1" is not counted, while "a=1&__act=show"
        // is.
        return server.kept("report").stream().filter(r -> r.contains("__act=" + event + "&") || r.endsWith("__act=" + event)).count();
    }

    /** A load callback that writes "loaded" or "error <code>" to answers. */
    public static LoadCallback answering(final List<String> answers) {
        // Answers are appended in the order the callback fires, so a list of just "loaded" means
        // one success and no error.
        return new LoadCallback() {
            @Override
            public void onLoaded() {
                answers.add("loaded");
            }

            @Override
            public void onError(int errCode) {
                answers.add("error " + errCode);
            }
        };
    }

    public static void waitForReport(StubServer server, String event) {
        // The description names the event, so a timeout message says which report was missing.
        waitFor(event + " at the report endpoint", () -> reported(server, event) > 0);
    }

    /**
     * The stub server's default config with the given top-level keys replaced.
     */
    public static JSONObject config(String... keysAndJson) throws Exception {
        // Each call starts again from the resource file, so edits from earlier calls are not
        // carried over.
        JSONObject config = new JSONObject(resource("stubs/online_config.json"));
        for (int i = 0; i < keysAndJson.length; i += 2) {
            // Arguments alternate key and JSON text. Wrapping the text as the value of "v" lets
            // one parse accept any JSON value: "[]" puts an empty JSONArray, "3" the number 3 and
            // "\"x\"" the string x. An odd count throws ArrayIndexOutOfBoundsException at the last
            // key.
            config.put(keysAndJson[i], new JSONObject("{\"v\":" + keysAndJson[i + 1] + "}").get("v"));
        }
        return config;
    }

    /**
     * Serves real images for the config's inner ads (posters in two colours per ad, icons in the
     * resource zip) and writes their true sizes and md5s into the config.
     */
    public static JSONObject serveInnerAds(StubServer server, JSONObject config) throws Exception {
        JSONArray ads = config.getJSONArray("inner_ads_list");
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        // The zip is closed before toByteArray, so the bytes include the archive's closing
        // directory and the size and md5 below describe a complete file.
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                // Landscape 64 by 36 for img_h and portrait 36 by 64 for img_v, each one solid
                // colour.
                serveImage(server, ad, "img_h", png(64, 36, Color.rgb(30, 90, 200)));
                serveImage(server, ad, "img_v", png(36, 64, Color.rgb(200, 60, 40)));
                String icon = ad.getString("icon");
                // The entry keeps only the text after the last slash of the icon URL, so an icon
                // at a/res/star.png is stored as icons/star.png. A URL with no slash keeps its
                // whole text, because lastIndexOf gives -1 and substring then starts at 0.
                zip.putNextEntry(new ZipEntry("icons/" + icon.substring(icon.lastIndexOf('/') + 1)));
                zip.write(png(16, 16, Color.rgb(40, 160, 60)));
                zip.closeEntry();
            }
        }
        byte[] pkg = zipBytes.toByteArray();
        // Only the URL's path is used as the file key; the host part is ignored.
        server.putFile(path(config.getString("inner_ads_resource")), pkg);
        config.put("inner_ads_resource_size", pkg.length);
        config.put("inner_ads_resource_md5", md5(pkg));
        // The config is stored as a string, so later edits to the returned object reach the server
        // only through another setConfig.
        server.setConfig("online_config", config.toString());
        return config;
    }

    private static void serveImage(StubServer server, JSONObject ad, String key, byte[] data) throws Exception {
        server.putFile(path(ad.getString(key)), data);
        // Size and md5 go next to the URL key, as img_h_size and img_h_md5 for "img_h".
        ad.put(key + "_size", data.length);
        ad.put(key + "_md5", md5(data));
    }

    private static String path(String url) {
        // getPath keeps only the path and drops scheme, host, query and fragment.
        return java.net.URI.create(url).getPath();
    }

    public static byte[] png(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 does not change the bytes.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static String md5(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        // Signum 1 reads the digest as a positive number, and %032x pads it back to 32 hex digits,
        // since a digest starting with zero bytes would otherwise print shorter.
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String resource(String name) throws Exception {
        // The name is looked up from the root of the test class path.
        try (InputStream in = SdkTestSupport.class.getClassLoader().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
