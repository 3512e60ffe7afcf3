/*
 * Joins each event's category, action and, when present, label with slashes, and writes the line
 * to the log at info level.
 */
package com.mivorio.dev396765.app388447;

import android.util.Log;

/**
 * Stand-in for the analytics service: the app has no analytics account here, so each event is
 * written to the log (tag "Analytics") instead of being sent.
 */
public class Analytics {
    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + (label != null ? " / " + label : ""));
    }
}
