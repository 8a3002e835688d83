/*
 * Inspects each outgoing call broadcast. It reads the dialled number and checks the part after
 * "##" against the stored PIN through PasswordManager. Only on a match does it cancel the call and
 * start an activity.
 */
package com.welvelix.privatespace.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.LockingActivity;
import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespace.setting.SetHideAppActivity;

/**
 * Opens the app when "##" + the PIN is dialled (the way in while the icon is hidden): the call is
 * cancelled and the lock screen opens, or the last stage of SetHideAppActivity while the user is
 * trying out the hidden icon. Any other number is called as usual.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The result data is the number as earlier receivers of the ordered broadcast left it; the
        // intent extra is used only when no result data is set.
        String number = getResultData();
        if (number == null) {
            number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        if (number == null || !number.startsWith("##")) {
            return;
        }
        // For "##1234" the PIN checked is "1234".
        String pin = number.substring(2);
        // Without a stored password no number is intercepted, whatever follows "##".
        if (!new PasswordManager(context).hasStoredPassword() || !PasswordManager.isPasswordMatching(context, pin)) {
            return;
        }
        // Clearing the result data cancels the call.
        setResultData(null);
        Intent open;
        if (AppSettings.getInstance(context).isTryingHideApp()) {
            open = new Intent(context, SetHideAppActivity.class);
            open.putExtra("ui_stage", SetHideAppActivity.navDoneStage);
            open.putExtra("pin", pin);
        } else {
            open = new Intent(context, LockingActivity.class);
        }
        // A receiver has no activity task to start into, so the new-task flag is required.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(open);
    }
}
