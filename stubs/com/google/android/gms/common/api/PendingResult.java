// Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult. The result
// is there from the start, so a callback gets it at once.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Timeout and unit are ignored here, unlike Play services, which honours them.
     */
    public void setResultCallback(ResultCallback<R> callback, long timeout, TimeUnit unit) {
        callback.onResult(result);
    }
}
