package com.google.android.gms.analytics;

import java.util.Map;

/** Stand-in for a Google Analytics tracker (analytics service, not rebuilt): hits are dropped. */
public class Tracker {

    Tracker(String trackingId) {
    }

    public void send(Map<String, String> hit) {
    }
}
