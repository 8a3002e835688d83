/*
 * Builds the feedback mail intent, with the app's label plus " Feedback" as its subject.
 */
package com.welvelix.common;

import android.content.Context;
import android.content.Intent;

public class IntentUtils {

    public static Intent createFeedbackEmailIntent(Context context) {
        return MailUtils.createMailIntent(context, context.getApplicationInfo().loadLabel(context.getPackageManager())
                + " Feedback");
    }
}
