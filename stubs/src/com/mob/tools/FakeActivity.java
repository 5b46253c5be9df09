// Stand-in for MobTools (com.mob.tools), not the real library.
package com.mob.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for MobTools' FakeActivity, not the real MobTools: a page that runs inside a real host
 * Activity, {@link FakeActivityHostActivity}. show starts the host; the host's onCreate sets
 * {@link #activity} and calls {@link #onCreate()}, and passes its onActivityResult on.
 */
public class FakeActivity {

    /** The host Activity, set before onCreate. */
    protected Activity activity;

    /**
     * Starts a host Activity that runs this page. The extras of intent, when given, go into the
     * host's Intent.
     */
    public void show(Context context, Intent intent) {
        FakeActivityHostActivity.start(context, this, intent);
    }

    public void onCreate() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    /** Finishes the host Activity. */
    public void finish() {
        if (activity != null) {
            activity.finish();
        }
    }
}
