/*
 * Answers licence questions from one stored boolean, which defaults to unlicensed. Every check
 * returns that same flag.
 */
package com.welvelix.privatespace;

import android.content.Context;

/**
 * The licence state of this free build. It is read from a stored value that nothing in the
 * program writes, so every check answers unlicensed; only a test may store it.
 */
public class LicenseChecker {
    public static final String KEY_LICENSED = "licensed";

    public static boolean isLicensed(Context context) {
        // A missing key reads as false, so a fresh install is unlicensed.
        return AppPrefs.prefs(context).getBoolean(KEY_LICENSED, false);
    }

    public static boolean isProLicense(Context context) {
        return isLicensed(context);
    }

    /**
     * Adding a contact is gated by the same flag as the licence itself.
     */
    public static boolean canAddContact(Context context) {
        return isLicensed(context);
    }
}
