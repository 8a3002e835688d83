// Stands in for com.android.mms.util.MmsDownloadManager of the Android Mms app, which downloads
// incoming MMS. The app has no MMS transport, so there is nothing to set up.
package com.android.mms.util;

import android.content.Context;

public class MmsDownloadManager {
    public static void init(Context context) {
    }
}
