/*
 * Reads the first locale of the app's current configuration through the context kept by
 * ThinkApplication.
 */
package com.welvelix.common;

import java.util.Locale;

public class LocaleHelper {

    /** The locale the app's texts are shown in. */
    public static Locale getCurrentLocale() {
        return ThinkApplication.getAppContext().getResources().getConfiguration().getLocales().get(0);
    }
}
