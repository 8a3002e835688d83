// Stand-in for Google Analytics v2's tracker com.google.analytics.tracking.android.Tracker.
// Nothing is sent.
package com.google.analytics.tracking.android;

public class Tracker {

    public void sendEvent(String category, String action, String label, Long value) {
    }
}
