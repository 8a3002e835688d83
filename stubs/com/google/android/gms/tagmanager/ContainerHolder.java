// Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.ContainerHolder. It reports
// the container as not loaded: getStatus() is a failed status and getContainer() has none.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class ContainerHolder {

    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder containerHolder, String containerVersion);
    }

    public Status getStatus() {
        return new Status(false);
    }

    /** None was loaded. */
    public Container getContainer() {
        return null;
    }

    /** No container ever becomes available. */
    public void setContainerAvailableListener(ContainerAvailableListener listener) {
    }
}
