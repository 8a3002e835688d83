/*
 * Builds an alert dialog whose message lists the given items as bullet lines, under a title
 * formatted with the version name.
 */
package com.welvelix.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welvelix.privatespacefree.R;

/** "What's new in <version>": the items as a bulleted list and an OK button that calls the listener. */
public class WhatsNewDialog {

    public static Dialog create(Context context, String[] items, String versionName,
                                DialogInterface.OnClickListener okListener) {
        StringBuilder message = new StringBuilder();
        for (String item : items) {
            // A newline goes only between items, so the message has no trailing newline, and an
            // empty array gives an empty message.
            if (message.length() > 0) {
                message.append('\n');
            }
            message.append("\u2022 ").append(item);
        }
        // The OK listener is passed on as is; the dialog is created but not shown.
        return new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.dialog_title_whats_new, versionName))
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, okListener)
                .create();
    }
}
