/*
 * Builds the recovery mail, with its fixed subject, around the given code and hands it to
 * MailSender, returning whether the server took it.
 */
package com.welvelix.privatespace.util;

import android.content.Context;

/** The recovery mail: it carries the code as stored, so typing it on the lock screen matches. */
public class ForgotPasscodeHelper {
    public static final String MAIL_SUBJECT = "Private Space security code";

    public static String getMailBody(String code) {
        // The code is inserted as given, so leading zeros that ResendAuthCodeTask writes are kept.
        return "Your Private Space security code is: " + code + "\n\n"
                + "If you forget your PIN, type this code on the lock screen to choose a new one.";
    }

    public static boolean sendVerificationMail(Context context, String mail, String code) {
        return MailSender.send(context, mail, MAIL_SUBJECT, getMailBody(code));
    }
}
