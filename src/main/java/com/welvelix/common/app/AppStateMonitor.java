/*
 * One instance, made when the class loads, holds a foreground flag that starts false, is set by
 * onResume() and is cleared by onPause().
 */
package com.welvelix.common.app;

/** Tracks whether the app's screens are in the foreground. */
public class AppStateMonitor {

    private static final AppStateMonitor instance = new AppStateMonitor();

    private boolean foreground;

    public static AppStateMonitor getInstance() {
        return instance;
    }

    public void onPause() {
        foreground = false;
    }

    public void onResume() {
        foreground = true;
    }
}
