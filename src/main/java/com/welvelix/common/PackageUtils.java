package com.welvelix.common;

import android.content.Context;

public class PackageUtils {

    public static boolean isPackageInstalled(Context context, String packageName) {
        return CommonUtils.getPackageInfo(context, packageName) != null;
    }
}
