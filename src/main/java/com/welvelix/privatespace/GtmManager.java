/*
 * A singleton that gives access to the container stored in ContainerHolderStore.
 */
package com.welvelix.privatespace;

import com.google.android.gms.tagmanager.Container;

public class GtmManager {
    private static final GtmManager instance = new GtmManager();

    public static GtmManager getInstance() {
        return instance;
    }

    public Container getConfig() {
        // Null until a holder has been stored.
        return ContainerHolderStore.getContainer();
    }
}
