/*
 * Handles the OK button of the failure dialog by moving focus back to the feedback text and
 * leaving every field as typed.
 */
package com.welvelix.privatespace.more;

import android.content.DialogInterface;

/** Sending failed: the screen stays with the form filled in, so the user can send again. */
class FailureDialogOkListener implements DialogInterface.OnClickListener {
    private final FeedbackActivity activity;

    FailureDialogOkListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.feedbackText.requestFocus();
    }
}
