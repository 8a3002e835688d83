// Stand-in for Google Tag Manager's ContainerHolder (obfuscated com.google.android.gms.b.b; nested
// b.a = ContainerAvailableListener). It reports the container as not loaded: b() is a failed
// status and c() has no container.
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class ContainerHolder {

    public interface ContainerAvailableListener {
        void a(ContainerHolder containerHolder, String containerVersion);
    }

    /** getStatus */
    public Status b() {
        return new Status(false);
    }

    /** getContainer: none was loaded */
    public Container c() {
        return null;
    }

    /** setContainerAvailableListener; no container ever becomes available. */
    public void a(ContainerAvailableListener listener) {
    }
}
