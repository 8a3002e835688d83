/*
 * A singleton that also reads the container from ContainerHolderStore.
 */
package com.welvelix.privatespace;

import com.google.android.gms.tagmanager.Container;

public class RemoteConfig {
    private static final RemoteConfig instance = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return instance;
    }

    public Container getContainer() {
        // Null until a holder has been stored.
        return ContainerHolderStore.getContainer();
    }
}
