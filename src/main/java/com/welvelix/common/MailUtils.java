/*
 * Builds send intents addressed to the fixed feedback address. The translation variant only
 * composes a subject and hands it to the general builder, which adds app, OS, device model and
 * locale details to the body.
 */
package com.welvelix.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.util.Locale;

/** Mail intents to the developer (feedback, translations). */
public class MailUtils {

    public static final String FEEDBACK_ADDRESS = "feedback@mail.example";

    /** newLanguage: offer a translation into a new language; otherwise help improve one. */
    public static Intent createMailIntent(Context context, String product, boolean newLanguage) {
        // Example: product "App" with newLanguage false on a French device gives "[App] Improve a
        // translation (French)"; the language name is always in English.
        return createMailIntent(context, "[" + product + "] " + (newLanguage ? "Translate to a new language"
                : "Improve a translation") + " (" + Locale.getDefault().getDisplayLanguage(Locale.ENGLISH) + ")");
    }

    /** A mail to the developer with the subject and the app and device versions in the body. */
    static Intent createMailIntent(Context context, String subject) {
        PackageInfo info = CommonUtils.getPackageInfo(context, context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The rfc822 type marks the content as a mail message.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{FEEDBACK_ADDRESS});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // Leading blank lines leave room for the user's text above the details; missing package
        // info gives an empty version.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n=======================\n"
                + "App Version:" + (info == null ? "" : info.versionName) + "\n"
                + "OS Version:" + Build.VERSION.RELEASE + "\n"
                + "Model:" + Build.MODEL + "\n"
                + "Lan:" + Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage() + "\n"
                + "=======================");
        return intent;
    }
}
