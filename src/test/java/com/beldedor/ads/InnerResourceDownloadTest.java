/*
 * Checks how the SDK downloads inner-ad resources, end to end against the stub server. The first
 * test edits a served config and seeds the cache directory before the SDK starts: a half-finished
 * poster with its .tmp and .tmp.piece files, a stale poster, and a poster with a wrong md5. It
 * then checks what ends up on disk and which paths the server was asked for. The second test
 * drives DownQueue directly with its own callback. It checks that a zero-size entry still ends as
 * success, and that cancel stops a download whose work sits behind held worker tasks.
 */
package com.beldedor.ads;

import static com.beldedor.testsupport.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.beldedor.ads.storage.FileStore;
import com.beldedor.ads.tool.AdSdkUtils;
import com.beldedor.ads.tool.down.DownQueue;
import com.beldedor.ads.tool.down.DownloadInfo;
import com.beldedor.testsupport.StubServerRule;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubServer;

/**
 * The inner ads' package and posters downloaded after the config is parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class InnerResourceDownloadTest {
    /**
     * A new stub server for each test; kept(name) is read back below as the list of paths the
     * server was asked for under that name.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from what freshProcess sets up rather than
        // from the last test's statics.
        freshProcess();
    }

    @Test
    public void configBringsPackageAndPostersResumesAndDropsWrongMd5() throws Exception {
        StubServer server = stub.server();
        // entries 0 and 1 of inner_ads_list are edited in place below, and the edits only reach
        // the SDK through the setConfig call after them.
        JSONObject cfg = serveInnerAds(server, config());
        JSONObject a1 = cfg.getJSONArray("inner_ads_list").getJSONObject(0);
        JSONObject a2 = cfg.getJSONArray("inner_ads_list").getJSONObject(1);

        // a1's landscape poster was stopped half way: its .tmp holds other bytes than the served
        // first half, so only a Range request from the saved offset gives the md5 the config names.
        String resumedUrl = a1.getString("img_h");
        // Worked trace for a served length N of 1001: half is 500 (integer division), before is
        // 500 bytes of 0x55, and spliced is those 500 bytes followed by served[500..1000].
        byte[] served = png(64, 36, Color.rgb(10, 20, 30));
        int half = served.length / 2;
        byte[] before = new byte[half];
        Arrays.fill(before, (byte) 0x55);
        ByteArrayOutputStream spliced = new ByteArrayOutputStream();
        spliced.write(before);
        spliced.write(served, half, served.length - half);
        server.putFile("/inner/a1_h.jpg", served);
        // The size is the full served length, but the md5 is of spliced. A full download (served
        // as is) would fail the check, while resuming at offset half keeps before and matches it.
        a1.put("img_h_size", served.length).put("img_h_md5", md5(spliced.toByteArray()));
        File resumed = cacheFile(resumedUrl);
        Files.write(new File(resumed.getPath() + ".tmp").toPath(), before);
        // The piece file holds the url, the total length, and one range line "half end 0" with an
        // inclusive end; for N = 1001 that line is "500 1000 0".
        Files.write(new File(resumed.getPath() + ".tmp.piece").toPath(), (resumedUrl + "\n" + served.length
                + "\n" + half + " " + (served.length - 1) + " 0\n").getBytes(StandardCharsets.UTF_8));
        // a2's landscape poster is on disk but stale (its md5 differs): it is fetched again.
        Files.write(cacheFile(a2.getString("img_h")).toPath(), "stale".getBytes(StandardCharsets.UTF_8));
        // a1's portrait poster is served with a wrong md5 in the config.
        a1.put("img_v_md5", "0123456789abcdef0123456789abcdef");
        // Set only after every edit to a1 and a2, since the config is sent as a string.
        server.setConfig("online_config", cfg.toString());

        // Started only after the disk is seeded, so the SDK's first pass finds the .tmp,
        // .tmp.piece and stale files.
        startSdk(server);
        // The queue runs one file at a time in config order; a2's portrait poster comes last.
        waitFor("the last poster", () -> FileStore.getCacheFile(a2.optString("img_v")).isFile());

        // The package is saved under files/ad_package as the md5 of the resource url plus ".zip",
        // and its bytes must match inner_ads_resource_md5.
        File pkg = new File(app().getFilesDir(), "ad_package/" + md5(cfg.getString("inner_ads_resource")
                .getBytes(StandardCharsets.UTF_8)) + ".zip");
        assertEquals(cfg.getString("inner_ads_resource_md5"), md5(Files.readAllBytes(pkg.toPath())));
        for (JSONObject ad : new JSONObject[] {a1, a2}) {
            // Icons are read through getResFile, posters through getCacheFile; 16 is the width the
            // test expects of each served icon.
            Bitmap icon = BitmapFactory.decodeFile(FileStore.getResFile(ad.getString("icon")).getPath());
            assertNotNull("icon of " + ad.getString("id"), icon);
            assertEquals(16, icon.getWidth());
        }
        // The test's own path rule (cacheFile) must agree with FileStore, or the seeded .tmp files
        // would not have been found.
        assertEquals(resumed, FileStore.getCacheFile(resumedUrl));
        // The result equals spliced, so the 0x55 half came from the .tmp file and only the tail
        // was fetched.
        assertArrayEquals(spliced.toByteArray(), Files.readAllBytes(resumed.toPath()));
        // Exactly one request for this path: the ranged fetch, with no full fetch before or after
        // it.
        assertEquals(1, server.kept("files").stream().filter("/inner/a1_h.jpg"::equals).count());
        // Once the file is complete, its piece record is gone.
        assertFalse(new File(resumed.getPath() + ".tmp.piece").exists());
        // The "stale" bytes were replaced by bytes matching the config's md5.
        assertEquals(a2.getString("img_h_md5"), md5(Files.readAllBytes(FileStore.getCacheFile(a2.getString("img_h")).toPath())));
        assertEquals(a2.getString("img_v_md5"), md5(Files.readAllBytes(FileStore.getCacheFile(a2.getString("img_v")).toPath())));

        // The file was requested, but neither the final file nor its .tmp is left behind once the
        // md5 check fails.
        File wrong = FileStore.getCacheFile(a1.getString("img_v"));
        assertTrue(server.kept("files").contains("/inner/a1_v.jpg"));
        assertFalse(wrong.exists());
        assertFalse(new File(wrong.getPath() + ".tmp").exists());
    }

    @Test
    public void queueEndsAnEmptyEntryAndCancelsTheRunningDownload() throws Exception {
        StubServer server = stub.server();
        startSdk(server);
        byte[] poster = png(8, 8, Color.RED);
        server.putFile("/inner/q.jpg", poster);
        String url = "http://files.sdk.example/inner/q.jpg";
        // Synchronized because the callbacks may come from a thread other than the test's.
        List<String> ended = Collections.synchronizedList(new ArrayList<>());
        // Records each end as "ok" or "failed" plus the save file's name; progress reports are
        // ignored.
        DownQueue.DownCallback heard = new DownQueue.DownCallback() {
            @Override
            public void onReceive(long completed, long total, long bytesPerSec) {
            }

            @Override
            public void onDownSuccess(DownloadInfo info) {
                ended.add("ok " + new File(info.savePath).getName());
            }

            @Override
            public void onDownFail(Exception e, int errorCode, DownloadInfo info) {
                ended.add("failed " + new File(info.savePath).getName());
            }
        };
        // An entry of no size ends at once, and the queue goes on to the next one.
        DownQueue queue = new DownQueue();
        // add only queues the entry, and addAndStart queues the second and starts, so the
        // zero-size entry runs first.
        queue.add(new DownloadInfo(url + "?empty", new File(app().getCacheDir(), "empty").getPath(), 0, heard));
        queue.addAndStart(new DownloadInfo(url, new File(app().getCacheDir(), "q").getPath(), poster.length, heard));
        waitFor("both entries ended", () -> ended.size() == 2);
        // An exact list, so both the order and the success of the zero-size entry are checked.
        assertEquals(Arrays.asList("ok empty", "ok q"), ended);

        // Cancelling the url that runs stops it: its piece, queued behind a held worker, is not fetched.
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        CountDownLatch held = new CountDownLatch(1);
        // The first worker task blocks until first is counted down, so the work that addAndStart
        // posts waits behind it.
        AdSdkUtils.postWorker(() -> await(first));
        File cancelled = new File(app().getCacheDir(), "c");
        queue.addAndStart(new DownloadInfo(url, cancelled.getPath(), poster.length, heard));
        // The second task signals held and then blocks, so work posted after it by the running
        // download cannot run before cancel.
        AdSdkUtils.postWorker(() -> {
            held.countDown();
            await(second);
        });
        first.countDown();
        held.await();
        // cancel is called while the worker is held in the second task.
        queue.cancel(url);
        second.countDown();
        flushWorker();
        // Still two ends: the cancelled download reported neither success nor failure.
        assertEquals(2, ended.size());
        // Nothing was written to the cancelled entry's save path.
        assertFalse(cancelled.exists());
    }

    /**
     * A lambda given to postWorker cannot throw InterruptedException, so it is caught here and the
     * interrupt flag is set again.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Where the SDK keeps a poster, worked out without the SDK (it is not started yet).
     */
    private static File cacheFile(String url) throws Exception {
        File dir = new File(app().getFilesDir(), "ad_cache");
        // Made here because Files.write does not create parent directories and nothing else has
        // created this one yet.
        dir.mkdirs();
        return new File(dir, md5(url.getBytes(StandardCharsets.UTF_8)));
    }
}
