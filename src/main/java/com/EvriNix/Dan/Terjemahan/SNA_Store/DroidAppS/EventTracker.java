/*
 * Writes each event to logcat at info level under the tag EventTracker, with category, action and
 * label joined by " / ".
 */
package com.EvriNix.Dan.Terjemahan.SNA_Store.DroidAppS;

import android.util.Log;

/**
 * Stand-in for the app's analytics service, which is not rebuilt here: it only logs each event.
 */
public final class EventTracker {

    private static final String TAG = "EventTracker";

    private EventTracker() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
