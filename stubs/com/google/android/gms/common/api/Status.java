// Stand-in for Google Play services' com.google.android.gms.common.api.Status (obfuscated name:
// d() = isSuccess).
package com.google.android.gms.common.api;

public final class Status {

    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean d() {
        return success;
    }
}
