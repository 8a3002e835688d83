// Stand-in for Google Tag Manager's com.google.android.gms.tagmanager.Container. The tag manager
// stand-in never loads one; a container without values answers false and 0 for every key.
package com.google.android.gms.tagmanager;

public class Container {

    public boolean getBoolean(String key) {
        return false;
    }

    public long getLong(String key) {
        return 0L;
    }
}
