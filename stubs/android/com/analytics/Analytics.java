// Stand-in for the analytics service that TrackingManager reports to: it sends nothing anywhere,
// it logs each event and keeps the events it was given.
package com.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Analytics {

    private static final String TAG = "Analytics";

    private static Analytics sInstance;

    private final List<Map<String, String>> mEvents = new ArrayList<>();
    private String mUserId;

    public static synchronized Analytics getInstance() {
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    /**
     * The account the next events belong to; null for none.
     */
    public synchronized void setUserId(String userId) {
        mUserId = userId;
    }

    public synchronized void send(Map<String, String> event) {
        if (mUserId != null) {
            event.put("user", mUserId);
        }
        Log.i(TAG, event.toString());
        mEvents.add(event);
    }

    /**
     * The events sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getEvents() {
        return Collections.unmodifiableList(new ArrayList<>(mEvents));
    }
}
