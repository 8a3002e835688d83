package com.welvelix.privatespace.message;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.welvelix.common.Logger;
import com.welvelix.privatespace.PsApplication;
import com.welvelix.privatespace.message.db.BaseMmsSmsProvider;
import com.welvelix.privatespace.message.model.MessageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends an SMS to each recipient through the phone's SmsManager. Each message is first stored in
 * the private thread as outbox; the send report ("welvelix.sms.send") and, with the callback
 * enabled, the delivery report ("welvelix.sms.delivery") come back to SmsReceiver with the private
 * message's URI as data.
 */
public class SmsSender {
    private static final Logger logger = new Logger(SmsSender.class.getSimpleName());
    private final Context context;
    private final String[] recipients;
    private final String body;
    private final long threadId;
    private final boolean enableCallback;

    public SmsSender(Context context, String[] recipients, String body, long threadId, boolean enableCallback) {
        this.context = context.getApplicationContext();
        this.recipients = recipients;
        this.body = body;
        this.threadId = threadId;
        this.enableCallback = enableCallback;
    }

    /** The stored messages, or null when none could be stored. */
    public List<MessageItem> send() {
        List<MessageItem> items = new ArrayList<MessageItem>();
        for (String recipient : recipients) {
            MessageItem item = new MessageItem(recipient, body);
            item.setThreadId(threadId);
            item.setType(Telephony.Sms.MESSAGE_TYPE_OUTBOX);
            item.setRead(true);
            item.setDate(System.currentTimeMillis());
            if (MessageManager.getInstance(context).insertMessageItem(item) > 0) {
                sendItem(context, item, enableCallback);
                items.add(item);
            }
        }
        return items.isEmpty() ? null : items;
    }

    /** Sends a (failed) stored message again. */
    public static boolean resend(Context context, MessageItem item, boolean enableCallback) {
        item.setType(Telephony.Sms.MESSAGE_TYPE_OUTBOX);
        MessageManager.getInstance(context).updateMessageItem(item);
        return sendItem(context.getApplicationContext(), item, enableCallback);
    }

    private static PendingIntent report(Context context, String action, Uri uri) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action, uri, context, SmsReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static boolean sendItem(Context context, MessageItem item, boolean enableCallback) {
        Uri uri = ContentUris.withAppendedId(BaseMmsSmsProvider.SMS_URI, item.getMessageId());
        PsApplication application = PsApplication.getInstance();
        if (application != null) {
            // Lets CoreService recognise the phone's copy of this message in its sent box.
            application.getTimings().put(item.getBody(), System.currentTimeMillis());
        }
        PendingIntent sentIntent = report(context, "welvelix.sms.send", uri);
        PendingIntent deliveryIntent = enableCallback ? report(context, "welvelix.sms.delivery", uri) : null;
        SmsManager smsManager = SmsManager.getDefault();
        try {
            if (SmsMessage.calculateLength(item.getBody(), false)[0] > 1) {
                ArrayList<String> parts = smsManager.divideMessage(item.getBody());
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
                ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
                for (int i = 0; i < parts.size(); i++) {
                    sentIntents.add(sentIntent);
                    deliveryIntents.add(deliveryIntent);
                }
                smsManager.sendMultipartTextMessage(item.getAddress(), null, parts, sentIntents, deliveryIntents);
            } else {
                smsManager.sendTextMessage(item.getAddress(), null, item.getBody(), sentIntent, deliveryIntent);
            }
            return true;
        } catch (RuntimeException e) {
            logger.error("sms send failed: " + e.getMessage());
            item.setType(Telephony.Sms.MESSAGE_TYPE_FAILED);
            MessageManager.getInstance(context).updateMessageItem(item);
            return false;
        }
    }
}
