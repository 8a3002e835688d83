/*
 * Screen that collects feedback text, an optional e-mail address and a name, checks them, and
 * starts a background SendFeedbackTask thread while an indeterminate progress dialog is shown.
 * Every dialog is built on demand in onCreateDialog from an integer id passed to showDialog: 0 for
 * empty feedback, 1 for progress, 2 for success, 3 for failure and 4 for a malformed e-mail. The
 * three field texts are written to the saved-state bundle and restored in onCreate under matching
 * keys, so typed input survives activity recreation.
 */
package com.welvelix.privatespace.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.Tracker;
import com.welvelix.common.Logger;
import com.welvelix.common.activity.BaseActivity;
import com.welvelix.privatespacefree.R;

public class FeedbackActivity extends BaseActivity {

    static final Logger logger = new Logger(FeedbackActivity.class.getSimpleName());

    private Tracker analyticsTracker;

    EditText feedbackText;
    EditText emailText;
    EditText nameText;
    /**
     * Built at field initialisation with a reference to this activity.
     */
    Handler messageHandler = new FeedbackHandler(this);
    /**
     * Set when dialog id 1 is first created, so the progress dialog object stays reachable after
     * showDialog returns.
     */
    ProgressDialog progressDialog;

    private boolean isValidEmail(String email) {
        if (email != null && email.contains("@") && email.contains("."))
            return true;
        return false;
    }

    private void initTitleBar() {
        ImageButton buttonLeft = (ImageButton) findViewById(R.id.btn_title_left_button);
        buttonLeft.setBackgroundResource(R.drawable.title_button_back_select);
        buttonLeft.setOnClickListener(new BackButtonClickListener(this));

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.title_message_feedback);
    }

    /**
     * An empty feedback text stops here with dialog 0 and focus moved to that field. An empty
     * e-mail is accepted, and a non-empty one must pass isValidEmail or dialog 4 is shown instead.
     * Only when both checks pass are the progress dialog shown, the analytics event sent and the
     * send thread started, in that order, so the progress dialog is already up before the thread
     * runs.
     */
    final void submitFeedback() {
        String feedback = feedbackText.getText().toString();
        if (null!=feedback && feedback.length()>0) {
            String email = emailText.getText().toString();
            // The e-mail address is optional, but must look valid when given
            if (null==email || 0==email.length() || isValidEmail(email)) {
                showDialog(1);
                analyticsTracker.sendEvent("Feedback", "ButtonClicked", "Feedback", 0L);
                new Thread(new SendFeedbackTask(this)).start();
            } else {
                emailText.requestFocus();
                showDialog(4);
            }
        } else {
            feedbackText.requestFocus();
            showDialog(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.feedback);
        // Taken before any click can happen, because submitFeedback uses it without a null check.
        analyticsTracker = getTracker();

        initTitleBar();

        feedbackText = (EditText)findViewById(R.id.et_feedback);

        emailText = (EditText)findViewById(R.id.et_email);
        nameText = (EditText)findViewById(R.id.et_name);

        Button sendButton = (Button)findViewById(R.id.btn_feedback_ok);
        sendButton.setOnClickListener(new SendButtonClickListener(this));

        // Only a recreated activity has a bundle; the keys must match those written in
        // onSaveInstanceState or the restored fields come back empty.
        if (savedInstanceState != null) {
            feedbackText.setText(savedInstanceState.getString("textFeedback"));
            emailText.setText(savedInstanceState.getString("textEmail"));
            nameText.setText(savedInstanceState.getString("textName"));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 0:
                dialog =  new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_content_feedback_no_advice)
                        .setPositiveButton(R.string.btn_ok, null)
                        .create();
                break;
            case 1:
                // Not cancelable, so the user cannot dismiss it while the send thread is still
                // running.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.dialog_sending_data));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            case 2:
                dialog =  new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_content_feedback_succeeded)
                        .setPositiveButton(R.string.btn_ok, new SuccessDialogOkListener(this))
                        .create();
                break;
            case 3:
                dialog =  new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_content_feedback_failed)
                        .setPositiveButton(R.string.btn_ok, new FailureDialogOkListener(this))
                        .create();
                break;
            case 4:
                dialog =  new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_content_feedback_email_format_error)
                        .setPositiveButton(R.string.btn_ok, null)
                        .create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("textFeedback", feedbackText.getText().toString());
        outState.putString("textEmail", emailText.getText().toString());
        outState.putString("textName", nameText.getText().toString());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // Close this screen when the user leaves the app
    @Override
    public void onUserLeaveHint(){
        finish();
    }

}
