/*
 * Watches the system SMS provider and hides or deletes messages whose address matches a contact
 * returned by ContactDataManager, sending inbox rows to MessageManager.hidePrivateMessage.
 * onCreate registers a pre-KitKat SMS receiver, starts a background HandlerThread whose
 * MonitorHandler runs both the SmsObserver callbacks and the inbox batches, and launches initTask.
 * initTask restores the saved DATE watermarks, reconciles them with the provider, runs a first
 * inbox pass and only then registers the observer. Each observer change reads inbox rows newer
 * than the inbox watermark and posts unhandled ones back to the handler. On KitKat and later it
 * also scans sent, outbox and queued rows and deletes private outgoing ones. The watermarks, the
 * handled-label map and the hook and inbox flags are touched from both the AsyncTask thread and
 * the handler thread without locks.
 */
package com.welvelix.privatespace.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.Telephony;

import com.welvelix.common.Logger;
import com.welvelix.privatespace.AppPrefs;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.PsApplication;
import com.welvelix.privatespace.calllog.CallLogMonitor;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.ContactFinder;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.message.DefaultSmsHelper;
import com.welvelix.privatespace.message.MessageManager;
import com.welvelix.privatespace.message.SmsHookManager;
import com.welvelix.privatespace.message.SystemSms;
import com.welvelix.privatespace.message.SmsPduParser;
import com.welvelix.privatespace.message.SmsReceiver;
import com.welvelix.privatespacefree.R;
import com.welvelix.watchdog.WatchDogService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Returned START_STICKY and never bound, so its work lives between onCreate, which sets up every
 * monitor, and onDestroy, which tears them down.
 */
public class CoreService extends Service {

    private static final Logger logger = new Logger("service.CoreService");

    /**
     * MSG_CHECK is the only what value that handleMessage tests; inbox batches carry
     * MSG_PROCESS_INBOX but are recognised by their List payload instead.
     */
    private static final int MSG_CHECK = 1;
    private static final int MSG_PROCESS_INBOX = 2;

    private AppSettings settings;
    private BackupMonitor backupMonitor;
    private SmsHookManager hookManager;

    private MonitorHandler handler;
    private Looper looper;

    private Context appContext;

    /**
     * Used as the IntentFilter priority so the receiver sorts ahead of lower-priority receivers of
     * the SMS_RECEIVED broadcast.
     */
    public final int maxPriority = Integer.MAX_VALUE;
    /**
     * Milliseconds; a session start this recent is taken as proof that the pre-KitKat receiver
     * already handled the SMS.
     */
    public final int hookTimeThreshold = 2000;
    /**
     * cleanHistory prunes the label map once it holds at least this many entries, and prunes the
     * outgoing timing map only above maxHistorySize entries.
     */
    public final int minHistorySize = 1;
    public final int maxHistorySize = 30;
    /**
     * Delay in milliseconds before a scheduled MSG_CHECK is delivered.
     */
    public final int checkInterval = 30000;
    private SmsReceiver smsReceiver = null;
    /**
     * An SMS DATE value in milliseconds. Only inbox rows newer than it are read.
     */
    private long lastInboxMonitorTimestamp = 0;
    /**
     * DATE watermark for sent, outbox and queued rows; unlike the inbox watermark it is persisted
     * through AppPrefs rather than AppSettings.
     */
    private long lastSendMonitorTimestamp = 0;

    /**
     * Whether the incoming sms messages are handled by the sms receiver.
     */
    private boolean hookHandled;
    /**
     * Whether the first check of the inbox has been done.
     */
    private boolean inboxHandled;

    /**
     * Read once in onCreate, so a later change to the setting is only seen after the service is
     * recreated.
     */
    private boolean monitorOptionEnabled;

    /**
     * Maps a MessageManager.getHandleLabel(id, body) label to a time in milliseconds; inbox rows
     * whose label is a key are skipped, and cleanHistory drops entries older than five seconds.
     */
    private Map<String, Long> handledSmsLabels;

    /**
     * whether or not background data cleaning
     */
    private boolean cleaning = false;
	
