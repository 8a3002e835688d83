// Stand-in for Google Play services' com.google.android.gms.ads.AdListener (obfuscated names:
// a() = onAdLoaded, b() = onAdOpened). The AdView stand-in never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }
}
