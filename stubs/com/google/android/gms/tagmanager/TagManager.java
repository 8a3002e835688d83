// Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.TagManager. Nothing is
// fetched: loading a container calls back at once with a holder whose container is not loaded.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

public class TagManager {

    private static TagManager instance;

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    /** There is nothing to log. */
    public void setVerboseLoggingEnabled(boolean verbose) {
    }

    /**
     * Ignores both arguments; the real TagManager falls back to the default container in the given
     * resource.
     */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResId) {
        return new PendingResult<ContainerHolder>(new ContainerHolder());
    }
}
