/*
 * Finishes the feedback screen when its back button is tapped, whatever the form holds.
 */
package com.welvelix.privatespace.more;

import android.view.View;

class BackButtonClickListener implements View.OnClickListener {
    private final FeedbackActivity activity;

    BackButtonClickListener(FeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
