/*
 * Small device and app lookups: the secure Android ID, a feedback mail intent built by
 * IntentUtils, and this app's versionCode read through CommonUtils.getPackageInfo.
 */
package com.welvelix.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;

public class AndroidUtils {

    public static String getAndroidId(Context context) {
        // Reads the ANDROID_ID value from the secure settings table through the context's content
        // resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static Intent getMailUsIntent(Context context) {
        return IntentUtils.createFeedbackEmailIntent(context);
    }

    /** This app's versionCode, or 0 when its package info cannot be read. */
    public static int getVersionCode(Context context) {
        PackageInfo info = CommonUtils.getPackageInfo(context, context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }
}
