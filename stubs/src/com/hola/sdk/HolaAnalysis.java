// Stand-in for the Hola analytics SDK, not the real SDK.
package com.hola.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Hola analytics SDK, not the real SDK. It sends nothing: each event is written
 * to the log (tag "HolaAnalysis") and kept in {@link #LOGGED}, where a test or a run can read it.
 */
public class HolaAnalysis {

    /** One logged event: its name and a copy of its parameters. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;

        Event(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    /** Every event logged in this process, oldest first. */
    public static final List<Event> LOGGED = Collections.synchronizedList(new ArrayList<Event>());

    public static void log(Context context, String event, Map<String, String> params) {
        Map<String, String> copy = params == null
                ? new HashMap<String, String>() : new HashMap<String, String>(params);
        Event logged = new Event(event, Collections.unmodifiableMap(copy));
        LOGGED.add(logged);
        Log.i("HolaAnalysis", logged.toString());
    }
}
