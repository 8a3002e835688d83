/*
 * Shows the stored authentication email read-only, lets the user switch into an edit mode to enter
 * a new address, and sends a verification mail carrying a freshly generated code. The same button
 * moves between "change" and "save". A valid, different address asks for confirmation, and its OK
 * runs saveEmail, which stores the address and sends with toast feedback as the screen closes.
 * Resend sends to the stored address with progress and result dialogs. Each send runs in a
 * SendAuthEmailTask, whose result returns on the UI thread and writes pendingCode as the auth code
 * only on success.
 */
package com.welvelix.privatespace.setting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.EmailValidator;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.util.ForgotPasscodeHelper;
import com.welvelix.privatespacefree.R;

public class ChangeAuthEmailActivity extends ThinkActivity {

    /**
     * Ids shared by showDialog, removeDialog and onCreateDialog; each must stay distinct because
     * the framework caches one dialog per id.
     */
    private static final int DIALOG_EMAIL_FORMAT_ERROR = 0;
    private static final int DIALOG_SENDING_AUTH_MAIL = 1;
    private static final int DIALOG_SEND_AUTH_MAIL_SUCCEEDED = 2;
    private static final int DIALOG_SEND_AUTH_MAIL_FAILED = 3;
    private static final int DIALOG_MAIL_UPDATED_SUCCEEDED = 4;
    
    /**
     * Serves as both the read-only display of the stored address and the input field in edit mode;
     * its input type is switched to allow or block typing.
     */
    private EditText emailField;
    /**
     * Relabelled and rebound by enterEditMode and exitEditMode, so its click action depends on the
     * current mode.
     */
    private Button editButton;
    private Button resendButton;
    private Button cancelButton;
    
    private AppSettings userSettings;
    
