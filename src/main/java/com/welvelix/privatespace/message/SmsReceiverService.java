/*
 * Processes the SMS and send-status intents forwarded by SmsReceiver on one background
 * HandlerThread while a partial wake lock keeps the CPU awake. beginStartingService acquires the
 * shared static wake lock and starts the service, and onStart queues each intent with its start
 * id. ServiceHandler dispatches each intent by action, then finishStartingService releases the
 * lock once the latest start has been handled. SMS received from matched contacts are stored once
 * through MessageManager. Send and delivery results update the stored message's type and are
 * rebroadcast as "welvelix.sms.sendstatus".
 */
package com.welvelix.privatespace.message;

import android.app.Activity;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.welvelix.common.Logger;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.PsApplication;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.ContactFinder;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.message.db.BaseMmsSmsProvider;
import com.welvelix.privatespace.message.model.MessageItem;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SmsReceiverService extends Service {
    private static final Logger logger = new Logger("message.SmsReceiverService");
    /**
     * Guards wakeLock across begin and finish, which run on different threads.
     */
    private static final Object lock = new Object();
    /**
     * Static so it outlives each service instance. It is created once and is not
     * reference-counted, so a single release undoes any number of acquires.
     */
    private static PowerManager.WakeLock wakeLock;
    private Looper looper;
    private ServiceHandler handler;
    /**
     * Written by each onStart call and read by storeSmsRecord only for logging.
     */
    private int resultCode;
    private AppSettings privateSpaceManager;
    private Context context;

    /**
     * stopSelfResult is true only when startId is the latest start. Example: with starts 1 and 2
     * queued, finishing 1 keeps the lock, and finishing 2 releases it and stops the service.
     */
    public static void finishStartingService(Service service, int startId) {
        synchronized (lock) {
            logger.info("SMSReceiverService: finishStartingService()");
            if (wakeLock != null) {
                if (service.stopSelfResult(startId)) {
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * The lock is acquired before startService so the CPU stays awake between the broadcast and
     * the handler picking up the intent.
     */
    public static void beginStartingService(Context context, Intent intent) {
        synchronized (lock) {
            logger.info("SMSReceiverService: beginStartingService()");
            if (wakeLock == null) {
                PowerManager powerManager = (PowerManager) context
                        .getSystemService(POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "message.SmsReceiverService");
                wakeLock.setReferenceCounted(false);
            }
            wakeLock.acquire();
            context.startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        logger.info("SMSReceiverService: onCreate()");
        // One background thread takes intents one at a time in arrival order, so the handlers
        // below never run concurrently.
        HandlerThread thread = new HandlerThread("message.SmsReceiverService",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        context = getApplicationContext();
        privateSpaceManager = AppSettings.getInstance(context);
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        logger.info("SMSReceiverService: onDestroy()");
        // Stops the handler thread; any messages still queued are dropped.
        looper.quit();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        logger.info("SMSReceiverService: onStart()");
        resultCode = intent != null ? intent.getIntExtra("result", 0) : 0;
        Message message = handler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        handler.sendMessage(message);
    }

    /**
     * Parses the PDUs again from the forwarded intent, builds an inbox SystemSms stamped with the
     * current time and stores it; a null parse stores nothing.
     */
    private void interceptSms(Intent intent) {
        logger.info("SMSReceiver: Intercept received SMS");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            SmsMessage[] messages = SmsPduParser.parseMessages(intent);
            if (messages != null) {
                SystemSms message = new SystemSms(context, messages, System.currentTimeMillis(), Telephony.Sms.MESSAGE_TYPE_INBOX);
                storeSmsRecord(message);
            }
        }
    }

    /**
     * Stores an SMS from a protected contact once. Two duplicate guards apply: isSmsHandled on
     * system id, body and time, then a lookup of a stored row of the same text near that time in
     * the sender's thread. Always returns false.
     */
    private boolean storeSmsRecord(SystemSms message) {
        // interceptSms always builds MESSAGE_TYPE_INBOX messages, so this check passes for them.
        if (message.getMessageType() == Telephony.Sms.MESSAGE_TYPE_INBOX) {
            int result = resultCode;
            logger.debug("resultCode = " + result);
            MessageManager messageManager = MessageManager.getInstance(context);
            ContactFinder contactFinder = new ContactDataManager(context);
            if (message != null) {
                String senderAddress = message.getOriginatingAddress();
                String body = message.getMessageBody();
                long msgTime = message.getTimestamp();
                long systemMessageId = message.getSystemSmsId();
                logger.debug("senderAddress: " + senderAddress);
                logger.debug("\n SMS phone number " + senderAddress);
                logger.debug("\n SMS body " + body);
                logger.debug("\n System Sms Id " + systemMessageId);
                // The contact is looked up again here, so a sender that no longer matches is
                // skipped even though SmsReceiver forwarded it.
                ConciseContact contact = contactFinder.findContact(senderAddress);
                if (contact != null) {
                    if (!messageManager.isSmsHandled(systemMessageId, body, msgTime)) {
                        // findThreadId takes a set of addresses; here the set holds only the
                        // sender.
                        Set<String> originatingAddressSet = new HashSet<String>(Arrays.asList(senderAddress));
                        long threadId = messageManager.findThreadId(originatingAddressSet);
                        logger.debug("\n findMessageId to avoid insert duplicate  ");
                        long matchingId = messageManager.findMessageId(threadId, body, senderAddress, Telephony.Sms.MESSAGE_TYPE_INBOX, msgTime);
                        // An id of 0 or below means no matching row exists yet.
                        if (matchingId <= 0) {
                            messageManager.saveNewSms(contact, message);
                        } else {
                            logger.info("found the private sms has been inserted");
                        }
                    } else {
                        logger.info("found the private sms has been handled, just skip it");
                    }
                }
            }
        }
        return false;
    }

    private void handleMms(Intent intent) {
        logger.info("MMS received!");
    }

    /**
     * Turns the send or delivery result code into success, writes it to the stored message's type
     * and rebroadcasts the outcome with the message and thread ids.
     */
    private void handleSendStatus(Intent intent) {
        logger.info("SMSReceiver: Intercept Message");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            MessageManager messageManager = MessageManager.getInstance(context);
            StringBuilder bufferString = new StringBuilder();
            String action = intent.getAction();
            Uri uri = intent.getData();
            boolean success;
            // ContentUris.parseId needs a URI ending in an id. Only URIs the matcher maps to SMS_ID are
            // handled; others are logged and ignored.
            if (BaseMmsSmsProvider.SMS_ID == MessageManager.getUriMatcher().match(uri)) {
                long messageId = ContentUris.parseId(uri);
                success = false;
                // This is the code SmsReceiver copied from getResultCode(). Only RESULT_OK counts
                // as success, and any code not listed leaves success false with nothing appended.
                int result = intent.getIntExtra("result", 0);
                if ("welvelix.sms.send".equals(action)) {
                    switch (result) {
                        case Activity.RESULT_OK:
                            bufferString.append("\n[Send]SMS Send:Successed!");
                            success = true;
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            bufferString.append("\n[Send]SMS Send:RESULT_ERROR_GENERIC_FAILURE!");
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            bufferString.append("\n[Send]SMS RESULT_ERROR_RADIO_OFF!");
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            bufferString.append("\n[Send]SMS Send:RESULT_ERROR_NULL_PDU!");
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            bufferString.append("\n[Send]SMS Send:RESULT_ERROR_NO_SERVICE!");
                            break;
                    }
                } else if ("welvelix.sms.delivery".equals(action)) {
                    switch (result) {
                        case Activity.RESULT_OK:
                            bufferString.append("\n[Delivery]SMS Delivery:Successed!");
                            success = true;
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            bufferString.append("\n[Delivery]SMS Delivery:RESULT_ERROR_GENERIC_FAILURE!");
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            bufferString.append("\n[Delivery]SMS Delivery:RESULT_ERROR_RADIO_OFF!");
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            bufferString.append("\n[Delivery]SMS Delivery:RESULT_ERROR_NULL_PDU!");
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            bufferString.append("\n[Delivery]SMS Delivery:RESULT_ERROR_NO_SERVICE!");
                            break;
                    }
                }
                logger.info("SMS Send log:" + bufferString);
                // Pause time is updated for every status URI that matches, whether or not the
                // message is found.
                PsApplication application = PsApplication.getInstance();
                if (application != null) {
                    application.setPauseTime(System.currentTimeMillis());
                }
                MessageItem message = messageManager.getMessageItem(messageId);
                if (message != null) {
                    if (success) {
                        message.setType(2);
                        messageManager.updateMessageItem(message);
                    } else {
                        message.setType(5);
                        messageManager.updateMessageItem(message);
                    }
                    // The rebroadcast carries the incoming intent's extras plus the message id and
                    // its thread id.
                    Intent rtnIntent = new Intent("welvelix.sms.sendstatus");
                    bundle.putLong("bundle_sms_id", messageId);
                    bundle.putLong("bundle_sms_thread_id", message.getThreadId());
                    rtnIntent.putExtras(bundle);
                    this.sendBroadcast(rtnIntent);
                } else {
                    logger.debug("Can not find the message in the privatespace sms database");
                }
            } else {
                logger.warning("hided message uri is invalid");
            }
        }
    }

    /**
     * Runs on the HandlerThread's looper; each message carries an intent in obj and its start id
     * in arg1.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message handlerMessage) {
            logger.info("SMSReceiverService: handleMessage()");
            int serviceId = handlerMessage.arg1;
            if (handlerMessage.obj != null
                    && handlerMessage.obj instanceof Intent) {
                Intent intent = (Intent) handlerMessage.obj;
                String action = intent.getAction();
                String type = intent.getType();
                if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
                    SmsReceiverService.this.interceptSms(intent);
                    // RECEIVE WAP PUSH
                } else if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(action)) {
                    if ("application/vnd.wap.mms-message".equals(type)) {
                        SmsReceiverService.this.handleMms(intent);
                    }
                } else if ("com.android.mms.transaction.MESSAGE_SENT".equals(action)) {
                    // nothing to do for messages sent by the system
                } else if ("welvelix.sms.send".equals(action)) {
                    SmsReceiverService.this.handleSendStatus(intent);
                } else if ("welvelix.sms.delivery".equals(action)) {
                    SmsReceiverService.this.handleSendStatus(intent);
                }
            } else {
                logger.error("An exception message is recevied without the message intent object,just skip.");
            }
            // Reached for every message, handled or not, so each start id is finished and the wake
            // lock can be released after the latest one.
            SmsReceiverService.finishStartingService(SmsReceiverService.this, serviceId);
        }
    }
}
