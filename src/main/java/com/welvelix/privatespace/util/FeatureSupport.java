/*
 * Answers one question by comparing the running SDK_INT with the KitKat constant; installed apps
 * and settings play no part.
 */
package com.welvelix.privatespace.util;

import android.os.Build;

/**
 * Whether this Android version has what the conditionally promoted app needs: the messaging
 * features that depend on the default SMS app, which exist from Android 4.4 (KitKat, API 19).
 */
public class FeatureSupport {

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
