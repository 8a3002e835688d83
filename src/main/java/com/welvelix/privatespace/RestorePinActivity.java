/*
 * Accepts a PIN only if the "pin_hash" extra of the launching intent ends with the hash of the
 * entered PIN, and rejects it outright if either one is empty; the shared PIN screen shows
 * restore-specific prompt and error text.
 */
package com.welvelix.privatespace;

import android.content.Intent;
import android.text.TextUtils;

import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespacefree.R;

public class RestorePinActivity extends BaseCheckPinActivity {

	@Override
	public int getPromptResId() {
		return R.string.dialog_restore_enter_previous_passcode;
	}
	@Override
	public int getErrorResId() {
		return R.string.prompt_confirm_lock_pattern_error;
	}
	@Override
	public boolean checkPin(String pin) {
		Intent intent = getIntent();
		String pinHash = intent.getStringExtra("pin_hash");
		if (TextUtils.isEmpty(pinHash) || TextUtils.isEmpty(pin)) {
			return false;
		}
		return pinHash.endsWith(PasswordManager.hashPassword(pin));
	}
}
