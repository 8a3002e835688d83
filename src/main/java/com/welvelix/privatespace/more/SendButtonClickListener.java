/*
 * Starts FeedbackActivity.submitFeedback when the send button is tapped.
 */
package com.welvelix.privatespace.more;

import android.view.View;

class SendButtonClickListener implements View.OnClickListener {
    private final FeedbackActivity activity;

    SendButtonClickListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.submitFeedback();
    }
}
