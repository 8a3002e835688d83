package com.welvelix.privatespace.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.privatespace.PsApplication;

/**
 * On any broadcast that has an action, this reads the installed version of "com.welvelix.message"
 * again and stores it as the application mode.
 */
public class AppEventReceiver extends BroadcastReceiver {

    static Logger log = new Logger("AppEventReceiver");

    @Override
    public void onReceive(final Context context, Intent intent) {

        // This method is called when the BroadcastReceiver is receiving an
        // Intent broadcast.
        if (intent != null && intent.getAction() != null) {
            log.debug(intent.getAction());

            final PsApplication application = PsApplication.getInstance();
            if (application != null) {
                // The previous mode is read before the lookup so the failure branch can tell
                // whether a mode was ever set.
                int mode = application.getMode();
                try {
                    PackageInfo info = CommonUtils.getPackageInfo(context, "com.welvelix.message"); // 读取包信息
                    // If the package is missing, the mode is STATE_UNKNOWN. Otherwise the raw
                    // versionCode becomes the mode.
                    if (info == null) {
                        application.setMode(PsApplication.STATE_UNKNOWN);
                    } else {
                        application.setMode(info.versionCode);
                    }
                } catch (Exception e) {
                    log.debug("query package manage with exception" + e.getMessage());
                    // On an exception, only a mode still at STATE_NONE becomes STATE_FAILED. An
                    // earlier result is kept.
                    if (mode == PsApplication.STATE_NONE) {
                        application.setMode(PsApplication.STATE_FAILED);
                    }
                }
            }
        }
    }
}
