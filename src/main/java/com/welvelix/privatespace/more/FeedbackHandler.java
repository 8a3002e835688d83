/*
 * Receives the send result on the main looper, so the dialogs open on the UI thread even though
 * SendFeedbackTask posts from a worker thread.
 */
package com.welvelix.privatespace.more;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Closes the sending dialog and shows the result: dialog 2 when sent, 3 when not. */
class FeedbackHandler extends Handler {
    private final FeedbackActivity activity;

    FeedbackHandler(FeedbackActivity activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (activity.isFinishing()) {
            return;
        }
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        // Only what == 1 counts as sent; 0 and any other value show dialog 3.
        activity.showDialog(msg.what == 1 ? 2 : 3);
    }
}
