package com.welvelix.privatespace.auth;

import android.content.Context;

/** The name ChangeAuthEmailActivity uses for util.ForgotPasscodeHelper. */
public class ForgotPasscodeHelper {
    public static boolean sendAuthMail(Context context, String email, String code) {
        return com.welvelix.privatespace.util.ForgotPasscodeHelper.sendVerificationMail(context, email, code);
    }
}
