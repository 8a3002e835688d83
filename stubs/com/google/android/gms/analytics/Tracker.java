// Stand-in for Google Analytics v4's tracker com.google.android.gms.analytics.Tracker. Nothing is
// sent, so it holds nothing.
package com.google.android.gms.analytics;

/**
 * Empty here, unlike Google Analytics' Tracker, which has methods such as send and set.
 */
public class Tracker {
}
