/*
 * Re-exports the ad event names from TrackingConstants and defines the folder used for shared MMS
 * copies.
 */
package com.welvelix.privatespace;

import android.os.Environment;

public class AppConstants {
    /**
     * Each value is read from TrackingConstants, so the two classes always give callers the same
     * event names.
     */
    public static final String AD_EVENT_CATEGORY = TrackingConstants.AD_EVENT_CATEGORY;
    public static final String AD_EVENT_ACTION = TrackingConstants.AD_EVENT_ACTION;
    public static final String AD_EVENT_LABEL = TrackingConstants.AD_EVENT_LABEL;

    /** Where MMS files are copied before they are shared to another app. */
    public static final String SHARE_TEMP_DIR =
            Environment.getExternalStorageDirectory().getPath() + "/.privatespace/share";
}
