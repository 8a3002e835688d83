/*
 * Holds one static theme id for the whole process, which DialogBuilder reads each time one is
 * constructed.
 */
package com.welvelix.common.ui;

/**
 * The theme that DialogBuilder and ThinkDialog use; 0 is the context's default dialog theme.
 */
public class DialogTheme {

    private static int defaultTheme;

    public static void setDefaultTheme(int themeResId) {
        defaultTheme = themeResId;
    }

    public static int getDefaultTheme() {
        return defaultTheme;
    }
}
