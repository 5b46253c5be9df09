// Stand-in for MobTools (com.mob.tools), not the real library.
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in host, not part of the real MobTools: the real Activity a {@link FakeActivity} runs in.
 * The page is kept in a static map under an id carried by the Intent extra {@link #EXTRA_PAGE_ID}.
 * onCreate hands the page this Activity and calls its onCreate; onActivityResult is passed to the
 * page; the page leaves the map when the host is destroyed. A test takes the started Intent
 * (shadowOf(app).getNextStartedActivity()) and runs it with
 * Robolectric.buildActivity(FakeActivityHostActivity.class, intent).setup().
 */
public class FakeActivityHostActivity extends Activity {

    public static final String EXTRA_PAGE_ID = "com.mob.tools.page_id";

    private static final Map<Integer, FakeActivity> PAGES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private FakeActivity page;

    static void start(Context context, FakeActivity page, Intent extras) {
        int id = NEXT_ID.getAndIncrement();
        PAGES.put(id, page);
        Intent intent = new Intent(context, FakeActivityHostActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra(EXTRA_PAGE_ID, id);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = PAGES.get(getIntent().getIntExtra(EXTRA_PAGE_ID, 0));
        if (page == null) {
            finish();
            return;
        }
        page.activity = this;
        page.onCreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        PAGES.remove(getIntent().getIntExtra(EXTRA_PAGE_ID, 0));
        super.onDestroy();
    }
}
