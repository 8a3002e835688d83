/*
 * Builds the what's-new dialog by handing the items, version name and OK listener straight to
 * WhatsNewDialog.create.
 */
package com.welvelix.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    public static Dialog createWhatsNewDialog(Context context, String[] items, String versionName,
                                              DialogInterface.OnClickListener okListener) {
        return WhatsNewDialog.create(context, items, versionName, okListener);
    }
}
