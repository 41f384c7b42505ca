// Stand-in for the host SDK's analytics: logs each event and keeps it readable.
package com.welretia.sdk.plugin;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WelretiaAnalytics {

    private static final WelretiaAnalytics INSTANCE = new WelretiaAnalytics();

    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static WelretiaAnalytics getInstance() {
        return INSTANCE;
    }

    public void event(String name, Map<String, Object> attributes) {
        String event = name + " " + attributes;
        Log.i("WelretiaAnalytics", event);
        events.add(event);
    }

    /** The events recorded so far, as "name {attributes}". */
    public List<String> getEvents() {
        return events;
    }
}
