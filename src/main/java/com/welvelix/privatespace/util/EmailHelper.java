/*
 * Masks an e-mail address for display by keeping at most two characters before the at sign.
 */
package com.welvelix.privatespace.util;

public class EmailHelper {
    /** The address with most of its name hidden, e.g. "jo***@example.com", as the lock screen shows it. */
    public static String getDisplayEmail(String email) {
        if (email == null) {
            return "";
        }
        int at = email.indexOf('@');
        // With no at sign, or one at the very start, the text is returned as it is.
        if (at <= 0) {
            return email;
        }
        return email.substring(0, Math.min(2, at)) + "***" + email.substring(at);
    }
}
