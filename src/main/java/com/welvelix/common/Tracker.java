/*
 * A single shared Tracker turns events, screens, exceptions and activity starts and stops into
 * info or error lines through one Logger tagged Tracker. Each alias method forwards to one of
 * sendEvent, trackScreen, sendException, activityStart or activityStop, so behavior changes belong
 * in those five. init only logs the configuration id. The analytics tracker object is created once
 * with the class and handed out as is.
 */
package com.welvelix.common;

import android.app.Activity;

/**
 * The analytics front. Nothing is sent anywhere: events, screens, sessions and exceptions are
 * written to the log. Several app versions named the same call differently; each older name
 * points at one method.
 */
public class Tracker {

    private static final Logger LOG = new Logger("Tracker");
    private static final Tracker instance = new Tracker();
    private static final com.google.android.gms.analytics.Tracker analyticsTracker = new com.google.android.gms.analytics.Tracker();

    public static Tracker getInstance() {
        return instance;
    }

    /** Names the analytics configuration (an xml resource); with nothing sent there is nothing to set up. */
    public static void init(int xmlResId) {
        // The resource id is shown in hex; for example, 2131034112 prints as 0x7f050000.
        LOG.info("Tracker initialised with configuration 0x" + Integer.toHexString(xmlResId));
    }

    public static com.google.android.gms.analytics.Tracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    public void sendEvent(String category, String action, String label, long value) {
        // Null parts print as "null" through string concatenation.
        LOG.info("Event: " + category + " / " + action + " / " + label + " / " + value);
    }

    public void trackEvent(String category, String action, String label, long value) {
        sendEvent(category, action, label, value);
    }

    public void trackScreen(String screenName) {
        LOG.info("Screen: " + screenName);
    }

    public void trackPage(String page) {
        trackScreen(page);
    }

    public void trackPageView(String page) {
        trackScreen(page);
    }

    public void sendException(Throwable t, boolean fatal) {
        // The fatal flag goes only into the text, and the full stack trace follows in the same log
        // line.
        LOG.error("Exception (fatal=" + fatal + "): " + android.util.Log.getStackTraceString(t));
    }

    public void trackException(Throwable t, boolean fatal) {
        sendException(t, fatal);
    }

    public void activityStart(Activity activity) {
        // Only the activity's simple class name is logged, so screens in different packages with
        // the same name look alike.
        LOG.info("Session start: " + activity.getClass().getSimpleName());
    }

    public void activityStop(Activity activity) {
        LOG.info("Session stop: " + activity.getClass().getSimpleName());
    }

    public void onActivityStart(Activity activity) {
        activityStart(activity);
    }

    public void onActivityStop(Activity activity) {
        activityStop(activity);
    }

    public void register(Activity activity) {
        activityStart(activity);
    }

    public void unregister(Activity activity) {
        activityStop(activity);
    }

    public void startSession(Activity activity) {
        activityStart(activity);
    }

    public void stopSession(Activity activity) {
        activityStop(activity);
    }
}
