/*
 * Runs the PIN entry of BaseCheckPinActivity as two passes told apart by firstPin. While firstPin
 * is null, the first entry is being typed and is checked for a length of 4 to 16 and for digits
 * only. Once firstPin is set, the next entry is the confirmation.
 */
package com.welvelix.privatespace.setting;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.text.TextUtils;

import com.welvelix.privatespace.BaseCheckPinActivity;
import com.welvelix.privatespace.PrivateSpaceActivity;
import com.welvelix.privatespacefree.R;

/**
 * Sets a new PIN: it is entered, then entered again to confirm, and its hash is stored. With
 * extra auth_reset_pin (the forgotten-PIN path of the lock screen) the app opens afterwards.
 */
public class ChoosePasswordActivity extends BaseCheckPinActivity {

    private String firstPin;

    @Override
    public int getPromptResId() {
        return R.string.lockpassword_choose_your_pin_header;
    }

    @Override
    public int getErrorResId() {
        return R.string.navigation_confirm_pins_dont_match;
    }

    @Override
    public boolean checkPin(String pin) {
        // equals gives false for a null firstPin, so no entry matches before a first one has been
        // accepted.
        return pin.equals(firstPin);
    }

    @Override
    protected void onPinEntered(String pin) {
        if (firstPin == null) {
            // Checks run in order: "12a" fails on length before the digits check is reached, while
            // "12a4" passes the length check and fails on digits.
            if (pin.length() < 4) {
                showPrompt(getString(R.string.lockpassword_pin_too_short, 4));
            } else if (pin.length() > 16) {
                showPrompt(getString(R.string.lockpassword_pin_too_long, 16));
            } else if (!TextUtils.isDigitsOnly(pin)) {
                showPrompt(getString(R.string.lockpassword_pin_contains_non_digits));
            } else {
                firstPin = pin;
                showPrompt(getString(R.string.lockpassword_confirm_your_pin_header));
            }
        } else if (checkPin(pin)) {
            PasswordManager passwordManager = new PasswordManager(this);
            // stores the hash of the PIN
            passwordManager.savePassword(pin, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
            passwordManager.recordUnlockTime();
            // Set before finish so that the caller receives RESULT_OK.
            setResult(RESULT_OK);
            if (getIntent().getBooleanExtra("auth_reset_pin", false)) {
                startActivity(new Intent(this, PrivateSpaceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            finish();
        } else {
            // A mismatch clears the first PIN, so the user chooses again from the start instead of
            // retrying only the confirmation.
            firstPin = null;
            showPrompt(getString(getErrorResId()));
        }
    }
}
