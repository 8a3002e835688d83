// Stand-in for Google Tag Manager's Container (com.google.android.gms.tagmanager.Container),
// which the app names by its obfuscated name com.google.android.gms.b.a. The tag manager
// stand-in never loads one; a container without values answers false and 0 for every key.
package com.google.android.gms.b;

public class a {

    /** getBoolean */
    public boolean a(String key) {
        return false;
    }

    /** getLong */
    public long b(String key) {
        return 0L;
    }
}
