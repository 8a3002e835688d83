package com.welvelix.privatespace.message;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Telephony;

/**
 * The SMS hook from KitKat on: SmsReceiver gets every incoming SMS and stores a private contact's
 * one as it arrives. The phone's default SMS app still writes its copy into the inbox, where
 * CoreService's observer finds it handled and takes it out. Before KitKat CoreService registers
 * SmsReceiver itself.
 */
public class SmsHookManager {
    private static SmsHookManager instance;
    private final Context context;
    private SmsReceiver receiver;

    private SmsHookManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SmsHookManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SmsHookManager(context);
        }
        return instance;
    }

    public synchronized void start() {
        if (receiver == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            receiver = new SmsReceiver();
            IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            context.registerReceiver(receiver, filter);
        }
    }

    public synchronized void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
