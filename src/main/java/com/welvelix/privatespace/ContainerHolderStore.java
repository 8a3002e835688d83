package com.welvelix.privatespace;

/**
 * Holds the tag-manager container that PsApplication loads. GtmManager and RemoteConfig read it.
 */
public class ContainerHolderStore {
    private static com.google.android.gms.b.b containerHolder;

    public static synchronized void setContainerHolder(com.google.android.gms.b.b holder) {
        containerHolder = holder;
    }

    /** The container, or null while none has been handed over. */
    public static synchronized com.google.android.gms.b.a getContainer() {
        return containerHolder == null ? null : containerHolder.c();
    }
}
