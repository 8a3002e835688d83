/*
 * Receives SMS broadcasts and the app's own send and delivery broadcasts and hands them to
 * SmsReceiverService by re-targeting the incoming intent at that service. Incoming SMS are
 * forwarded only when ContactDataManager finds a contact for the sender, and for such senders the
 * broadcast is also aborted while abortBroadcastEnabled is set.
 */
package com.welvelix.privatespace.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.welvelix.common.Logger;
import com.welvelix.privatespace.PsApplication;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.model.ConciseContact;

public class SmsReceiver extends BroadcastReceiver {
    private static final Logger logger = new Logger(SmsReceiver.class.getSimpleName());
    boolean abortBroadcastEnabled = true;
    private boolean enabled = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("SMSReceiver: onReceive()");
        // Re-targeting keeps the action, so SmsReceiverService dispatches on the same action. The
        // broadcast's result code rides along as "result", which the service reads for send and
        // delivery status.
        intent.setClass(context, SmsReceiverService.class);
        intent.putExtra("result", getResultCode());
        SystemSms message = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String action = intent.getAction();
            String type = intent.getType();
            if ("welvelix.sms.send".equals(action)
                    || "welvelix.sms.delivery".equals(action)) {
                SmsReceiverService.beginStartingService(context, intent);
            } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {// short messages
                SmsMessage[] msgs = SmsPduParser.parseMessages(intent);
                if (msgs != null && msgs.length > 0) {
                    // The first part's address stands for the whole multipart message; a null
                    // address leaves message null, so nothing is forwarded.
                    String senderAddress = msgs[0].getDisplayOriginatingAddress();
                    if (senderAddress != null) {
                        message = new SystemSms(context, msgs, System.currentTimeMillis(), Telephony.Sms.MESSAGE_TYPE_INBOX);
                    }
                }
                if (message != null) {
                    PsApplication application = PsApplication.getInstance();
                    if (application != null) {
                        // Recorded for every parsed SMS, whether or not the sender is a matched
                        // contact.
                        application.setSessionStartTime(System.currentTimeMillis());
                    }
                    String number = message.getOriginatingAddress();
                    ConciseContact contact = new ContactDataManager(context).findContact(number);
                    logger.info("Receive Sms from:" + number);
                    if (contact != null) {
                        logger.info("the number" + number + " is a protected phone number");
                        if (abortBroadcastEnabled) {
                            abortBroadcast();
                        }
                        SmsReceiverService.beginStartingService(context, intent);
                    }
                }
            } else if (Telephony.Sms.Intents.WAP_PUSH_RECEIVED_ACTION.equals(action)) {
                if ("application/vnd.wap.mms-message".equals(type)) {
                    // MMS is not intercepted here
                }
            }
        }
    }
}
