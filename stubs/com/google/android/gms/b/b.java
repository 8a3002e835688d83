// Stand-in for Google Tag Manager's ContainerHolder (obfuscated com.google.android.gms.b.b; nested
// b.a = ContainerAvailableListener). It reports the container as not loaded: b() is a failed
// status and c() has no container.
package com.google.android.gms.b;

import com.google.android.gms.common.api.Status;

public class b {

    public interface a {
        void a(b containerHolder, String containerVersion);
    }

    /** getStatus */
    public Status b() {
        return new Status(false);
    }

    /** getContainer: none was loaded */
    public com.google.android.gms.b.a c() {
        return null;
    }

    /** setContainerAvailableListener; no container ever becomes available. */
    public void a(a listener) {
    }
}
