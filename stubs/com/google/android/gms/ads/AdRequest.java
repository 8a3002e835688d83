// Stand-in for Google Play services' com.google.android.gms.ads.AdRequest and its Builder
// (obfuscated names: a_4 = DEVICE_ID_EMULATOR, Builder.b = addTestDevice, Builder.a = build).
// Nothing is requested, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final String a_4 = "EMULATOR";

    private AdRequest() {
    }

    public static final class Builder {

        public Builder b(String testDeviceId) {
            return this;
        }

        public AdRequest a() {
            return new AdRequest();
        }
    }
}
