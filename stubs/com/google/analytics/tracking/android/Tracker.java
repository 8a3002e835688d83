// Stand-in for Google Analytics v2's tracker (com.google.analytics.tracking.android.Tracker), which
// the app names by its obfuscated name com.google.a.a.a.bm. Nothing is sent.
package com.google.analytics.tracking.android;

public class Tracker {

    /** sendEvent(category, action, label, value) */
    public void a(String category, String action, String label, Long value) {
    }
}
