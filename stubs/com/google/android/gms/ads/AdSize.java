// Stand-in for Google Play services' com.google.android.gms.ads.AdSize (field a = BANNER).
package com.google.android.gms.ads;

public final class AdSize {

    /** BANNER */
    public static final AdSize a = new AdSize();

    private AdSize() {
    }
}
