package com.welvelix.privatespace.setting;

public class AuthCodeHelper {
    /** A new 6-digit recovery code, by the rule of PasswordManager.generateVerificationCode. */
    public static String generateCode() {
        return PasswordManager.generateVerificationCode();
    }
}
