package com.welvelix.privatespace.message;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.welvelix.common.Logger;
import com.welvelix.privatespace.PsApplication;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.service.SyncHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoreService extends Service {
	static final Logger logger = new Logger(CoreService.class.getName());
	Context context;

	private SmsReceiver smsReceiver;;
	private Looper looper;

	CoreServiceHandler serviceHandler;
	boolean initialized;
	com.welvelix.privatespace.PrivateSpaceManager privateSpaceManager;
	boolean privateSpaceEnabled;

	public final int maxPriority = Integer.MAX_VALUE;
	public final int messageDelayMs = 2000;
	public final int historyThreshold = 1024;
	Map handledMessages; // map<sms_id, message received time>
	long lastSmsTime = 0;
	boolean handlingMessage = false;
	private boolean cleaningHistory = false;

	SmsObserver smsObserver = null;

	private AsyncTask initTask = new CoreServiceInitTask(this);
	private SyncHelper syncHelper;
	private BackupHelper backupHelper;

	public CoreService() {
	}

	final long getLatestSmsDate() {
		long time = 0;
		String[] projection = new String[] { "_id", "thread_id", "address",
				"date", "body", "type", "read" };
		Uri uri = Uri.parse("content://sms/inbox");
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, projection, null, null,
					"date DESC");
			// Rows are sorted newest first, so the first row holds the latest date, and column 3
			// is "date" in the projection. The result is 0 when the inbox is empty or the query
			// fails.
			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
				time = cursor.getLong(3);
		} catch (IllegalArgumentException e) {
			logger.error(e.getMessage());
		} catch (IllegalStateException e) {
			logger.error(e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return time;
	}

	void trimHistory() {
		// This only runs above 1024 entries. It drops entries whose time is more than 24 hours
		// old: with now at 90,000,000 ms, anything below 3,600,000 is removed.
		if (handledMessages != null && handledMessages.size() > historyThreshold && !cleaningHistory) {
			cleaningHistory = true;
			final long delay = 86400000L; // 24 hours

			long threshold = System.currentTimeMillis() - delay;
			for (Iterator iterator = handledMessages.entrySet().iterator(); iterator.hasNext();) {
				java.util.Map.Entry<Long, Long> entry = (java.util.Map.Entry<Long, Long>)iterator.next();
				final Long time = entry.getValue();
				if (time < threshold) {
					logger.verbose("delete the old message handle history entry");
					iterator.remove();
				}
			}
			cleaningHistory = false;
		}
	}

	/**
	 * Returns true only when a message from a private contact was newly stored. An unknown sender,
	 * an id already in the map, or a failed insert gives false.
	 */
	boolean handleIncomingSms(IncomingSms sms, boolean copyToSystem) {
		String senderNumber = sms.getAddress();
		String body = sms.getBody();
		long smsId = sms.getId();
		long smsTime = sms.getDate();

		final com.welvelix.privatespace.contact.ContactProvider provider = new com.welvelix.privatespace.contact.PrivateContactProvider(context);

		final PrivateSmsDao smsDao = PrivateSmsDao.getInstance(context);
		final com.welvelix.privatespace.PrivateSpaceManager manager = com.welvelix.privatespace.PrivateSpaceManager.getInstance(context);

		boolean handled = false;
		ConciseContact contact = provider.findContactByNumber(senderNumber);
		if (contact != null) {
			// The id is recorded before any work, so a second delivery of the same SMS is skipped.
			if (!handledMessages.containsKey(smsId)) {
				// first set the message is being Handled
				handledMessages.put(smsId, Long.valueOf(smsTime));
				final long threadId = smsDao.getThreadId(new HashSet<String>(Arrays.asList(senderNumber)));
				com.welvelix.privatespace.message.model.PrivateMessage privateMessage = new com.welvelix.privatespace.message.model.PrivateMessage(threadId, senderNumber, body);
				privateMessage.setRead(false);
				privateMessage.setDate(Long.valueOf(smsTime));
				privateMessage.setType(1);

				// Checking for an identical stored message first keeps a redelivered SMS from
				// being inserted twice.
				long messageId = smsDao.findMessageId(threadId, body, senderNumber, 1, smsTime);
				if (messageId > 0) {
					logger.debug("found the private sms has been inserted");
				} else {
					messageId = smsDao.insertMessage(privateMessage);
				}
				if (messageId > 0) {
					privateMessage.setId(messageId);
					// only after the private message is persisted
					sms.consume();
					sms.removeFromInbox();

					final boolean needSync = manager.isSyncEnabled();
					final boolean needBackup = manager.isBackupEnabled();

					if (needSync) {
						if (needBackup) {
							final long backupId = smsDao.backupMessage(contact);
							// The backup id goes into the same map as SMS ids, so a later lookup
							// with that id treats it as already handled.
							if (backupId > 0) {
								handledMessages.put(backupId, Long
										.valueOf(System.currentTimeMillis()));
							}
						}
						if (copyToSystem) {
							smsDao.copyToSystem(contact);
						}
					} else {
						if (copyToSystem) {
							smsDao.copyAllToSystem(context);
							smsDao.refreshSystemInbox(context);
						}
						;
					}

					handled = true;
					Intent messageReceivedIntent = new Intent(
							"welvelix.sms.receivestatus");
					Bundle bundle = new Bundle();
					bundle.putLong("bundle_sms_id", privateMessage.getId());
					bundle.putLong("bundle_sms_thread_id",
							privateMessage.getThreadId());
					messageReceivedIntent.putExtras(bundle);

					this.sendBroadcast(messageReceivedIntent);
				} else {
					logger.debug("this private message has been handled, just skip");
					handled = false;
				}
			}
		}
		return handled;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		logger.debug("Sms CoreService: onCreate()");

		privateSpaceManager = com.welvelix.privatespace.PrivateSpaceManager.getInstance(getApplicationContext());
		PsApplication ps = PsApplication.getInstance();
		if (ps != null) {
			// The map is taken from the application object, so handled ids outlive a restart of
			// this service.
			Map<Long, Long> messages = ps.getHandledMessages();
			if (messages != null) {
				handledMessages = messages;
			} else {
				// A concurrent map is used because entries are added and removed from more than
				// one thread.
				handledMessages = new ConcurrentHashMap<Long, Long>();
			}
		}
		privateSpaceEnabled = privateSpaceManager.isPrivateSpaceEnabled();
		smsReceiver = new SmsReceiver();
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// The highest priority lets this receiver see SMS_RECEIVED before lower-priority
		// receivers.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsReceiver, filter);

		// 10 is the background thread priority
		HandlerThread thread = new HandlerThread("CoreService",
				10);
		thread.start();

		this.context = getApplicationContext();

		looper = thread.getLooper();
		serviceHandler = new CoreServiceHandler(this, looper);
		smsObserver = new SmsObserver(this, serviceHandler);

		initTask.execute();

		syncHelper = SyncHelper.getInstance(getApplicationContext());
		syncHelper.start();

		backupHelper = BackupHelper.getInstance(getApplicationContext());
		backupHelper.start();
	}

	@Override
	public void onDestroy() {
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
		getContentResolver().unregisterContentObserver(smsObserver);

		syncHelper.stop();

		backupHelper.stop();
		looper.quit();
	}
}
