/*
 * Exposes a constant build suffix through a static getter.
 */
package com.welvelix.common.ui;

public class BuildInfo {

    /** Appended to versionName to tell builds apart; this build has none. */
    private static final String SUFFIX = "";

    public static String getSuffix() {
        return SUFFIX;
    }
}
