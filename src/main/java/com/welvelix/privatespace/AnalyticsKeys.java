/*
 * String constants used as tracker category, action and label names, plus one external-storage
 * folder path.
 */
package com.welvelix.privatespace;

import android.os.Environment;

/** Tracker event names, and the folder of the collected debug log. */
public class AnalyticsKeys {
    /**
     * Resolved once when the class loads, so a later change of the storage path is not picked up.
     */
    public static final String LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/.privatespace/log";

    public static final String CATEGORY_CONTACT = "Contact";
    public static final String ACTION_COUNT = "Count";
    public static final String LABEL_COUNT = "CountRange";
    public static final String CATEGORY_HIDE_ICON = "HideIcon";
    public static final String ACTION_HIDE_ICON_STATE = "HideIconState";
}