	public CoreService() {
	}

	/**
	 * Binding is not supported, so clients can only start this service.
	 */
	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters here: the looper must exist before the handler, the handler before
     * SmsObserver, and smsObserver and settings must be set before initTask.execute, because the
     * task reads settings, calls smsObserver.tryInitInbox and registers the observer.
     */
    @Override
    public void onCreate() {
        logger.info("Sms CoreService: onCreate()");

        settings = AppSettings.getInstance(getApplicationContext());

        handledSmsLabels = PsApplication.getStartTimes();
        monitorOptionEnabled = settings.isMonitorOptionEnabled();

        // From KitKat on no receiver is registered; detection relies on the content observer and
        // on checkMyMessageState.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            smsReceiver = new SmsReceiver();
            IntentFilter intentFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            intentFilter.setPriority(maxPriority);
            registerReceiver(smsReceiver, intentFilter);
        }

        // Every MonitorHandler message and, because the observer is built with this handler, every
        // SmsObserver.onChange runs on this background-priority thread.
        HandlerThread handlerThread = new HandlerThread("CoreService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        appContext = getApplicationContext();
        looper = handlerThread.getLooper();
        handler = new MonitorHandler(looper);
        smsObserver = new SmsObserver(handler);
        // doInBackground runs on an AsyncTask worker thread, not on the handler thread, so the
        // first inbox pass and the observer registration happen off both the main and the monitor
        // threads.
        initTask.execute();

        backupMonitor = BackupMonitor.getInstance(getApplicationContext());
        backupMonitor.startMonitor();
        CallLogMonitor.getInstance(this).start();

        hookManager = SmsHookManager.getInstance(getApplicationContext());
        hookManager.start();
        WatchDogService.start(appContext);

    }

    /**
     * Posts a single MSG_CHECK after checkInterval (30000 ms); nothing here reschedules it, so
     * each call yields one check.
     */
    private void scheduleCheck() {
        if (handler != null) {
        	Message msg = handler.obtainMessage(MSG_CHECK, new Object());
            handler.sendMessageDelayed(msg, checkInterval);

        }
    }

