/*
 * Sends the mail in doInBackground and shows toasts before and after on the UI thread, in
 * AsyncTask's order. The application context serves the send and the settings. The activity, which
 * setActivity can replace, is used only for the result toast.
 */
package com.welvelix.privatespace.util.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.LockingActivity;
import com.welvelix.privatespace.util.ForgotPasscodeHelper;
import com.welvelix.privatespacefree.R;

import java.util.Locale;

/**
 * Mails the stored recovery code again to the address given to execute. The lock screen hands
 * the code over as an int, so it is written back as the 6 digits it was stored as.
 */
public class ResendAuthCodeTask extends AsyncTask<String, Void, Boolean> {
    private final Context appContext;
    private final String code;
    private LockingActivity activity;

    public ResendAuthCodeTask(LockingActivity activity, int code) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        // Pads the code to six digits, so 4217 becomes "004217".
        this.code = String.format(Locale.US, "%06d", code);
    }

    /** Called by a recreated lock screen that took the task over. */
    public void setActivity(LockingActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        Toast.makeText(appContext, R.string.toast_sending_mail, Toast.LENGTH_LONG).show();
    }

    @Override
    protected Boolean doInBackground(String... emails) {
        // Only the first address given to execute is used, so execute must get at least one.
        return ForgotPasscodeHelper.sendVerificationMail(appContext, emails[0], code);
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        if (sent) {
            // The sent flag is stored only on success; a failure leaves the earlier value in
            // place.
            AppSettings.getInstance(appContext).setAuthMailSent(true);
        }
        // Falls back to the application context when no activity is set.
        Toast.makeText(activity != null ? activity : appContext,
                sent ? R.string.toast_send_mail_succeeded : R.string.toast_send_mail_failed,
                Toast.LENGTH_LONG).show();
    }
}
