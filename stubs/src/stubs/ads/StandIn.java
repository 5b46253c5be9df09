// Stand-in support (stubs/), not part of any real SDK.
package stubs.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in support, not part of any real SDK: helpers shared by the stand-ins of the outside ad
 * networks (stubs/src). A network's results arrive later on the main looper, as a real network's
 * would after its request.
 */
public final class StandIn {

    private StandIn() {
    }

    /**
     * Runs the task later on the main looper. Under Robolectric it runs when the test idles the
     * main looper.
     */
    public static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /**
     * How long a banner's load takes for an ad unit or placement id, in ms (none unless set): a
     * run sets it to have one network answer later than another, as real networks do.
     */
    public static final Map<String, Long> LATENCY = new ConcurrentHashMap<>();

    /**
     * Runs a banner's load result on the main looper after the id's latency.
     */
    public static void post(String id, Runnable task) {
        Long latency = LATENCY.get(String.valueOf(id));
        new Handler(Looper.getMainLooper()).postDelayed(task, latency == null ? 0 : latency);
    }

    /**
     * The plain placeholder a stand-in banner shows: grey box with a centred label.
     */
    public static TextView placeholder(Context context, String label) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.DKGRAY);
        return view;
    }

    /**
     * dp to pixels; a negative value (a layout constant such as MATCH_PARENT) is kept.
     */
    public static int px(Context context, int dp) {
        if (dp < 0) {
            return dp;
        }
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