    private Context appContext;
    /**
     * Holds the value from PasswordManager.generateVerificationCode() for the latest send.
     * handleSendResult copies it into settings as the auth code only when that send succeeds.
     */
    private String pendingCode = null;
    private Tracker tracker = null;
    /** The latest send, handed to the screen recreated while it runs. */
    private SendAuthEmailTask sendTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        userSettings = AppSettings.getInstance(appContext);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_auth_email);
        
        tracker = Tracker.getInstance();
        
        initViews();
        // Picks up a resend task from the instance this one replaced and points it at this screen,
        // so its result dialogs appear here; null when no resend was started.
        sendTask = (SendAuthEmailTask) getLastRetainedTask();
        if (sendTask != null) {
            sendTask.activity = this;
        }
        
        // After recreation the typed text is restored instead of being overwritten with the stored
        // address.
        if (savedInstanceState != null) {
            emailField.setText(savedInstanceState.getString("Email"));
        } else {
            loadCurrentEmail();
        }
        
        // With no stored address there is nothing to show or resend, so the screen opens straight
        // in edit mode.
        if (CommonUtils.isEmpty(userSettings.getAuthEmail())) {
            enterEditMode();
        }

    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Backs up email address input.
        outState.putString("Email", emailField.getText().toString());
    }

    @Override
    public Object getRetainedTask() {
        return sendTask;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private void initTitleBar() {
        ImageButton imageButton = (ImageButton) findViewById(R.id.btn_title_left_button);
        imageButton.setImageResource(R.drawable.title_button_back_select);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.title_change_auth_email);
    }
    
    private void initViews() {
        initTitleBar();
        
        emailField = (EditText) findViewById(R.id.et_email);
        // TYPE_NULL stops the keyboard from editing the field in view mode; enterEditMode switches
        // it to an email input type.
        emailField.setInputType(InputType.TYPE_NULL);
        
        editButton = (Button) findViewById(R.id.btn_edit_save);
        resendButton = (Button) findViewById(R.id.btn_resend_authmail);
        cancelButton =  (Button) findViewById(R.id.btn_cancel_edit);
        
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enterEditMode();
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resendAuthMail();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                exitEditMode();
            }
        });

    }
    
    private void loadCurrentEmail() {
        String email = userSettings.getAuthEmail();
        emailField.setText(email);
    }
    
    /**
     * Sends to the stored address, not the field's text, with dialog feedback, and keeps the task
     * in sendTask so a recreated screen can take it over.
     */
    private void resendAuthMail() {
        final boolean sendWithToast = false;
        // Each send gets a new code that replaces pendingCode, so a later send's code replaces an
        // earlier one's.
        pendingCode = PasswordManager.generateVerificationCode();

        sendTask = new SendAuthEmailTask(sendWithToast);
        // The order [address, code] is the order sendEmail reads from params.
        sendTask.execute(new String[] {
                userSettings.getAuthEmail(), pendingCode});
    }
    
    /**
     * Used by saveEmail, which finishes the screen right after this call, so feedback uses toasts
     * rather than the progress and result dialogs.
     */
    private void sendAuthMailWithToast() {
        final boolean sendWithToast = true;
        pendingCode = PasswordManager.generateVerificationCode();

         new SendAuthEmailTask(sendWithToast).execute(new String[] {
                userSettings.getAuthEmail(), pendingCode});
    }
    
    /**
     * Rebinds the button from entering edit mode to saving, and hides resend so no mail is sent
     * while the address is being changed.
     */
    private void enterEditMode() {
        editButton.setText(R.string.button_save);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSaveClicked();
            }
        });
        emailField.setEnabled(true);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        
        resendButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
    }
    
    /**
     * Discards any edit by reloading the stored address; resend reappears only when an address is
     * stored, so with an empty one it stays hidden.
     */
    private void exitEditMode() {
        editButton.setText(R.string.button_change_auth_email);
        editButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enterEditMode();
            }
        });
        emailField.setText(userSettings.getAuthEmail());
        emailField.setEnabled(false);
        emailField.setInputType(InputType.TYPE_NULL);
        
        if (!CommonUtils.isEmpty(userSettings.getAuthEmail())) {
            resendButton.setVisibility(View.VISIBLE);
        }
        
        cancelButton.setVisibility(View.GONE);
        
    }
    
    private void onSaveClicked() {
        boolean validated = validateEmail();
        if (validated) {
            String inputEmail = emailField.getText().toString();
            if (!inputEmail.equalsIgnoreCase(userSettings.getAuthEmail())) {
                showDialog(DIALOG_MAIL_UPDATED_SUCCEEDED);
            } else {
                setResult(RESULT_OK);
                finish();
            }
            
            // Sent for both valid outcomes, but never after a failed validation.
            tracker.sendEvent("ChangeAuthEmail", "ButtonClicked", "SaveAuthEmail", 0);
        }
    }
    
    /**
     * Compares again ignoring case, so an unchanged address is neither stored nor mailed; the
     * screen still finishes with RESULT_OK.
     */
    private void saveEmail() {
        String newEmail = emailField.getText().toString();
        if (!newEmail.equalsIgnoreCase(userSettings.getAuthEmail())) {
            userSettings.setAuthEmail(newEmail);
            // Clears the sent flag before sending; only a successful toast-style send in
            // handleSendResult sets it back to true.
            userSettings.setAuthMailSent(false);
            userSettings.save();
            
            sendAuthMailWithToast();
        }
        
        setResult(RESULT_OK);
        finish();
    }
    
    /**
     * Returns whether EmailValidator accepts the field's text and, as a side effect, shows the
     * format error dialog when it does not.
     */
    private boolean validateEmail() {
        boolean onEmailFormat = true;
        String email = emailField.getText().toString();
        if (!EmailValidator.isValid(email)) {
            onEmailFormat = false;
            showDialog(DIALOG_EMAIL_FORMAT_ERROR);
        }
        return onEmailFormat;
    }
    
    /**
     * These are managed dialogs: each id is built once and the instance is reused, except the
     * progress dialog, which handleSendResult removes and the next send builds again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // An id not handled below returns null.
        Dialog dialog = null;
        switch(id) {
        case DIALOG_EMAIL_FORMAT_ERROR:
            dialog = new DialogBuilder(this)
                .setMessage(R.string.dialog_content_email_format_error)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
            break;
        case DIALOG_SENDING_AUTH_MAIL:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.dialog_sending_auth_mail));
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user can't dismiss it while the send runs. handleSendResult
            // removes it.
            progressDialog.setCancelable(false);
            dialog = progressDialog;
            break;
        case DIALOG_SEND_AUTH_MAIL_SUCCEEDED:
            // The OK listener has an empty body, so pressing it only closes the dialog.
            dialog = new DialogBuilder(this)
                .setMessage(R.string.dialog_send_auth_mail_succeeded)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }})
                .create();                 
            break;
        case DIALOG_SEND_AUTH_MAIL_FAILED:
            dialog = new DialogBuilder(this)
                .setMessage(R.string.dialog_send_auth_mail_failed)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }})
                .create();
            break;
        case DIALOG_MAIL_UPDATED_SUCCEEDED:
            dialog = new DialogBuilder(this)
                .setMessage(R.string.dialog_send_auth_mail_updated)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The new address is stored and mailed only when the user confirms here.
                        saveEmail();
                        setResult(RESULT_OK);
                        finish();
                    }})
                .create();
            break;
        }
        
        return dialog;
    }
    
    /**
     * Takes [stored address, code] and yields whether ForgotPasscodeHelper.sendVerificationMail succeeded.
     */
    class SendAuthEmailTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Chooses toast or dialog feedback for this send, fixed at construction.
         */
        private boolean useToast = false;
        /** The screen that shows the result: a recreated screen takes over from this one. */
        ChangeAuthEmailActivity activity = ChangeAuthEmailActivity.this;

        public SendAuthEmailTask(boolean useToast) {
            this.useToast = useToast;
        }
        
        @Override
        protected void onPreExecute() {
            // The useToast flag picks toast or dialog both here and in handleSendResult. That
            // keeps removing the progress dialog limited to sends that actually showed the dialog.
            if (useToast) {
                Toast.makeText(ChangeAuthEmailActivity.this, R.string.toast_sending_mail,
                        Toast.LENGTH_LONG).show();
            } else {
                showDialog(DIALOG_SENDING_AUTH_MAIL);
            }
        }
        
        @Override
        protected Boolean doInBackground(String... params) {
            // Runs off the main thread, so it only performs the send and touches no views.
            return sendEmail(params);
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, so the result handling may show toasts, swap dialogs and
            // write settings.
            handleSendResult(result);
        }

        /**
         * Expects params[0] to be the address and params[1] the code, as passed to execute by both
         * send methods.
         */
        protected Boolean sendEmail(String... params) {
            String email = params[0];
            String code = params[1];
            
            return ForgotPasscodeHelper.sendVerificationMail(ChangeAuthEmailActivity.this,
                        email, code);
        }

        /**
         * On success the latest pendingCode becomes the auth code; the toast path also marks the
         * mail as sent, while the dialog path swaps the progress dialog for a success dialog. On
         * failure only the feedback differs and no setting changes.
         */
        protected void handleSendResult(Boolean result) {
            if (result) {
            	// A null pendingCode leaves the stored auth code as it was.
            	if(pendingCode  != null)
            	{
            		userSettings.setAuthCode(pendingCode);
            	}
            	
                if (useToast) {
                    Toast.makeText(ChangeAuthEmailActivity.this, R.string.toast_send_mail_succeeded,
                            Toast.LENGTH_LONG).show();
                    // Only toast-style sends set this flag; a successful resend through the dialog
                    // path leaves it unchanged.
                    userSettings.setAuthMailSent(true);
                } else {
                    // Goes through activity, which onCreate may have replaced, so the dialogs
                    // change on the screen currently shown.
                    activity.removeDialog(DIALOG_SENDING_AUTH_MAIL);
                    activity.showDialog(DIALOG_SEND_AUTH_MAIL_SUCCEEDED);
                }
            } else {
                if (useToast) {
                    Toast.makeText(ChangeAuthEmailActivity.this, R.string.toast_send_mail_failed,
                            Toast.LENGTH_LONG).show();
                } else {
                    activity.removeDialog(DIALOG_SENDING_AUTH_MAIL);
                    activity.showDialog(DIALOG_SEND_AUTH_MAIL_FAILED);
                }
            }
        }
    }
}
