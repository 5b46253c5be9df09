/*
 * Drives FacebookMessengerHelper end to end under Robolectric. share() starts a host activity, the
 * test builds FakeActivityHostActivity from that intent, and the page it runs starts the Messenger
 * intent that the tests inspect. The helper is a singleton bound to the context of its first
 * getInstance, so @Before clears it by reflection before each test. Callbacks reach one listener
 * that logs them into heard, and whether the page is finishing shows when a share is over.
 * MediaStoreStandIn answers the helper's media-store queries so that file paths can become content
 * URIs.
 */
package cn.sharesdk.facebookmessenger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.mob.tools.FakeActivityHostActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Messenger share: FacebookMessengerHelper builds the share page, the page (run in the
 * MobTools stand-in's host activity) starts Messenger's ACTION_SEND and tells the listener.
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerShareTest {
    /**
     * The text extra must be the message, a space, then this link.
     */
    private static final String LINK = "http://games.example/level/7";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Platform platform = new Platform();
    /**
     * Callbacks in arrival order; tests compare the whole list, so an extra or duplicate callback
     * fails them.
     */
    private final List<String> heard = new ArrayList<>();
    private final PlatformActionListener listener = new PlatformActionListener() {
        @Override
        public void onComplete(Platform p, int action, HashMap<String, Object> result) {
            // The suffix is added only when the callback names a Platform other than the one given
            // to init, so the check also covers which platform is reported.
            heard.add("complete " + action + (p == platform ? "" : " other platform"));
        }

        @Override
        public void onError(Platform p, int action, Throwable error) {
            heard.add("error " + action);
        }

        @Override
        public void onCancel(Platform p, int action) {
            heard.add("cancel " + action);
        }
    };
    /**
     * Page of the latest share, kept so tests can check whether it has finished.
     */
    private Activity page;

    @Before
    public void newHelper() throws Exception {
        // the helper keeps the context of its first getInstance; each test has a new Application
        Field instance = FacebookMessengerHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void linkShareSendsSubjectTextLinkAndAppId() {
        // Type 4 carries no file, only subject and text, so no EXTRA_STREAM is expected.
        Intent sent = share(4, null, null);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.orca", sent.getPackage());
        assertEquals("text/plain", sent.getType());
        assertEquals("Level 7", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Beat my score " + LINK, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(sent.hasExtra(Intent.EXTRA_STREAM));
        assertEquals("fb-app-1", sent.getStringExtra("com.facebook.orca.extra.APPLICATION_ID"));
        assertEquals(20150314, sent.getIntExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 0));
        // Exactly one completion, with action 9, for the share.
        assertEquals(Arrays.asList("complete 9"), heard);
        // With a listener, the page finishes right after starting Messenger, without waiting for a
        // result.
        assertTrue(page.isFinishing());
    }

    @Test
    public void imageVideoAudioGoAsContentUris() {
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        media.files.put("/sdcard/shot.png", 11L);
        media.files.put("/sdcard/clip.mp4", 12L);
        media.files.put("/sdcard/song.mp3", 13L);

        Intent image = share(2, "/sdcard/shot.png", null);
        assertEquals("image/*", image.getType());
        assertEquals("content://media/external/file/11", stream(image));
        // Video and audio take their file from the media path argument, and image takes it from
        // the image path argument.
        Intent video = share(6, null, "/sdcard/clip.mp4");
        assertEquals("video/*", video.getType());
        assertEquals("content://media/external/file/12", stream(video));
        Intent audio = share(5, null, "/sdcard/song.mp3");
        assertEquals("audio/*", audio.getType());
        assertEquals("content://media/external/file/13", stream(audio));

        // empty paths attach nothing
        for (Intent empty : new Intent[] {share(2, "", null), share(6, null, "")}) {
            assertNull(empty.getType());
            assertFalse(empty.hasExtra(Intent.EXTRA_STREAM));
        }

        // with no listener the page stays up until Messenger's result, then finishes
        FacebookMessengerHelper.getInstance(app).share(2, "/sdcard/shot.png", null, null, "Level 7", LINK, "Beat my score");
        page = Robolectric.buildActivity(FakeActivityHostActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertFalse(page.isFinishing());
        // Feeding back a result for the intent the page started is what lets the page finish.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
    }

    @Test
    public void messengerNotInstalledIsAnError() throws Exception {
        // Makes startActivity fail for any intent no activity resolves, as when Messenger is
        // absent; the helper reports that failure through onError.
        shadowOf(app).checkActivities(true);
        share(4, null, null);
        assertEquals(Arrays.asList("error 9"), heard);

        // once Messenger handles ACTION_SEND the same share completes
        ComponentName messenger = new ComponentName("com.facebook.orca", "com.facebook.orca.ShareHandler");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(messenger);
        // The filter must accept the send's data type and the default category, or the intent
        // would still not resolve.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(messenger, filter);
        // Clearing the log means the second share's callbacks are checked on their own.
        heard.clear();
        share(4, null, null);
        assertEquals(Arrays.asList("complete 9"), heard);
    }

    @Test
    public void prepareImageFileCopiesUntypedImage() throws Exception {
        FacebookMessengerHelper helper = FacebookMessengerHelper.getInstance(app);
        // a PNG signature and more than one copy buffer (1024 bytes) of content
        byte[] png = new byte[3000];
        for (int i = 0; i < png.length; i++) {
            // The bytes keep cycling through all values, so any reordered or shifted block shows
            // up in the comparison.
            png[i] = (byte) i;
        }
        System.arraycopy(new byte[] {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A}, 0, png, 0, 8);
        File untyped = new File(app.getFilesDir(), "shot");
        Files.write(untyped.toPath(), png);

        // The content marks the file as PNG, so the helper writes a copy next to it with .png
        // appended and returns the copy's path.
        String copy = helper.prepareImageFile(untyped.getPath());
        assertEquals(untyped.getPath() + ".png", copy);
        assertArrayEquals(png, Files.readAllBytes(new File(copy).toPath()));

        String typed = new File(app.getFilesDir(), "photo.JPG").getPath();
        // A path already ending in an image extension, here upper case, comes back unchanged, and
        // nothing is written for it: the file still does not exist afterwards.
        assertEquals(typed, helper.prepareImageFile(typed));
        assertFalse(new File(typed).exists());
    }

    /**
     * Shares as the host app does, runs the share page in its host activity and gives the intent
     * the page started (null when none).
     */
    private Intent share(int type, String imagePath, String mediaPath) {
        // init must come before share: it supplies the platform reported to the listener and the
        // app id put into the intent.
        FacebookMessengerHelper helper = FacebookMessengerHelper.getInstance(app);
        helper.init(platform, "fb-app-1");
        helper.share(type, imagePath, mediaPath, listener, "Level 7", LINK, "Beat my score");
        // The helper starts the page on the Application, so its intent is read from the app's
        // shadow; setup() then runs the page, which starts Messenger from its own activity.
        Intent host = shadowOf(app).getNextStartedActivity();
        assertNotNull("no share page started", host);
        page = Robolectric.buildActivity(FakeActivityHostActivity.class, host).setup().get();
        return shadowOf(page).getNextStartedActivity();
    }

    private static String stream(Intent intent) {
        // String.valueOf turns a missing stream into the text null, so a failed lookup fails the
        // equality check instead of throwing.
        return String.valueOf(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    /** The device's media store: knows the files put in files, by path. */
    public static class MediaStoreStandIn extends ContentProvider {
        final Map<String, Long> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The row holds only the file id, so a projection with more than one column would make
            // addRow throw.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A row comes back only for the /external/file path with a known file path as the
            // first selection argument; anything else gets an empty cursor.
            if (uri.getPath().equals("/external/file") && files.containsKey(args[0])) {
                cursor.addRow(new Object[] {files.get(args[0])});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
