/*
 * Keeps one observer per application context on the phone's call log. start registers it,
 * including descendant URIs, and runs an immediate check; stop unregisters it. Every reported
 * change calls checkCallLog. That method is synchronized, so a start-time check and a
 * change-triggered check never import at the same time. It reads the setting on every call, so
 * turning the setting off needs no re-registration.
 */
package com.welvelix.privatespace.calllog;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.provider.CallLog;

import com.welvelix.common.Logger;
import com.welvelix.privatespace.AppSettings;

/**
 * Run by service.CoreService: while the call-log monitor setting is on, each change of the
 * phone's call log moves the calls with private contacts into the private call log, and the
 * screens are told with CALL_LOG_CHANGED.
 */
public class CallLogMonitor extends ContentObserver {

    private static final Logger log = new Logger(CallLogMonitor.class.getSimpleName());
    private static CallLogMonitor instance;
    private final Context context;
    private boolean started;

    private CallLogMonitor(Context context) {
        // No handler: onChange runs on the thread that reports the change.
        super(null);
        this.context = context;
    }

    public static synchronized CallLogMonitor getInstance(Context context) {
        // Normalising to the application context lets callers from any activity or service share
        // one instance.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new CallLogMonitor(appContext);
        }
        return instance;
    }

    public synchronized void start() {
        // The flag keeps repeated starts from registering the observer twice.
        if (!started) {
            context.getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, this);
            started = true;
        }
        checkCallLog();
    }

    public synchronized void stop() {
        if (started) {
            context.getContentResolver().unregisterContentObserver(this);
            started = false;
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        checkCallLog();
    }

    public synchronized void checkCallLog() {
        if (!AppSettings.getInstance(context).isCallLogMonitorEnabled()) {
            return;
        }
        try {
            // The broadcast goes out only when at least one call was moved, so the change caused
            // by the import's own delete sends nothing.
            if (new CallLogHelper(context).importPrivateCalls() > 0) {
                context.sendBroadcast(new Intent(CallLogHelper.ACTION_CALL_LOG_CHANGED));
            }
        } catch (SecurityException e) {
            // Without call-log permission the query or delete throws; the check is logged and
            // skipped, and the observer stays registered.
            log.error("no access to the call log: " + e.getMessage());
        }
    }
}
