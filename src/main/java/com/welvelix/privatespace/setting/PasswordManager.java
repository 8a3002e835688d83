/*
 * Stores and checks a password as a hash in AppPrefs, and keeps a lockout end time there as well.
 * hashPassword joins the SHA-1 and MD5 hex digests of its input. savePassword, isPasswordMatching
 * and isDefaultPassword all use it, so every comparison is between strings in that one format.
 * Lockout times are measured on SystemClock.elapsedRealtime: startLockout writes now plus 30 s,
 * recordUnlockTime writes now, and getLockoutEndTime reads the value back and discards it if it is
 * out of range.
 */
package com.welvelix.privatespace.setting;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.SystemClock;

import com.welvelix.common.Logger;
import com.welvelix.privatespace.AppPrefs;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Random;

public class PasswordManager {
    private static final Logger logger = new Logger(PasswordManager.class.getSimpleName());
    private Context context;

    public PasswordManager(Context context) {
        this.context = context;
    }

    /**
     * Masking after the shift undoes sign extension. For example, byte -85 (0xAB) >> 4 gives
     * 0xFFFFFFFA, and & 0x0F leaves 0xA, so the byte renders as "AB".
     */
    private static String toHex(byte[] buf) {
        final String nibbles = "0123456789ABCDEF";
        String hex = "";
        for (int i = 0; i < buf.length; i++) {
            hex += nibbles.charAt((buf[i] >> 4) & 0x0F);
            hex += nibbles.charAt(buf[i] & 0x0F);
        }
        return hex;
    }

    public boolean hasStoredPassword() {
        // A null hash and an empty hash both count as no stored password.
        return AppPrefs.getPasswordHash(context) != null && AppPrefs.getPasswordHash(context).length() > 0;
    }

    public static boolean isPasswordMatching(Context context, String password) {
        String storedHash = AppPrefs.getPasswordHash(context);
        if (storedHash == null) {
            return true;
        }
        // hashPassword returns null for null input, and equals(null) is false.
        return storedHash.equals(hashPassword(password));
    }

    public static boolean isDefaultPassword(String password) {
        String s = hashPassword(password);
        // Compares against a fixed digest in the same SHA-1 plus MD5 hex format that hashPassword
        // produces.
        return s.equals("EAA67F3A93D0ACB08D8A5E8FF9866F51983B3C3B0A113EF6B61820DAA5611C870ED8D5EE");
    }

    public boolean savePassword(String input, int quality) {
        // Null or empty input saves nothing and returns false.
        if (input != null && input.length() > 0) {
            // Only the hash of a numeric PIN is stored
            if (DevicePolicyManager.PASSWORD_QUALITY_NUMERIC != quality) {
                return true;
            }
            // The result is whatever AppPrefs reports for the write.
            return AppPrefs.savePasswordHash(context, hashPassword(input));
        }
        return false;
    }

    public long startLockout() {
        // Uses elapsedRealtime, which counts from boot including sleep, so the end time is
        // unaffected by wall-clock changes.
        long endTime = SystemClock.elapsedRealtime() + 30000L;
        AppPrefs.setLockoutEndTime(context, endTime);
        return endTime;
    }

    public void recordUnlockTime() {
        long now = SystemClock.elapsedRealtime();
        // Storing the current time instead of clearing the value makes getLockoutEndTime return 0
        // as soon as the clock moves past it.
        AppPrefs.setLockoutEndTime(context, now);
    }

    public long getLockoutEndTime() {
        long endTime = AppPrefs.getLockoutEndTime(context);
        long now = SystemClock.elapsedRealtime();
        // Values outside [now, now + 30000] are treated as no lockout. With now = 100000, a stored
        // 120000 is returned, while a stored 140000 or 90000 yields 0.
        return (endTime < now || endTime > now + 30000L) ? 0 : endTime;
    }

    /**
     * Returns the SHA-1 hex digest followed by the MD5 hex digest of the input,
     * or null if the input is null or an algorithm is missing.
     */
    public static String hashPassword(String input) {
        if (input != null) {
            String algo = null;
            try {
                // Both digests run over the same bytes, which use the platform default charset.
                byte[] bytes = input.getBytes();
                algo = "SHA-1";
                MessageDigest sha1 = MessageDigest.getInstance(algo);
                byte[] digest1 = sha1.digest(bytes);
                algo = "MD5";
                MessageDigest md5 = MessageDigest.getInstance(algo);
                byte[] digest2 = md5.digest(bytes);
                return toHex(digest1) + toHex(digest2);
            } catch (NoSuchAlgorithmException e) {
                // algo names the algorithm whose getInstance failed, so the log identifies it; the
                // method then falls through and returns null.
                logger.error("Failed to encode string because of missing algorithm: " + algo);
            }
        }
        return null;
    }

    public static String generateVerificationCode() {
        Random rd = new SecureRandom();
        // DecimalFormat("000000") left-pads with zeros, so 42 becomes "000042" and the code is
        // always six digits.
        int num = rd.nextInt(1000000); // 0<= num < 1000000
        DecimalFormat df = new DecimalFormat("000000");
        return df.format(num);
    }
}
