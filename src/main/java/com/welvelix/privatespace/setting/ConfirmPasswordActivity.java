/*
 * Shows a PIN prompt with an in-layout keyboard and reports the outcome as the activity result:
 * RESULT_OK when the entry matches the stored hash, RESULT_CANCELED on cancel. onCreate builds the
 * PasswordManager before initViews wires the views and keyboard controller. On first creation, if
 * no password is stored, it finishes with RESULT_OK at once. The Next button and the editor's
 * IME_NULL action both lead to verifyPassword; a wrong entry clears the field and shows an error
 * header for three seconds.
 */
package com.welvelix.privatespace.setting;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.welvelix.common.BaseActivity;
import com.welvelix.privatespace.setting.view.PasswordEntryKeyboardView;
import com.welvelix.privatespace.setting.view.PasswordKeyboardController;
import com.welvelix.privatespacefree.R;

public class ConfirmPasswordActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {
    private PasswordEntryKeyboardView keyboardView;
    private TextView headerView;
    private TextView passwordEntry;
    private PasswordKeyboardController keyboardController;
    private PasswordManager passwordManager;
    private Handler handler = new Handler();
    private boolean isAlphanumeric;

    private void initViews() {
        // requestWindowFeature must run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_password);
        // FLAG_ALT_FOCUSABLE_IM flips how the window interacts with the system input method, so
        // the keyboard view in the layout serves the entry field.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.next_button).setOnClickListener(this);

        passwordEntry = (TextView) findViewById(R.id.password_entry);
        passwordEntry.setOnEditorActionListener(this);

        // TYPE_NUMBER_VARIATION_PASSWORD needs API 11; on older versions the field keeps the input
        // type from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            applyPasswordInputType();
        }

        keyboardView = (PasswordEntryKeyboardView) findViewById(R.id.keyboard);

        headerView = (TextView) findViewById(R.id.headerText);
        // isAlphanumeric is fixed to false here, so the PIN header, the numeric keyboard mode and
        // the shortcut in onCreate always apply.
        isAlphanumeric = false;
        headerView.setText(isAlphanumeric ? R.string.lockpassword_confirm_your_password_header : R.string.lockpassword_confirm_your_pin_header);

        keyboardController = new PasswordKeyboardController(this, keyboardView, passwordEntry);
        // 0 selects the alphanumeric keyboard, 1 the numeric one
        keyboardController.setKeyboardMode(isAlphanumeric ? 0 : 1);
        keyboardController.setKeyboardState(0);
        keyboardView.requestFocus();

    }

    /**
     * Each call posts its own restore after 3000 ms. After repeated failures, an earlier pending
     * restore can therefore bring back the prompt sooner than three seconds after the latest
     * error.
     */
    private void showMessage(int messageRes) {
        headerView.setText(messageRes);
        passwordEntry.setText(null);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                headerView.setText(isAlphanumeric ? R.string.lockpassword_confirm_your_password_header : R.string.lockpassword_confirm_your_pin_header);
            }
        }, 3000);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void applyPasswordInputType() {
        passwordEntry.setInputType(InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER);
    }

    /**
     * The typed text is hashed and compared with the stored hash. Only a match sets RESULT_OK and
     * closes the activity.
     */
    private void verifyPassword() {
        if (PasswordManager.isPasswordMatching(this, passwordEntry.getText().toString())) {
            setResult(RESULT_OK);
            finish();
        } else {
            showMessage(R.string.lockpassword_need_to_unlock_wrong);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.next_button:
                verifyPassword();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passwordManager = new PasswordManager(this);
        initViews();

        // This runs only on a fresh start, not when the activity is recreated from saved state.
        if (savedInstanceState == null && !isAlphanumeric) {
            if (!passwordManager.hasStoredPassword()) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // IME_NULL is reported for the Enter key. Returning true consumes it; any other action
        // returns false and keeps its default handling.
        if (actionId == EditorInfo.IME_NULL) {
            verifyPassword();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        keyboardView.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        keyboardView.requestFocus();
    }
}
