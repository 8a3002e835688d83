/*
 * Handles the OK button of the success dialog by finishing FeedbackActivity, which ends the
 * feedback flow.
 */
package com.welvelix.privatespace.more;

import android.content.DialogInterface;

/** The feedback was sent: the screen closes. */
class SuccessDialogOkListener implements DialogInterface.OnClickListener {
    private final FeedbackActivity activity;

    SuccessDialogOkListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
