/*
 * Passes the pro check to LicenseChecker.isLicensed and adds no logic of its own.
 */
package com.welvelix.privatespace.util;

import android.content.Context;

import com.welvelix.privatespace.LicenseChecker;

public class LicenseHelper {
    public static boolean isPro(Context context) {
        return LicenseChecker.isLicensed(context);
    }
}
