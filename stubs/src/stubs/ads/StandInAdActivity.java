// Stand-in support (stubs/), not part of any real SDK.
package stubs.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in ad screen, not part of any real SDK. Every stand-in network (AdMob, Facebook, Vungle,
 * Unity, Mobvista) shows its interstitial or video here.
 * <p>
 * A show calls {@link #open(Context, Session)}: the session is kept in a static map under an id
 * that travels in the Intent extra {@link #EXTRA_SESSION_ID}. The screen then reports:
 * <ul>
 * <li>onCreate: {@link Session#onOpened()} (the ad is displayed / started);</li>
 * <li>a tap on the ad text (tag {@link #TAG_AD}): {@link Session#onClicked()}, the screen stays;</li>
 * <li>closing: {@link Session#onClosed(boolean)} once, from finish() (or onDestroy if the screen
 * goes without finish). completed is true only when closed with the "Done" button (tag
 * {@link #TAG_DONE}, the user watched the ad to its end); the "Close" button (tag
 * {@link #TAG_CLOSE}) and the back key close it with completed false (skipped).</li>
 * </ul>
 * A test takes the started Intent (shadowOf(app).getNextStartedActivity()), builds the screen
 * with Robolectric.buildActivity(StandInAdActivity.class, intent).setup(), then clicks the views
 * found by findViewWithTag.
 */
public class StandInAdActivity extends Activity {

    /** Callbacks of one show. They run on the main thread. */
    public interface Session {
        void onOpened();

        void onClicked();

        void onClosed(boolean completed);
    }

    public static final String EXTRA_SESSION_ID = "stubs.ads.session_id";
    public static final String TAG_AD = "stand_in_ad";
    public static final String TAG_DONE = "stand_in_done";
    public static final String TAG_CLOSE = "stand_in_close";

    private static final Map<Integer, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private int sessionId;
    private boolean completed = false;

    /**
     * Starts the screen for one show. A context that is not an Activity starts it in a new task.
     */
    public static void open(Context context, Session session) {
        int id = NEXT_ID.getAndIncrement();
        SESSIONS.put(id, session);
        Intent intent = new Intent(context, StandInAdActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, id);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionId = getIntent().getIntExtra(EXTRA_SESSION_ID, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);

        TextView ad = new TextView(this);
        ad.setText("Stand-in ad");
        ad.setTextColor(Color.WHITE);
        ad.setTextSize(24);
        ad.setGravity(Gravity.CENTER);
        ad.setTag(TAG_AD);
        ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session session = SESSIONS.get(sessionId);
                if (session != null) {
                    session.onClicked();
                }
            }
        });
        root.addView(ad, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Button done = new Button(this);
        done.setText("Done");
        done.setTag(TAG_DONE);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completed = true;
                finish();
            }
        });
        root.addView(done);

        Button close = new Button(this);
        close.setText("Close");
        close.setTag(TAG_CLOSE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close);

        setContentView(root);

        Session session = SESSIONS.get(sessionId);
        if (session == null) {
            // Nothing to show (the show is over or unknown).
            finish();
            return;
        }
        session.onOpened();
    }

    @Override
    public void finish() {
        reportClosed();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        reportClosed();
        super.onDestroy();
    }

    /** Reports the close once: the session leaves the map with it. */
    private void reportClosed() {
        Session session = SESSIONS.remove(sessionId);
        if (session != null) {
            session.onClosed(completed);
        }
    }
}
