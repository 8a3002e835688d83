package com.welvelix.privatespace;

public class RemoteConfig {
    private static final RemoteConfig instance = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return instance;
    }

    public com.google.android.gms.b.a getContainer() {
        return ContainerHolderStore.getContainer();
    }
}
