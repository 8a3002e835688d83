// Stand-in for Google Play services' com.google.android.gms.ads.AdListener. The AdView stand-in
// never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
