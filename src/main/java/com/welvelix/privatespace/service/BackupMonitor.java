/*
 * Keeps one process-wide instance that periodically starts BackupService using a java.util.Timer.
 * startMonitor schedules the first start at once, then repeats it on the timer's own thread.
 * stopMonitor clears the running flag and cancels the timer. The flag is read and written under
 * the instance lock, so a call to startMonitor made while it is already running does nothing.
 */
package com.welvelix.privatespace.service;

import android.content.Context;
import android.content.Intent;

import com.welvelix.common.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Monitor whether need to perform backup service.
 * 
 */
public class BackupMonitor {

    private static BackupMonitor instance;
    private boolean running;
    private Timer timer;
    private Context context;
    private static Logger log = new Logger(BackupMonitor.class.getSimpleName());

    private BackupMonitor(Context context) {
        this.context = context;
    }

    /**
     * The first caller's context is kept for the life of the instance; contexts passed on later
     * calls are ignored.
     */
    public static synchronized BackupMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new BackupMonitor(context);
        }
        return instance;
    }

    private synchronized void setRunning(boolean running) {
        this.running = running;
    }

    private void startBackupService() {
        log.info("perform Check Backup task");
        Intent serviceIntent = new Intent(context, BackupService.class);
        context.startService(serviceIntent);
    }

    public void startMonitor() {
        log.info("start backup monitor task");
        if (!isRunning()) {
            setRunning(true);
            timer = new Timer();
            // Runs immediately, then every 60 hours
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    startBackupService();
                }
            }, 0, 216000000L);
        }
    }

    public void stopMonitor() {
        log.info("stop backup monitor task");
        setRunning(false);
        // The timer is null if the monitor was never started. A cancelled Timer cannot be reused,
        // which is why startMonitor always creates a new one.
        if (timer != null) {
            timer.cancel();
        }
    }

    public synchronized boolean isRunning() {
        return running;
    }
}
