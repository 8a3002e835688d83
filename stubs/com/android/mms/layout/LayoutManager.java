// Stands in for com.android.mms.layout.LayoutManager of the Android Mms app, the singleton that
// lays out the MMS slide views per orientation. No view of this app takes its layout from it, so
// there is nothing to set up or to change with the configuration.
package com.android.mms.layout;

import android.content.Context;
import android.content.res.Configuration;

public class LayoutManager {
    private static final LayoutManager INSTANCE = new LayoutManager();

    public static void init(Context context) {
    }

    /**
     * This always returns the instance, while the Mms app's getInstance throws
     * IllegalStateException until init has run.
     */
    public static LayoutManager getInstance() {
        return INSTANCE;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
