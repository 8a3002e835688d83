/*
 * A process-wide holder for the tag-manager container, so other classes can read it without a
 * reference to whoever loaded it.
 */
package com.welvelix.privatespace;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Holds the tag-manager container that PsApplication loads. GtmManager and RemoteConfig read it.
 */
public class ContainerHolderStore {
    /**
     * Shared static state; both accessors are synchronized, so a reader always sees the latest
     * holder.
     */
    private static ContainerHolder containerHolder;

    public static synchronized void setContainerHolder(ContainerHolder holder) {
        containerHolder = holder;
    }

    /** The container, or null while none has been handed over. */
    public static synchronized Container getContainer() {
        return containerHolder == null ? null : containerHolder.getContainer();
    }
}
