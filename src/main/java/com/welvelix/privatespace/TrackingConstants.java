/*
 * Three fixed strings, category, action and label, that together name one banner ad click event.
 */
package com.welvelix.privatespace;

/** Tracker names of the ad events. */
public class TrackingConstants {
    public static final String AD_EVENT_CATEGORY = "Ads";
    public static final String AD_EVENT_ACTION = "AdClicked";
    public static final String AD_EVENT_LABEL = "Banner";
}
