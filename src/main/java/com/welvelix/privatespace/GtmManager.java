package com.welvelix.privatespace;

public class GtmManager {
    private static final GtmManager instance = new GtmManager();

    public static GtmManager getInstance() {
        return instance;
    }

    public com.google.android.gms.b.a getConfig() {
        return ContainerHolderStore.getContainer();
    }
}
