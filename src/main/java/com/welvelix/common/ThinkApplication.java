/*
 * Stores the application context in a static field when the application is created, for code that
 * has no context of its own.
 */
package com.welvelix.common;

import android.app.Application;
import android.content.Context;

/**
 * Base application: keeps the application context for the helpers that are called without one
 * (Tracker.init, Logger's log file).
 */
public class ThinkApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        // Null until onCreate has run.
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
