/*
 * Holds the limits in static fields shared by the whole process. They keep their defaults until
 * init runs, and afterwards they hold the last values read.
 */
package com.welvelix.privatespace.message.mms.config;

import android.content.Context;
import android.os.Bundle;
import android.telephony.SmsManager;

/**
 * MMS limits of the carrier: the most recipients of one message and the largest message size.
 * message.mms.MmsConfig is the same class under the name the compose screen uses.
 */
public class MmsConfig {
    /**
     * The defaults are no recipient limit and 307200 bytes, kept until init reads a carrier value.
     */
    private static int recipientLimit = Integer.MAX_VALUE;
    private static int maxMessageSize = 300 * 1024;

    /** Reads the limits from the carrier's MMS configuration, where the system has one. */
    public static void init(Context context) {
        try {
            Bundle values = context.getSystemService(SmsManager.class).getCarrierConfigValues();
            if (values != null) {
                // A key missing from the bundle keeps the current value. A null service or a
                // telephony failure surfaces as a RuntimeException and leaves both values as they
                // were.
                recipientLimit = values.getInt(SmsManager.MMS_CONFIG_RECIPIENT_LIMIT, recipientLimit);
                maxMessageSize = values.getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, maxMessageSize);
            }
        } catch (RuntimeException e) {
            // no telephony: the defaults stay
        }
    }

    public static int getRecipientLimit() {
        return recipientLimit;
    }

    public static int getMaxMessageSize() {
        return maxMessageSize;
    }
}
