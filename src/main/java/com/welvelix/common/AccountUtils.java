/*
 * Lists every account registered on the device by asking the system AccountManager bound to the
 * given context.
 */
package com.welvelix.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public class AccountUtils {

    /** The accounts on the device (needs GET_ACCOUNTS); an account's name is usually a mail address. */
    public static Account[] getAccounts(Context context) {
        return AccountManager.get(context).getAccounts();
    }
}