    @Override
    public void onDestroy() {
        // The receiver exists only below KitKat, which matches the condition under which onCreate
        // registered it.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            if (smsReceiver != null) {
                unregisterReceiver(smsReceiver);
                smsReceiver = null;
            }
        }
        getContentResolver().unregisterContentObserver(smsObserver);
        backupMonitor.stopMonitor(); 
        CallLogMonitor.getInstance(this).stop();
        hookManager.stop();
        // Quit last, after all observers and monitors are stopped; Looper.quit drops messages
        // still queued, so a pending MSG_CHECK or inbox batch is discarded.
        looper.quit();
    }

    /**
     * Returns whether this app is the default SMS app. When that check throws
     * NotDefaultSmsAppException after a default state was once recorded, a warning notification is
     * shown, but only if the app is in the foreground and its mode is above 0. Foreground is then
     * cleared so the warning is not repeated. The other listed exceptions leave the result false.
     */
    private boolean checkMyMessageState() {

        boolean foreground = false;

        PsApplication psApplication = PsApplication.getInstance();
        if (psApplication != null) {
            foreground = psApplication.isForeground();
        }

        boolean defaultSmsRecorded = settings.isDefaultSmsAppRecorded();
        boolean isMyMessage = false;
        try {
            isMyMessage = DefaultSmsHelper.ensureMyMessageReady(appContext);
        }
        catch (MessageManager.NotDefaultSmsAppException notDefault) {
            if (defaultSmsRecorded) {
                // With no application instance the mode falls back to STATE_NONE, and the warning
                // then requires a mode above 0.
                final int mode = psApplication != null ? psApplication.getMode() : PsApplication.STATE_NONE;

                if (foreground && mode > 0) {
                    MessageManager messageManager = MessageManager.getInstance(getApplicationContext());
                    messageManager.showWarningNotification(
                            getString(R.string.notifi_warn_mymessage_changed_title),
                            getString(R.string.notifi_warn_mymessage_changed_content));
                    if (psApplication != null) {
                        psApplication.setForeground(false);
                    }
                }
            }
        }
        catch (MessageManager.MyMessageOutdatedException outdated) {

        }
        catch (MessageManager.MyMessageNotInstalledException notInstalled) {
        }

        // The flag is set here the first time the app is found ready and is never cleared in this
        // method, so from then on every NotDefaultSmsAppException qualifies for the warning.
        if (! defaultSmsRecorded && isMyMessage) {
            settings.setDefaultSmsAppRecorded(true);
        }
        return isMyMessage;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A boot start marks bootStarted and schedules a check; a later watchdog start
            // schedules nothing in that case, so a boot-started instance gets exactly one check
            // from these paths. A null intent, as on a sticky restart, schedules nothing.
            if (intent != null && intent.getBooleanExtra("BUNDLE_BOOT_START_MODE", false)) {
                bootStarted = true;
                scheduleCheck();
            }
            else if (intent.getBooleanExtra("BUNDLE_WATCHDOG_START_MODE", false)) {
                if (! bootStarted) {
                    scheduleCheck();
                }
            }
        }

        return START_STICKY;
    }
    /**
     * Set only by a boot start and never reset in this class.
     */
    private boolean bootStarted = false;
    /**
     * Runs on the HandlerThread created in onCreate and receives both the scheduled MSG_CHECK and
     * the inbox lists posted by loadInboxMessages.
     */
    private final class MonitorHandler extends Handler {

        public MonitorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {


            logger.info("CoreService Inbox Sms handle: handleMessage()");

            if (msg.what == MSG_CHECK) {
                checkPendingMessages();
            }
            else if (msg.obj != null && msg.obj instanceof List) {
                List<SystemSms> smsMessageList = (List<SystemSms>) msg.obj;
                // The flag is captured before the loop, so every message in this batch sees the
                // same value whatever happens during it.
                boolean wasHandled = inboxHandled;
                List<SystemSms> processedMessageList = new ArrayList<>();
                for (SystemSms smsMessage: smsMessageList) {
                    if (handlePrivateSms(smsMessage, wasHandled)) {
                        processedMessageList.add(smsMessage);
                    }
                }

                // The first batch after start produces one notification for all of it. With alerts
                // on, it names the contact of the last processed message, the newest because rows
                // come in DATE ascending order; for example, with three hidden messages it uses
                // index 2. With alerts off it shows and refreshes the default notification.
                // inboxHandled becomes true even when nothing was processed.
                if (!inboxHandled) {
                    inboxHandled = true;
                    boolean showAlert = settings.isAlertEnabled();
                    if (processedMessageList.size() > 0) {
                        ContactFinder contactFinder = new ContactDataManager(appContext);
                        MessageManager messageManager = MessageManager.getInstance(appContext);
                        if (showAlert) {
                            ConciseContact contact = contactFinder.findContact(processedMessageList.get(
                                    processedMessageList.size() - 1).getAddress());
                            messageManager.showNewMessageNotification(contact);

                        }
                        else {
                            messageManager.showDefaultNotification(appContext);
                            messageManager.refreshNotification(appContext);
                        }
                    }
                }
                else if (processedMessageList.size() > 0) {
                    logger.verbose("The ingoing sms has not been handled in sms hook service");
                    if (hookHandled) {
                        hookHandled = false;
                        settings.setSmsHookHandled(hookHandled);
                    }

                    if (monitorOptionEnabled && (!settings.isHookFailureDetected())) {
                        settings.setHookFailureDetected(true);
                    }
                }
            }
            else {
                logger.error("An exception message is recevied without the message list object,just skip.");
            }
        }
    }

    /**
     * Runs on the handler thread for each scheduled MSG_CHECK, after scheduleCheck's delay.
     */
    void checkPendingMessages() {
        if (settings.getPendingCheckCount() > 0) {
        }
    }

    /**
     * Returns true only when the sender matches a contact and MessageManager has no record of this
     * id, body and time, after handing the message to hidePrivateMessage. A contact message that
     * is already recorded is marked read and deleted from the system store, with any failure only
     * logged, and returns false. Messages from other addresses are left alone and return false.
     */
    boolean handlePrivateSms(SystemSms sms, boolean isObserverStarted)
    {

        logger.info("handlePrivateSmsMessageIfNeeded enter");

        final String fromAddr = sms.getAddress();

        ContactFinder finder = new ContactDataManager(appContext);
        MessageManager messageManager = MessageManager.getInstance(appContext);
        ConciseContact contact = finder.findContact(fromAddr);
        long messageId = sms.getId();
        long messageTime = sms.getTimestamp();

        if (contact != null) {
            String text = sms.getBody();
            logger.info("check if private message has been handled, if not, hide the sms " + text);
            if (! messageManager.isMessageHandled(messageId, text, messageTime)) {
                messageManager.hidePrivateMessage(contact, sms);
                return true;
            }

            logger.info("this private message has been handled, just skip");
            /*
             * For safety consider, try to delete this message
             */
            try {
                sms.markAsRead();
                sms.delete();
            }
            catch (Exception exception) {
                logger.severe("exception happens in the system sms delete for double check");
            }
        }

        return false;
    }

    /**
     * Called on every observer change. The label map is pruned whenever it has at least one entry,
     * removing entries older than five seconds; for example, at now = 100000 an entry at 94000 is
     * below 95000 and goes, while 96000 stays. The timing map is pruned only when it holds more
     * than 30 entries, removing entries older than one hour (3600000 ms).
     */
    void cleanHistory() {


        if (handledSmsLabels != null && handledSmsLabels.size() >= minHistorySize && !cleaning) {
            cleaning = true;
            long now = System.currentTimeMillis();
            long expired = now - 1000 * 5;

            // Removal goes through the iterator so the map can shrink while it is being walked.
            Iterator<Map.Entry<String, Long>> iterator = handledSmsLabels.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getValue() < expired) {
                    logger.verbose("delete the old message handle history entry");
                    iterator.remove();
                }
            }
            cleaning = false;
        }

        // Keys of this map are sent message bodies that loadOutgoingMessages looks up.
        Map<String, Long> outgoingMap = PsApplication.getInstance().getTimings();

        if (outgoingMap != null && outgoingMap.size() > maxHistorySize && !cleaning) {
            cleaning = true;
            final long now = System.currentTimeMillis();
            final long expired = now - 1000 * 3600;
            Iterator<Map.Entry<String, Long>> iterator = outgoingMap.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getValue() < expired) {
                    logger.verbose("delete the old message send text history entry");
                    iterator.remove();
                }
            }
            cleaning = false;
        }

    }

    /**
     * Registered by initTask on SMS_URI with its descendants, and built with the monitor handler,
     * so onChange always runs on the handler thread and never for its own changes.
     */
    class SmsObserver extends ContentObserver {

        public SmsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);
            
            logger.info("Notification on SMS database observer");  

            logger.verbose("The last mLastInboxMonitorMsgTimestamp is: " + lastInboxMonitorTimestamp + "\n");

            try {
                // Holds the handler thread for 20 ms before reading the session time and querying;
                // an interrupt is only logged and the pass continues.
                Thread.sleep(20);
            }
            catch (InterruptedException exception) {
                logger.warn("Interrupt happened in the sleep wait");
            }


            long smsReceiveTime = PsApplication.getInstance().getSessionStartTime();
            long nowTimeStamp = System.currentTimeMillis();
            logger.verbose("The smsReceiveTime is: " + smsReceiveTime + "\n");
            logger.verbose("The nowTimeStamp is: " + nowTimeStamp + "\n");
            // For example, a session start at 10000 and now at 11200 give 1200, which is under the
            // 2000 ms threshold.
            long hookSmsDiffTime = nowTimeStamp - smsReceiveTime;
            logger.verbose("The hookSmsDiffTime  is: " + hookSmsDiffTime + "\n");

            cleanHistory();
            
            // A watermark ahead of the clock, for example after the clock is set back, would hide
            // every new row behind it; refreshMonitorIds lowers it to the newest existing row not
            // in the future.
            if ((lastInboxMonitorTimestamp > nowTimeStamp) || (lastSendMonitorTimestamp > nowTimeStamp)) {
                refreshMonitorIds();
            }
            

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                // Pre-KitKat: a session start less than hookTimeThreshold (2000 ms) ago means the
                // receiver has just handled the SMS. Once the first inbox pass is done the query is
                // skipped.
                if (hookSmsDiffTime < hookTimeThreshold) {
                    logger.verbose("The ingoing sms must have been handled in sms reciver");
                    if (! hookHandled) {
                        hookHandled = true;
                        settings.setSmsHookHandled(hookHandled);
                    }
                    if (inboxHandled) {
                        return;
                    }
                }

                // Before KitKat only the inbox is scanned; outgoing rows are never examined on
                // this path.
                loadInboxMessages();
            }
            else {
                //checking the message state change.
                checkMyMessageState();
                loadInboxMessages();
                loadOutgoingMessages();
            }
        }
        /**
         * Called once from initTask on the AsyncTask thread. If this first pass posts nothing,
         * inboxHandled is set at once so later batches take the hook-failure path; if it posts a
         * batch, handleMessage sets the flag when that batch is handled.
         */
        void tryInitInbox() {
            if (! inboxHandled) {
                if (!loadInboxMessages()) {
                    inboxHandled = true;
                }
            }
        }

        /**
         * Reads inbox rows with DATE above the watermark in ascending order, posts the unhandled
         * ones with an address as one list to the handler, and advances the watermark. Returns
         * true only when a non-empty list was posted.
         */
        boolean loadInboxMessages() {
            String[] projection = new String[] {
                    Telephony.Sms._ID,
                    Telephony.Sms.THREAD_ID,
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.DATE,
                    Telephony.Sms.BODY,
                    Telephony.Sms.TYPE,
                    Telephony.Sms.READ,
            };
            // The watermark is written into the SQL text as a plain number, so only rows strictly
            // newer than it match.
            String selection = Telephony.Sms.DATE+" > "+lastInboxMonitorTimestamp+"  AND type= "+Telephony.Sms.MESSAGE_TYPE_INBOX;
            String sortOrder = Telephony.Sms.DATE+" ASC";
            Uri uri = SmsPduParser.INBOX_URI;

            boolean posted = false;
            long lastTime=0;
            String smsHandleLabel;
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, projection, selection, null,
                        sortOrder);

                if (cursor != null && cursor.getCount() > 0) {
                    List<SystemSms> newSmsMessageList =  new ArrayList<>();
                    if (cursor.moveToFirst()) {
                        do {
                            // Column indexes follow the projection order: 0 _ID, 1 THREAD_ID, 2
                            // ADDRESS, 3 DATE, 4 BODY, 5 TYPE, 6 READ.
                            long id = cursor.getLong(0);
                            long threadId = cursor.getLong(1);
                            String from = cursor.getString(2);
                            long date = cursor.getLong(3);
                            String body = cursor.getString(4);
                            int type = cursor.getInt(5);
                            int read = cursor.getInt(6);
                            // SystemSms takes an unread flag, so READ is inverted: 0 becomes 1 and
                            // any other value becomes 0.
                            int isUnread = (read == 0) ? 1 : 0;

                            smsHandleLabel = MessageManager.getHandleLabel(id, body);
                            logger.verbose("the smsHandleHistoryLabel to check:" + smsHandleLabel);
                            // Rows already labelled are skipped but still advance the watermark
                            // below, so they are not read again.
                            if (! handledSmsLabels.containsKey(smsHandleLabel)) {
                                if (from != null) {
                                    SystemSms sms = new SystemSms(
                                            appContext,
                                            from,
                                            body,
                                            date,
                                            threadId,
                                            isUnread,
                                            id,
                                            0,
                                            type,
                                            null);

                                    logger.verbose("Found inbox sms record need to be handle : message Id" + id);
                                    if (sms != null) {
                                        newSmsMessageList.add(sms);
                                    }
                                }
                            }
                            else {
                                logger.verbose("The sms record has been handled in last sms monitoring");
                            }

                            // Rows are ascending, so lastTime ends at the newest date that is not
                            // in the future; for example, dates 1000, 2000 and one far ahead give
                            // 2000. A future-dated row is still queued but never moves the
                            // watermark, so it is read again on each pass until its label is
                            // recorded.
                            lastTime = date > System.currentTimeMillis() ? lastTime : date;

                        } while (cursor.moveToNext());

                        Message msg = new Message();
                        msg.what = MSG_PROCESS_INBOX;
                        msg.obj = newSmsMessageList;
                        //call the actual message handling code in the ingoing thread.
                        if (newSmsMessageList.size() > 0) {
                            posted = true;
                            // When this runs from onChange, it is already on the handler thread,
                            // so the batch is handled only after the current onChange returns.
                            handler.sendMessage(msg);
                        }
                    }
                }
                else {
                    logger.info("No new received messages found");
                }

                // The watermark only moves forward here and is persisted each time;
                // refreshMonitorIds is the only place that can lower it.
                if (lastTime > lastInboxMonitorTimestamp) {
                    lastInboxMonitorTimestamp = lastTime;
                    settings.setLastInboxMonitorTimestamp(lastInboxMonitorTimestamp);
                }
            } catch (IllegalArgumentException e) {
                logger.warn(e.getMessage());
            } catch (IllegalStateException e) {
                logger.warn(e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return posted;
        }

        /**
         * For each queried outgoing row whose address matches a contact, decides whether the send
         * is live and deletes the row if so. Returns true when the query returned any rows, even
         * if nothing was deleted.
         */
        boolean loadOutgoingMessages() {
            boolean found = false;
            List<SystemSms> messages = queryOutgoingSms();
            if (messages != null) {
                logger.info("fetch new Outgoing sms count " + messages.size());
            }
            if (messages != null && messages.size() > 0) {
                found = true;
                ContactFinder finder = new ContactDataManager(appContext);


                for (SystemSms smsMessage:messages) {
                	//If the address is not the address of a private contact, skip
                    String address = smsMessage.getAddress();
                    ConciseContact contact = finder.findContact(address);
                    logger.info("get Outgoing sms "+ address + " body:"+smsMessage.getBody());
                    if (contact != null) {
                        MessageManager messageManager = MessageManager.getInstance(appContext);
                        // The thread is looked up from a set holding just this one address.
                        Set<String> recipientSet = new HashSet<>(Arrays.asList(new String[]{address}));
                        long threadId = messageManager.getThreadId(recipientSet);
                        String newSmsBody = smsMessage.getBody();

                        long sentTimestamp = smsMessage.getTimestamp();
                        boolean live = false;
                        long pauseTime = 0;
                        Map<String, Long> timings = null;
                    	PsApplication psApplication = PsApplication.getInstance();
                    	if (psApplication != null) {
                            pauseTime = psApplication.getPauseTime();
                    		timings = psApplication.getTimings();
                    	}
                        // A matching body is removed from the map, so each recorded body accounts
                        // for one sent row; a second row with the same body must qualify through
                        // the time or id checks.
                        if (timings != null && timings.keySet().contains(newSmsBody)) {
                            live = true;
                            timings.remove(newSmsBody);
                        }

                        if (!live) {
                        	// For example, a send at 100000 with a pause time of 92000 gives 8000,
                        	// within 15000 ms, so the row is live. With no application instance
                        	// pauseTime stays 0, the gap is usually huge, and the decision falls
                        	// to findMessageId.
                        	long diff = Math.abs(sentTimestamp - pauseTime);
                            logger.info("get sms  timediff with last send ps sms:" + diff);
                            if (diff <= 1000 * 15) {
                   	            live = true;
                            }
                            else {
                            	 live = messageManager.findMessageId(
                                         threadId, 
                                         newSmsBody, 
                                         address, 
                                         Telephony.Sms.MESSAGE_TYPE_SENT, 
                                         sentTimestamp) > 0;
                            }
                        }
                        
                      
        
                        if (live) {
                            logger.info("delete private send Message." );
                            smsMessage.delete();
                        }
                    }
                }
            }
            return found;
        }

        /**
         * Returns sent, outbox and queued rows newer than the send watermark that have an address,
         * as a list that is empty rather than null when nothing matches or the query fails. The
         * watermark is advanced and persisted here, before the caller has examined any row.
         */
        private List<SystemSms> queryOutgoingSms() {
            String[] projection = new String[] {
                    Telephony.Sms._ID,
                    Telephony.Sms.THREAD_ID,
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.DATE,
                    Telephony.Sms.BODY,
                    Telephony.Sms.TYPE,
                    Telephony.Sms.READ,
            };

            logger.info("get sms send mLastSendMonitorMsgTimestamp :" +lastSendMonitorTimestamp);
            String selection = Telephony.Sms.DATE+" > "+ lastSendMonitorTimestamp + "  AND  ( type= "+ Telephony.Sms.MESSAGE_TYPE_SENT+
                    " OR type= "+ Telephony.Sms.MESSAGE_TYPE_OUTBOX+" OR type= "+Telephony.Sms.MESSAGE_TYPE_QUEUED+" )";
            String sortOrder = Telephony.Sms.DATE+" ASC";
            Uri uri = SmsPduParser.SMS_URI;

            Cursor cursor = null;
            List<SystemSms> messages = new ArrayList<>();
            try {
                cursor = getContentResolver().query(uri, projection, selection, null,
                        sortOrder);

                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        long lastSendTime = 0;
                        do {
                            long id = cursor.getLong(0);
                            long threadId = cursor.getLong(1);
                            String address = cursor.getString(2);
                            long date = cursor.getLong(3);
                            String body = cursor.getString(4);
                            int type = cursor.getInt(5);
                            int read = cursor.getInt(6);
                            int isUnread = (read == 0) ? 1 : 0;

                            if (address != null) {
                                SystemSms sms = new SystemSms(
                                        appContext,
                                        address,
                                        body,
                                        date,
                                        threadId,
                                        isUnread,
                                        id,
                                        0,
                                        type,
                                        null);

                                if (sms != null) {
                                    messages.add(sms);
                                }

                            }
                            // Same rule as the inbox: the newest date not in the future wins, and
                            // future-dated rows are read again on later passes.
                            lastSendTime = date > System.currentTimeMillis() ? lastSendTime : date;
                        } while (cursor.moveToNext());
                        if (lastSendTime > lastSendMonitorTimestamp) {
                            lastSendMonitorTimestamp = lastSendTime;
                            AppPrefs.setLastSendMonitorTimestamp(appContext, lastSendMonitorTimestamp);
                        }
                    }
                }
                else {
                    logger.info("Just skip all other not send message change");
                }

            } catch (IllegalArgumentException e) {
                logger.warn(e.getMessage());
            }
            catch (IllegalStateException e) {
                logger.warn(e.getMessage());
            }
            finally {
                if(cursor != null){
                    cursor.close();
                    cursor = null;
                }
            }

            return messages;
        }

    }
    private SmsObserver smsObserver = null;

    /**
     * Returns the DATE of the newest inbox row not later than now, or 0 when there is none or the
     * query fails. BODY is left out of the projection, but DATE stays at index 3.
     */
    private long getLatestInboxTimestamp() {

        long timestamp = 0;
        String[] projection = new String[] {
                Telephony.Sms._ID,
                Telephony.Sms.THREAD_ID,
                Telephony.Sms.ADDRESS,
                Telephony.Sms.DATE,
                Telephony.Sms.TYPE,
                Telephony.Sms.READ,
        };
        long curTime = System.currentTimeMillis();
        String selection = Telephony.Sms.DATE+" <= "+curTime;
        String sortOrder = Telephony.Sms.DATE+" DESC";
        Uri uri = SmsPduParser.INBOX_URI;

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection, selection, null,
                    sortOrder);

            if (cursor != null) {
                int cnt = cursor.getCount();
                if (cnt > 0) {
                    if(cursor.moveToFirst()) {
                        timestamp = cursor.getLong(3);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            logger.warn(e.getMessage());
        }
        catch (IllegalStateException e) {
            logger.warn(e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return timestamp;
    }

    /**
     * Same as getLatestInboxTimestamp but over sent, outbox and queued rows of the whole SMS
     * store.
     */
    private long getLatestSendTimestamp() {

        long timestamp = 0;
        String[] projection = new String[] {
                Telephony.Sms._ID,
                Telephony.Sms.THREAD_ID,
                Telephony.Sms.ADDRESS,
                Telephony.Sms.DATE,
                Telephony.Sms.TYPE,
                Telephony.Sms.READ,
        };
        long curTime = System.currentTimeMillis();
        String selection = Telephony.Sms.DATE+" <= "+curTime+"  AND  ( type= "+ Telephony.Sms.MESSAGE_TYPE_SENT+
                " OR type= "+ Telephony.Sms.MESSAGE_TYPE_OUTBOX+" OR type= "+Telephony.Sms.MESSAGE_TYPE_QUEUED+" )";
        String sortOrder = Telephony.Sms.DATE+" DESC";
        Uri uri = SmsPduParser.SMS_URI;

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection, selection, null,
                    sortOrder);

            if (cursor != null) {
                int cnt = cursor.getCount();
                if (cnt > 0) {
                    if(cursor.moveToFirst()) {
                        timestamp = cursor.getLong(3);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            logger.warn(e.getMessage());
        }
        catch (IllegalStateException e) {
            logger.warn(e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return timestamp;
    }

    /**
     * Lowers a watermark to the newest existing row when it is 0 or ahead of that row. For
     * example, on first run with a watermark of 0 and the newest inbox row at 1700, the watermark
     * becomes 1700, so messages that already existed are not treated as new. A watermark behind
     * the newest row is left alone, so the rows in between are read on the next pass.
     */
    private void refreshMonitorIds() {
        logger.debug("the LastMonitorMsgId is " + lastInboxMonitorTimestamp);
        long latest = getLatestInboxTimestamp();
        if (lastInboxMonitorTimestamp == 0 || lastInboxMonitorTimestamp > latest) {
            lastInboxMonitorTimestamp = latest;
            settings.setLastInboxMonitorTimestamp(lastInboxMonitorTimestamp);

            logger.debug("refresh the LastMonitorMsgId: " + lastInboxMonitorTimestamp);
        }

        logger.debug("the mLastSendMonitorMsgTimestamp is " + lastSendMonitorTimestamp);
        latest = getLatestSendTimestamp();
        if (lastSendMonitorTimestamp == 0 || lastSendMonitorTimestamp > latest) {
            lastSendMonitorTimestamp = latest;
            AppPrefs.setLastSendMonitorTimestamp(appContext, lastSendMonitorTimestamp);
            logger.debug("refresh the mLastSendMonitorMsgTimestamp: " + lastSendMonitorTimestamp);
        }
    }

    /**
     * Restores the persisted flags and watermarks, reconciles them, runs the first inbox pass and
     * only then registers the observer, so no onChange can run before the watermarks are loaded.
     * It runs once per service instance, from onCreate.
     */
    private AsyncTask<Void, Void, Void> initTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... params) {

            hookHandled = settings.isSmsHookHandled();
            lastInboxMonitorTimestamp = settings.getLastInboxMonitorTimestamp();
            lastSendMonitorTimestamp = AppPrefs.getLastSendMonitorTimestamp(appContext);

            refreshMonitorIds();
            Uri uri = SmsPduParser.SMS_URI;

            smsObserver.tryInitInbox();

            // Passing true also reports changes on URIs below this one.
            getContentResolver().registerContentObserver(uri, true, smsObserver);
            return null;
        } 
    };
}
