/*
 * Runs one backup for each start intent on the IntentService worker thread, so queued requests run
 * one after another. An optional int extra, "delay_seconds", makes it sleep first. It then builds
 * a BackupHelper from the application context, calls performBackup, and logs only a successful
 * result.
 */
package com.welvelix.privatespace.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.welvelix.common.Logger;
import com.welvelix.privatespace.BackupHelper;

/**
 * Performs a backup, optionally after a delay given in the intent.
 */
public class BackupService extends IntentService {

    public static String TAG = BackupService.class.getSimpleName();

    public final static String SERVICE_NAME = BackupService.class.getName();

    public BackupService() {
        super(SERVICE_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if (Logger.DEBUG)
            Log.d(TAG, "starting backup service");
        // A missing extra gives 0, and zero or negative values skip the wait; for example, 30
        // sleeps for 30000 ms.
        int delaySeconds = intent.getIntExtra("delay_seconds", 0);
        if (delaySeconds > 0) {
            try {
                if (Logger.DEBUG)
                    Log.d(TAG, "delay for " + delaySeconds + " seconds.");
                // An interrupt ends the wait early and the backup still runs afterwards.
                Thread.sleep(delaySeconds * 1000);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        BackupHelper backupHelper = new BackupHelper(this.getApplicationContext());

        boolean result = backupHelper.performBackup();
        if (result) {
            if (Logger.DEBUG)
                Log.d(TAG, "backup successfully");
        }
    }
}
