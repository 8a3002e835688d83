/*
 * Shows the private message threads as a list with an edit mode that deletes one selected thread
 * at a time, plus per-thread actions to delete, add a contact or restore system messages. Loading
 * runs on a background thread through ConversationLoader, which replaces the shared conversations
 * list and sends message 257 to the handler, where refreshList hands the list to
 * ConversationAdapter. The adapter keeps a reference to that same list, so deletions made through
 * it also shrink the activity's list that updateEditButton reads. Receivers are registered in
 * pairs: the SMS status receiver in onStart and onStop, the photo receiver in onCreate and
 * onDestroy.
 */
package com.welvelix.privatespace;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelix.common.Logger;
import com.welvelix.common.Tracker;
import com.welvelix.common.CommonUtils;
import com.welvelix.common.activity.TabChildActivity;
import com.welvelix.common.activity.tab.model.TabInfo;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.ContactEditActivity;
import com.welvelix.privatespace.contact.ContactHeadLoader;
import com.welvelix.privatespace.message.DefaultSmsHelper;
import com.welvelix.privatespace.message.MessageManager;
import com.welvelix.privatespace.message.MsgComposeActivity;
import com.welvelix.privatespace.message.RestoreSmsTask;
import com.welvelix.privatespace.message.model.Conversation;
import com.welvelix.privatespace.message.model.Recipient;
import com.welvelix.privatespacefree.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConversationsListActivity extends TabChildActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Triggers a background reload when either the send-status or the receive-status broadcast
	 * arrives, so a thread's row reflects a newly sent or received message.
	 */
	public class SmsStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("welvelix.sms.sendstatus") || action.equals("welvelix.sms.receivestatus")) {
				loadConversationsAsync();
			}
		}
	}

	private static final Logger LOG = new Logger(ConversationsListActivity.class.getSimpleName());

	/**
	 * Created and registered in onStart and unregistered in onStop, so it only listens while the
	 * activity is visible.
	 */
	private SmsStatusReceiver sendStatusReceiver;
	private BroadcastReceiver conversationsReceiver = null;
	/**
	 * Thread chosen by a long press or context menu; the menu actions read it and then set it back
	 * to null.
	 */
	private Conversation selectedConversation;

	private AppSettings settings;

	/**
	 * Replaced wholesale by the loader thread and read on the handler's thread; the adapter shares
	 * this same list object after refreshList.
	 */
	private List<Conversation> conversations;
	/**
	 * Thread id of the row whose delete button is showing in edit mode; -1 means no row is
	 * selected.
	 */
	private long selectedThreadId;

	private ImageButton editButton = null;

	private ListView listView = null;
	private ConversationAdapter adapter = null;
	private ContactHeadLoader photoLoader = null;
	/**
	 * Dialogs shown through showDialog, kept so onDestroy can dismiss any still open.
	 */
	private ArrayList<Dialog> dialogs = null;
	protected Activity parentActivity = null;

	private MessageManager messageManager = null;

	/**
	 * Created during construction, so messages run on the main thread and UI updates from the
	 * loader thread are routed through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 257 is what ConversationLoader sends after a successful load; the list is rebound,
			// then garbage collection is requested.
			case 257:
				refreshList();
				System.gc();
				break;
			case 258:
				refreshList();
				updateEditButton();
				System.gc();
				break;
			}
			super.handleMessage(msg);
		}

	};

	public ConversationsListActivity() {
		super();
		conversations = new ArrayList<Conversation>();
		dialogs = new ArrayList<Dialog>();
		selectedThreadId = -1;
	}

	/**
	 * Swallows and logs any exception from dismissing, so onDestroy can walk the whole dialog list
	 * even if one dismiss fails.
	 */
	static void dismissDialog(Dialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			LOG.warning("Ignoring exception while dismissing dialog: " + e.getMessage());
		}
	}

	/**
	 * Asks for confirmation and then restores the thread's messages through RestoreSmsTask; a null
	 * conversation is logged and ignored.
	 */
	private void restoreSysMessages(final Conversation conversation) {
		if (conversation == null) {
			LOG.error("empty conversation passed");
			return;
		}

		String message = getString(R.string.dialog_content_restore_thread_sys_sms_confirm) + "\n\n"
				+ getString(R.string.text_not_support_restore_mms);

		AlertDialog dialog = new DialogBuilder(this)
				.setTitle(R.string.dialog_title_restore_thread_sys_sms)
				.setMessage(message)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						RestoreSmsTask restoreTask = new RestoreSmsTask(ConversationsListActivity.this,
								conversation.getThreadId());
						RestoreListener listener = new RestoreListener(restoreTask);
						// The task is started only when there is something to restore. With a
						// count of zero, the listener shows that there is nothing to restore.
						int smsCount = restoreTask.getRestoreCount();
						if (smsCount > 0) {
							restoreTask.setCallback(listener);
							restoreTask.execute();
						} else {
							listener.onRestoreStart(smsCount);
						}
					}
				}).setNegativeButton(R.string.btn_no, null).create();

		// Clears any cancel listener, so backing out of the dialog only closes it.
		dialog.setOnCancelListener(null);
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	private void addDialog(Dialog dialog) {
		// Locked because the list is shared between showDialog and onDestroy's dismissal loop.
		synchronized (dialogs) {
			dialogs.add(dialog);
		}
	}

	public static TabInfo createTabInfo() {
		return new TabInfo() {
			@Override
			public int getIconResId() {
				return R.drawable.ic_tab_message_thread;
			}

			@Override
			public int getHighlightIconResId() {
				return R.drawable.ic_tab_message_thread_h;
			}

			@Override
			public int getNameResId() {
				return R.string.tab_name_message_thread;
			}
		};
	}

	/**
	 * Rebinds the latest loaded list and turns off allowEmpty, so the list's empty view can show
	 * again if the list is truly empty.
	 */
	private void refreshList() {
		adapter.setConversations(conversations);
		adapter.setAllowEmpty(false);
		adapter.notifyDataSetChanged();
		updateEditButton();
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.lv_convs);
		listView.setEmptyView(findViewById(R.id.list_empty_view));
	}

	/**
	 * The adapter also listens for scroll state, so photo loading can pause while the list flings.
	 */
	private void setupAdapter() {
		adapter = new ConversationAdapter();
		listView.setAdapter(adapter);
		adapter.setPhotoLoader(photoLoader);
		adapter.notifyDataSetChanged();
		listView.setScrollingCacheEnabled(false);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(adapter);
	}

	/**
	 * Unlike loadConversationsAsync, first sets allowEmpty so the adapter reports itself non-empty
	 * while loading; this keeps the empty view hidden until refreshList rebinds the result.
	 */
	private void reloadConversations() {
		adapter.setAllowEmpty(true);
		Thread thread = new Thread(new ConversationLoader());
		thread.start();
	}

	private void loadConversationsAsync() {
		Thread thread = new Thread(new ConversationLoader());
		thread.start();
	}
	private boolean analyticsReported = false;

	private Tracker tracker = null;

	/**
	 * Hides the edit button when there are no threads, e.g. after the last one is deleted; a null
	 * list leaves it as it is. editButton must already be set by setTitleViews.
	 */
	private void updateEditButton() {
		if (conversations != null) {
			if (conversations.size() == 0) {
				editButton.setVisibility(View.INVISIBLE);
			} else {
				editButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * On OK, deletes the selected thread through the adapter, which removes it from the list only
	 * if MessageManager reports success, then redraws and clears the selection.
	 */
	private void showDeleteConfirm() {
		Dialog dialog = new DialogBuilder(this).setMessage(R.string.diag_content_delete_conversation_confirm)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (selectedConversation != null) {
							adapter.deleteConversation(selectedConversation.getThreadId());
							adapter.notifyDataSetChanged();
							updateEditButton();
							selectedConversation = null;
						}
					}
				}).setNegativeButton(R.string.btn_cancel, null).create();
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	/**
	 * Only acts when getMessageCount() is zero and the first recipient has a contact id below 1.
	 * Opening the contact editor also needs a license; without one the attempt is logged and
	 * tracked. The selection is cleared in every case.
	 */
	private void addContactFromConversation() {
		if (selectedConversation != null) {
			if (selectedConversation.getMessageCount() == 0) {
				Recipient recipient = null;
				// Takes just the first recipient; the loop breaks after one element, and an empty
				// set leaves recipient null.
				for (Recipient recipientItem : selectedConversation.getRecipients()) {
					recipient = recipientItem;
					break;
				}

				if (recipient != null && recipient.getContactId() < 1) {
					String number = recipient.getAddress();
					boolean islimit = !LicenseChecker.isLicensed(this);
					if (!islimit) {
						openAddContact(number);
					} else {
						LOG.info("License limit,  not able to add Contact");
						tracker.trackEvent("/ConversationsListActivity", "AddContact", "Licenselimit", 0L);
					}
				}
			}
			selectedConversation = null;
		}
	}

	/**
	 * Restore starts only when showDefaultSmsTipIfNeeded returns true; otherwise only the
	 * selection is cleared.
	 */
	private void restoreSysMsgFromConversation() {
		if (selectedConversation != null) {
			if (DefaultSmsHelper.showDefaultSmsTipIfNeeded(this,
					getString(R.string.dialog_Key_default_sms_featue_restore))) {
				restoreSysMessages(selectedConversation);
			}
			selectedConversation = null;
		}
	}

	@Override
	protected void setTitleViews(ImageButton buttonSetting, TextView titleView, ImageButton buttonDial) {
		titleView.setText(R.string.title_message_message_thread);

		buttonSetting.setImageResource(R.drawable.title_button_modify_select);
		// Kept so updateEditButton can show or hide it depending on whether any thread exists.
		editButton = buttonSetting;

		buttonDial.setImageResource(R.drawable.title_button_add_select);
	}

	void openAddContact(String number) {
		Intent intent = new Intent(this, ContactEditActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		intent.putExtra("PhoneNumber", number);
		// Opens the contact editor in insert mode with the phone number pre-filled under the
		// "PhoneNumber" extra.
		startActivityForResult(intent, 28);
	}

	/**
	 * Records the dialog before showing it, so onDestroy can dismiss it if it is still open.
	 */
	void showDialog(Dialog dialog) {
		addDialog(dialog);
		dialog.show();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_conversation_list;
	}

	@Override
	public void onLeftButtonClick() {
		adapter.toggleEditMode();
	}

	@Override
	public void onRightButtonClick() {
		Intent intent = new Intent(this, MsgComposeActivity.class);
		startActivity(intent);
	}

	/**
	 * When settings allow reporting, sends the contact count twice (as value, and as a label
	 * string, e.g. 5 becomes "5") and the hide-icon state. Reporting is marked done even when
	 * tracker is null, so this runs at most once per instance through the loader.
	 */
	void reportContactCount() {
		AppSettings settings = AppSettings.getInstance(getApplicationContext());
		if (settings.shouldReportAnalytics()) {
			long countContact = new ContactDataManager(getApplicationContext()).loadAllContacts().getCount();
			LOG.info("Report Analysis the Private Contact Count");
			if (tracker != null) {
				tracker.trackEvent(AnalyticsKeys.CATEGORY_CONTACT, AnalyticsKeys.ACTION_COUNT, "count", countContact);
				String countString = countContact + "";
				tracker.trackEvent(AnalyticsKeys.CATEGORY_CONTACT, AnalyticsKeys.LABEL_COUNT, countString, 0L);

				String icon = "HideIconDisable";
				if (settings.isHideIconEnabled()) {
					icon = "HideIconEnable";
				}
				tracker.trackEvent(AnalyticsKeys.CATEGORY_HIDE_ICON, AnalyticsKeys.ACTION_HIDE_ICON_STATE, icon, 0L);
			}
			settings.markAnalyticsReported();
			analyticsReported = true;
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves edit mode first instead of closing the activity.
		if (adapter.editMode) {
			adapter.toggleEditMode();

			refreshTitleBar();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item ids 0, 1 and 2 match those added in onCreateContextMenu; every id is reported as
		// handled.
		switch (item.getItemId()) {
		case 0: // delete conversation
			showDeleteConfirm();
			break;
		case 1: // add contact
			addContactFromConversation();
			break;
		case 2: // restore system messages
			restoreSysMsgFromConversation();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = AppSettings.getInstance(this.getApplicationContext());
		messageManager = MessageManager.getInstance(this);
		photoLoader = new ContactHeadLoader(this, R.drawable.default_head);

		parentActivity = this.getParent();

		tracker = Tracker.getInstance();
		initListView();

		setupAdapter();
		// Drops a photo receiver left from an earlier registration before registering a fresh one.
		if (conversationsReceiver != null) {
			unregisterReceiver(conversationsReceiver);
			conversationsReceiver = null;
		}

		conversationsReceiver = new PhotoChangeReceiver();
		IntentFilter filter = new IntentFilter("welvelix.contacts.photos.udpate");
		registerReceiver(conversationsReceiver, filter);

	}

	/**
	 * Builds the same choices as onItemLongClick, keyed by item id: delete always; add contact and
	 * restore only for a zero message count when the first recipient has no system SMS (add
	 * contact also needs contact id -1); restore alone for any other count.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// A menuInfo of another type makes the cast fail, and then no menu items are added.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			LOG.warning("bad menuInfoIn, " + e.getMessage());
			return;
		}

		Conversation conv = adapter.getConversation(info.position);
		if (conv != null) {
			selectedConversation = conv;
			menu.setHeaderTitle(conv.getRecipientsJoined());
			menu.add(Menu.NONE, 0, Menu.NONE,
					getString(R.string.conv_menu_delete_conversation));
			if (conv.getMessageCount() == 0) {
				Recipient recipient = null;
				for (Recipient recipientItem : selectedConversation.getRecipients()) {
					recipient = recipientItem;
					break;
				}

				if (recipient != null) {
					String number = recipient.getAddress();
					if (recipient.getContactId() == -1 && !MessageManager.hasSystemSms(this, number)) {
						menu.add(Menu.NONE, 1, Menu.NONE, getString(R.string.conv_menu_add_contact));
					}

					if (!MessageManager.hasSystemSms(this, number)) {
						menu.add(Menu.NONE, 2, Menu.NONE,
								getString(R.string.conv_menu_restore_sys_msg));
					}
				}

			} else {
				menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.conv_menu_restore_sys_msg));
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the photo loader before unregistering the photo receiver and dismissing tracked
		// dialogs.
		photoLoader.release();
		if (conversationsReceiver != null) {
			unregisterReceiver(conversationsReceiver);
			conversationsReceiver = null;
		}

		for (Iterator<Dialog> iterator = dialogs.iterator(); iterator.hasNext();) {
			Dialog dialog = iterator.next();
			dismissDialog(dialog);
		}
	}

	/**
	 * Ignored in edit mode; otherwise opens the compose screen for the tapped thread through the
	 * "bundle_sms_thread_id" extra.
	 */
	public void onItemClick(AdapterView<?> adapterview, View view, int cursorPosition, long packedPosition) {
		if (adapter.editMode) {
			return;
		}
		Intent intent = new Intent(this, MsgComposeActivity.class);
		intent.putExtra("bundle_sms_thread_id", ((Conversation) adapterview.getItemAtPosition(cursorPosition))
				.getThreadId().longValue());
		startActivity(intent);
	}

	/**
	 * Shows the thread actions as a list dialog and returns true; a position outside the list
	 * returns false and shows nothing.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Conversation conv = adapter.getConversation(position);
		List<String> menusStrs = new ArrayList<String>();
		if (conv != null) {
			selectedConversation = conv;
			menusStrs.add(getString(R.string.conv_menu_delete_conversation));

			if (conv.getMessageCount() == 0) {
				Recipient recipient = null;
				for (Recipient recipientItem : selectedConversation.getRecipients()) {
					recipient = recipientItem;
					break;
				}

				if (recipient != null) {
					String number = recipient.getAddress();
					if (recipient.getContactId() == -1 && !MessageManager.hasSystemSms(this, number)) {
						menusStrs.add(getString(R.string.conv_menu_add_contact));
					}

					if (!MessageManager.hasSystemSms(this, number)) {
						menusStrs.add(getString(R.string.conv_menu_restore_sys_msg));
					}
				}

			} else {
				menusStrs.add(getString(R.string.conv_menu_restore_sys_msg));
			}

			// The items are matched back by text in onClick, so the shown labels decide which
			// action runs, whatever their index.
			final String menuItems[] = menusStrs.toArray(new String[0]);
			String title = conv.getRecipientsJoined();

			AlertDialog dialog = new DialogBuilder(this).setTitle(title).setItems(menuItems,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Resources res = getApplicationContext().getResources();
					// Guards the index; matching by string works because each menu label occurs at
					// most once in the list.
					if (which < menuItems.length) {
						if (menuItems[which].equals(res.getString(R.string.conv_menu_delete_conversation))) {
							showDeleteConfirm();
						} else if (menuItems[which].equals(res.getString(R.string.conv_menu_add_contact))) {
							addContactFromConversation();
						} else if (menuItems[which].equals(res.getString(R.string.conv_menu_restore_sys_msg))) {
							restoreSysMsgFromConversation();
						}
					}
				}
			}).create();
			dialog.setOwnerActivity(this);
			dialog.show();
			return true;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		photoLoader.resume();
		// Reloads on every resume, so changes made in compose or other screens appear on return.
		reloadConversations();
	}

	@Override
	public void onStart() {
		super.onStart();
		LOG.debug(">>>>> onStart");
		// Registered here and unregistered in onStop; the two must stay paired or
		// unregisterReceiver will fail.
		sendStatusReceiver = new SmsStatusReceiver();
		IntentFilter filter = new IntentFilter("welvelix.sms.sendstatus");
		filter.addAction("welvelix.sms.receivestatus");
		registerReceiver(sendStatusReceiver, filter);
		Tracker.getInstance().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LOG.debug(">>>>> onStop");

		// Edit mode is left on stop, so the list comes back in normal mode.
		if (adapter.editMode) {
			adapter.toggleEditMode();
		}

		unregisterReceiver(sendStatusReceiver);
		Tracker.getInstance().unregister(this);
	}

	/**
	 * Drives the restore progress dialog and the result toast for one RestoreSmsTask, whose cancel
	 * button cancels that task.
	 */
	class RestoreListener implements RestoreSmsTask.RestoreCallback {
		private RestoreSmsTask restoreTask;
		private ProgressDialog progressDialog;
		/**
		 * Last value from onRestoreProgress; onRestoreFinish uses it as the restored count, and
		 * nothing is toasted if it is still 0.
		 */
		private int progress = 0;

		public RestoreListener(RestoreSmsTask restoreTask) {
			this.restoreTask = restoreTask;
		}

		@Override
		public void onRestoreFinish() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (progress > 0) {
				String doneText = getString(R.string.toast_restore_sys_msg_done, progress);
				CommonUtils.showToast(ConversationsListActivity.this, doneText);
			}
		}

		@Override
		public void onRestoreProgress(int newProgress) {
			progress = newProgress;
			if (progressDialog != null) {
				progressDialog.setProgress(newProgress);
			}
		}

		@Override
		public void onRestoreDone(int count) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (count > 0) {
				String doneText = getString(R.string.toast_restore_sys_msg_done, count);
				CommonUtils.showToast(ConversationsListActivity.this, doneText);
			}
		}

		@Override
		public void onRestoreStart(final int max) {
			if (max > 0) {
				progressDialog = new ProgressDialog(ConversationsListActivity.this);
				progressDialog.setIcon(0);
				progressDialog.setTitle(R.string.dialog_title_restore_sys_sms);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setCancelable(false);
				progressDialog.setMax(max);
				progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						ConversationsListActivity.this.getText(R.string.btn_cancel),
						new android.content.DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								if (restoreTask != null) {
									restoreTask.cancel(true);
								}
							}
						});
				progressDialog.setProgress(0);
				showDialog(progressDialog);
			} else {
				AlertDialog dialog = new DialogBuilder(ConversationsListActivity.this)

				.setMessage(R.string.text_no_msg_to_restore).setPositiveButton(R.string.btn_ok, null).create();
				showDialog(dialog);
			}
		}

	}

	/**
	 * Clears the photo loader's cache when contact photos change, so later rows fetch fresh heads.
	 */
	public class PhotoChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("welvelix.contacts.photos.udpate")) {
				if (photoLoader != null) {
					LOG.debug("refresh the photoLoader cache for contacts photo change");
					photoLoader.clearCache();
				}
			}
		}

	}

	/**
	 * Binds threads to rows and holds edit mode. In edit mode each row shows a check button;
	 * checking a row selects it alone and shows its delete button instead of the date.
	 */
	public class ConversationAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
		private boolean showAvatars = false;
		private ContactHeadLoader photoLoader = null;
		/**
		 * When true, isEmpty reports false so the list's empty view stays hidden during a reload.
		 */
		private boolean allowEmpty = true;
		private List<Conversation> conversations = null;
		private Drawable groupHeadDrawable = null;
		private Drawable defaultHeadDrawable = null;
		private boolean editMode = false;

		/**
		 * Edit mode turns on only when the list has threads, so toggling an empty list keeps it
		 * off; turning it on clears any old selection. For example, with 0 threads editMode stays
		 * false.
		 */
		public void toggleEditMode() {
			if (!editMode) {
				if (conversations != null && conversations.size() > 0) {
					editMode = !editMode;
				} else {
					editMode = false;
				}
			} else {
				editMode = !editMode;
			}

			if (editMode) {
				selectedThreadId = -1;
			}
			notifyDataSetChanged();
		}

		/**
		 * Removes only the first thread with that id, and only if MessageManager removes it;
		 * breaking right after the removal avoids changing the list while the for-each is still
		 * iterating it.
		 */
		public void deleteConversation(long threadId) {
			for (Conversation conversation : conversations) {
				// getThreadId returns a Long that is unboxed for this comparison with the
				// primitive id.
				if (conversation.getThreadId() == threadId) {
					if (messageManager.removeConversation(conversation)) {
						conversations.remove(conversation);
					}
					break;
				}
			}

		}

		public ConversationAdapter() {
			super();
			this.conversations = new ArrayList<Conversation>();
			groupHeadDrawable = getResources().getDrawable(R.drawable.default_group_head);
			defaultHeadDrawable = getResources().getDrawable(R.drawable.default_head);
		}

		/**
		 * Setting a loader also turns on avatars; without it, bindItemView hides the head image.
		 */
		public void setPhotoLoader(ContactHeadLoader headLoader) {
			this.showAvatars = true;
			this.photoLoader = headLoader;
		}

		public void setConversations(List<Conversation> conversations) {
			this.conversations = conversations;
		}

		public void setAllowEmpty(boolean allowEmpty) {
			this.allowEmpty = allowEmpty;
		}

		@Override
		public int getCount() {
			return this.conversations == null ? 0 : this.conversations.size();
		}

		@Override
		public Object getItem(int position) {
			return this.conversations.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions stand in for ids, so ids change when a thread is deleted.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			// Only views carrying a ViewHolder tag from newItemView are reused; any other view is
			// inflated again.
			if (convertView == null || convertView.getTag() == null) {
				view = newItemView(ConversationsListActivity.this, parent);
			} else {
				view = convertView;
			}
			bindItemView(view, ConversationsListActivity.this, position);
			return view;
		}

		@Override
		public boolean isEmpty() {
			return allowEmpty ? false : super.isEmpty();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (showAvatars) {
				// Head loading pauses while flinging and resumes on idle or touch scrolling.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					this.photoLoader.pause();
				} else {
					this.photoLoader.resume();
				}
			}
		}

		private View newItemView(Context context, ViewGroup parent) {
			final View view = LayoutInflater.from(ConversationsListActivity.this).inflate(
					R.layout.conversation_list_item, parent, false);
			final ViewHolder holder = new ViewHolder();
			holder.deleteButton = (Button) view.findViewById(R.id.btn_delete_thread);
			holder.checkButton = (ImageButton) view.findViewById(R.id.btn_delete_check);
			holder.date = (TextView) view.findViewById(R.id.date);
			holder.from = (TextView) view.findViewById(R.id.from);
			holder.headImage = (ImageView) view.findViewById(R.id.head_img);
			holder.msgCount = (TextView) view.findViewById(R.id.msgs_count);
			holder.unreadTip = (ImageView) view.findViewById(R.id.noreadtip);
			holder.subject = (TextView) view.findViewById(R.id.subject);
			view.setTag(holder);
			return view;
		}

		private class ViewHolder {
			public TextView subject;
			public ImageView unreadTip;
			public TextView msgCount;
			public ImageView headImage;
			public TextView from;
			public TextView date;
			public ImageButton checkButton;
			public Button deleteButton;
		}

		private void bindItemView(View view, Context context, int position) {
			final ViewHolder holder = (ViewHolder) view.getTag();

			final Conversation conversation = conversations.get(position);
			final long threadId = conversation.getThreadId();

			// Listeners are set on every bind because recycled views may show a different thread
			// than before.
			holder.checkButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!editMode) {
						return;
					}

					// Toggle the selection of this thread
					if (selectedThreadId != threadId) {
						selectedThreadId = threadId;
					} else {
						selectedThreadId = -1;
					}

					notifyDataSetChanged();
				}
			});

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Deletes this row's thread only in edit mode with some row selected; as the
					// delete button is visible only on the selected row, that is the selected
					// thread. Removing the last thread leaves edit mode.
					if (editMode && selectedThreadId != -1) {
						deleteConversation(conversation.getThreadId());
						selectedThreadId = -1;
						if (conversations.size() == 0) {
							editMode = !editMode;
						}
						updateEditButton();
					}

					notifyDataSetChanged();
				}
			});

			TextView dateView = holder.date;
			Button deleteButton = holder.deleteButton;
			ImageButton checkButton = holder.checkButton;

			if (editMode) {
				checkButton.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams checkBtnParams = (RelativeLayout.LayoutParams) checkButton
						.getLayoutParams();
				// 32 dp converted to pixels for the screen, e.g. 64 px at a density of 2.0.
				float pxWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources()
						.getDisplayMetrics());

				checkBtnParams.width = (int) pxWidth;
				checkBtnParams.height = (int) pxWidth;
				checkButton.setLayoutParams(checkBtnParams);

				if (selectedThreadId == threadId) {
					dateView.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams dateLayoutParams = (RelativeLayout.LayoutParams) dateView
							.getLayoutParams();
					// A width of 0 together with INVISIBLE frees the space; INVISIBLE alone would
					// still take room in the RelativeLayout.
					dateLayoutParams.width = 0;

					dateView.setLayoutParams(dateLayoutParams);

					deleteButton.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams deleteLayoutParams = (RelativeLayout.LayoutParams) deleteButton
							.getLayoutParams();
					deleteLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

					deleteButton.setLayoutParams(deleteLayoutParams);

					checkButton.setPressed(true);
				} else {
					dateView.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams) dateView.getLayoutParams();
					dateParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

					dateView.setLayoutParams(dateParams);

					checkButton.setPressed(false);

					deleteButton.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams deleteParams = (RelativeLayout.LayoutParams) deleteButton
							.getLayoutParams();
					deleteParams.width = 0;
					deleteButton.setLayoutParams(deleteParams);
				}
			} else {
				dateView.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams) dateView.getLayoutParams();
				dateParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
				dateView.setLayoutParams(dateParams);

				deleteButton.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams deleteParams = (RelativeLayout.LayoutParams) deleteButton.getLayoutParams();
				deleteParams.width = 0;
				deleteButton.setLayoutParams(deleteParams);

				checkButton.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams checkParams = (RelativeLayout.LayoutParams) checkButton.getLayoutParams();
				checkParams.width = 0;
				checkButton.setLayoutParams(checkParams);
			}

			ImageView headImage = holder.headImage;
			if (showAvatars) {
				// With a zero message count the first recipient's contact head is loaded, or the
				// default head when its contact id is -1; other counts show the group head.
				if (conversation.getMessageCount() == 0) {
					Recipient recipient = null;
					for (Recipient recipientItem : conversation.getRecipients()) {
						recipient = recipientItem;
						break;
					}

					if (recipient.getContactId() != -1) {
						photoLoader.loadContactHead(headImage, recipient.getContactId());
					} else {
						headImage.setImageDrawable(defaultHeadDrawable);
					}
				} else {
					headImage.setImageDrawable(groupHeadDrawable);
				}
			} else {
				headImage.setVisibility(View.GONE);
			}

			TextView fromView = holder.from;
			fromView.setText(conversation.getRecipientsJoined());

			// The count shown in brackets comes from getMmsCount, e.g. 3 is shown as "(3)".
			Integer count = conversation.getMmsCount();
			TextView countView = holder.msgCount;
			countView.setText("(" + count + ")");

			ImageView unreadView = holder.unreadTip;
			// Rows with unread messages get bold text and the unread marker.
			if (conversation.isRead()) {
				fromView.getPaint().setFakeBoldText(false);
				countView.getPaint().setFakeBoldText(false);
				unreadView.setVisibility(View.INVISIBLE);
			} else {
				fromView.getPaint().setFakeBoldText(true);
				countView.getPaint().setFakeBoldText(true);
				unreadView.setVisibility(View.VISIBLE);
			}

			TextView subjectView = holder.subject;

			String text = conversations.get(position).getDisplayName();
			// An empty or null display name falls back to the no-subject text.
			subjectView.setText(TextUtils.isEmpty(text) ? context.getString(R.string.no_subject_view) : text);

			long date = conversation.getDate().getTime();
			// Threads dated today show the time only; older threads show the date.
			dateView.setText(DateUtils.isToday(date) ? CommonUtils.formatTime(date) : CommonUtils.formatDate(date));
		}

		public Conversation getConversation(int position) {
			// Returns null instead of throwing for an index outside the list, e.g. position 3 in a
			// list of 3.
			return (position >= 0) && (getCount() > position) ? conversations.get(position) : null;
		}
	}

	/**
	 * Runs on a worker thread; a null result from loadConversations leaves the current list and
	 * screen as they are.
	 */
	private class ConversationLoader implements Runnable {
		@Override
		public void run() {
			List<Conversation> conversations = messageManager.loadConversations();
			if (conversations != null) {
				// The list is swapped here, off the main thread; the adapter gets it only when the
				// handler runs refreshList.
				ConversationsListActivity.this.conversations = conversations;

				Message message = new Message();
				message.what = 257;
				handler.sendMessage(message);

				// Update the flag of the message thread tab
				if (messageManager.hasNewMessages()) {
					// Posted to the handler, so the tab controller is called on the handler's
					// thread after a 10 ms delay.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tabController.showTabFlag("MessageThread");
						}
					}, 10);
				} else {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							tabController.hideTabFlag("MessageThread");
						}
					}, 10);
				}

				// Runs on this worker thread, so the contact loading for analytics stays off the
				// main thread.
				if (!analyticsReported) {
					reportContactCount();
				}
			}
		}
	}

}
