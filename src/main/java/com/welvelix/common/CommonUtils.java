/*
 * Static helpers with no shared state: empty-string tests, short and long toasts, a connectivity
 * check, timed sound playback, date and time formatting in the default locale's short style, and a
 * package lookup that turns a missing package into null.
 */
package com.welvelix.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Date;

public class CommonUtils {

    public static boolean isEmpty(String s) {
        // Null and the zero-length string both count as empty; a string of spaces is not empty.
        return s == null || s.length() == 0;
    }

    public static boolean isEmptyString(String s) {
        return isEmpty(s);
    }

    public static boolean isNonEmpty(String s) {
        return !isEmpty(s);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** A warning stays on screen longer than a plain toast. */
    public static void showWarningToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which counts as offline, as does a network that exists but
        // is not connected.
        return info != null && info.isConnected();
    }

    /** Plays the sound at uri and stops it after durationMs. */
    public static void playAudio(Context context, Uri uri, long durationMs) {
        final Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        // A null ringtone from RingtoneManager means nothing can be played, and returning here
        // keeps the delayed stop from running on null.
        if (ringtone == null) {
            return;
        }
        ringtone.play();
        // The stop is posted to the main looper, so it runs after durationMs even when this is
        // called from a background thread; for example, 3000 stops the sound after about three
        // seconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ringtone.stop();
            }
        }, durationMs);
    }

    public static String formatDateTime(long time) {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(time));
    }

    public static String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(time));
    }

    public static String formatTime(long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
    }

    /** The installed package's info, or null when the package is not installed. */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
