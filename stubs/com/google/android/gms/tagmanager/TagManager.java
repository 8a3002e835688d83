// Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.TagManager. Nothing is
// fetched: loading a container calls back at once with a holder whose container is not loaded.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.ResultCallback;

import java.util.concurrent.TimeUnit;

public class TagManager {

    private static TagManager instance;

    /** getInstance */
    public static synchronized TagManager a(Context context) {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    /** setVerboseLoggingEnabled; there is nothing to log. */
    public void a(boolean verbose) {
    }

    /** loadContainerPreferNonDefault */
    public PendingResult a(String containerId, int defaultContainerResId) {
        return new PendingResult();
    }

    /** The pending load (PendingResult&lt;ContainerHolder&gt;). */
    public static class PendingResult {

        /** setResultCallback(callback, timeout, unit) */
        public void a(ResultCallback<ContainerHolder> callback, long timeout, TimeUnit unit) {
            callback.onResult(new ContainerHolder());
        }
    }
}
