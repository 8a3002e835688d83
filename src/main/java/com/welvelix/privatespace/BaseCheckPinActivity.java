/*
 * A PIN screen that sends the typed PIN to the subclass's checkPin and reports the outcome through
 * the activity result. The next button and the editor's action both lead to onPinEntered. Input
 * comes from the app's own keyboard view, which is bound to the entry field. Subclasses supply the
 * prompt text, the error text and the check.
 */
package com.welvelix.privatespace;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.privatespace.setting.view.PasswordEntryKeyboardView;
import com.welvelix.privatespace.setting.view.PasswordKeyboardController;
import com.welvelix.privatespacefree.R;

/**
 * A PIN prompt: the entered PIN goes to checkPin; a match ends the screen with RESULT_OK, a
 * mismatch shows the error prompt. Cancel ends it with RESULT_CANCELED.
 */
public abstract class BaseCheckPinActivity extends ThinkActivity implements View.OnClickListener, TextView.OnEditorActionListener {

    protected TextView headerView;
    protected TextView pinEntry;

    /**
     * String resource shown in the header when the screen opens.
     */
    public abstract int getPromptResId();

    /**
     * String resource shown in the header after a wrong PIN.
     */
    public abstract int getErrorResId();

    /**
     * True ends the screen with RESULT_OK; false keeps it open with the error shown.
     */
    public abstract boolean checkPin(String pin);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_password);
        // With FLAG_ALT_FOCUSABLE_IM set on a focusable window, the window acts as if it needs no
        // soft input method, so the system keyboard stays hidden and the keyboard view handles
        // input.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.next_button).setOnClickListener(this);
        headerView = (TextView) findViewById(R.id.headerText);
        headerView.setText(getPromptResId());
        pinEntry = (TextView) findViewById(R.id.password_entry);
        pinEntry.setOnEditorActionListener(this);
        PasswordKeyboardController keyboard = new PasswordKeyboardController(this,
                (PasswordEntryKeyboardView) findViewById(R.id.keyboard), pinEntry);
        keyboard.setKeyboardMode(1);
        keyboard.setKeyboardState(0);
    }

    protected void onPinEntered(String pin) {
        if (checkPin(pin)) {
            setResult(RESULT_OK);
            finish();
        } else {
            // showPrompt also clears the field, so each new try starts empty.
            showPrompt(getString(getErrorResId()));
        }
    }

    protected void showPrompt(CharSequence prompt) {
        headerView.setText(prompt);
        pinEntry.setText(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_button) {
            onPinEntered(pinEntry.getText().toString());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Enter comes as a key down and a key up; the PIN is checked once, on the up.
        if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
            onPinEntered(pinEntry.getText().toString());
        }
        // Returning true consumes the action in every case, including the ignored key-down.
        return true;
    }
}
