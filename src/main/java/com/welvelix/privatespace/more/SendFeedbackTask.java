/*
 * Builds the report in the constructor from the three form fields plus app version, user id,
 * country, device model and OS release. run then posts the report and hands the outcome to
 * FeedbackActivity.messageHandler, which FeedbackHandler turns into a dialog. Construction belongs
 * on the UI thread, because it reads views, and run belongs on another thread, because it performs
 * the send.
 */
package com.welvelix.privatespace.more;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welvelix.common.ReportClient;
import com.welvelix.common.ui.BuildInfo;
import com.welvelix.privatespace.AppPrefs;

import java.util.Locale;

/**
 * Sends the feedback form to the maker's server on a worker thread, then tells the screen's
 * handler: message 1 when it was taken, 0 when not. The form is read when the task is made, on
 * the UI thread.
 */
class SendFeedbackTask implements Runnable {
    private final FeedbackActivity activity;
    private final ReportClient.Builder feedback = new ReportClient.Builder();

    SendFeedbackTask(FeedbackActivity activity) {
        this.activity = activity;
        Context context = activity.getApplicationContext();
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // only the build suffix is sent
        }
        // The field texts are copied now, so edits made while the report is sending don't reach
        // it.
        feedback.setProjectName("PrivateSpace_Free")
                .setVersion(versionName + BuildInfo.getSuffix())
                .setContent(activity.feedbackText.getText().toString())
                .setEmail(activity.emailText.getText().toString())
                .setUserName(activity.nameText.getText().toString())
                .setUserId(AppPrefs.getUserId(context))
                .setCountry(Locale.getDefault().getCountry())
                .setDeviceModel(Build.MODEL)
                .setOsVersion(Build.VERSION.RELEASE);
    }

    @Override
    public void run() {
        ReportClient client = new ReportClient();
        client.setReport(feedback);
        boolean sent = client.send("/feedback");
        // messageHandler must already exist when run ends; FeedbackHandler reads only the what
        // value, 1 or 0.
        activity.messageHandler.sendEmptyMessage(sent ? 1 : 0);
    }
}
