// Stand-in for Google Analytics v4's tracker com.google.android.gms.analytics.Tracker, which the
// app names by its obfuscated name g. Nothing is sent, so it holds nothing.
package com.google.android.gms.analytics;

public class g {
}
