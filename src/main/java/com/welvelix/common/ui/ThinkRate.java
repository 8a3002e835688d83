/*
 * Returns BuildInfo's suffix unchanged, under the name getVersionSuffix().
 */
package com.welvelix.common.ui;

public class ThinkRate {

    public static String getVersionSuffix() {
        return BuildInfo.getSuffix();
    }
}
