/*
 * Schedules the restart but never runs it. start registers a PendingIntent for CoreService with
 * AlarmManager that first fires one interval from now and then about every fifteen minutes.
 */
package com.welvelix.watchdog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.welvelix.privatespace.service.CoreService;

/**
 * Keeps CoreService running: an inexact repeating alarm starts it again (a start of a running
 * service only delivers the intent) with BUNDLE_WATCHDOG_START_MODE set.
 */
public final class WatchDogService {
    private static final long INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    private WatchDogService() {
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, CoreService.class).putExtra("BUNDLE_WATCHDOG_START_MODE", true);
        // The same request code and intent are used on every call, so FLAG_UPDATE_CURRENT reuses
        // one PendingIntent, and calling start again replaces the alarm instead of adding a second
        // one.
        PendingIntent restart = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device, so a firing may wait until the device
        // wakes.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + INTERVAL,
                INTERVAL, restart);
    }
}
