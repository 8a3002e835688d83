/*
 * Runs a compose and conversation screen: it opens a thread or new recipients from intent extras,
 * lists the thread's messages, sends text as SMS and stages MMS content through WorkingMessage.
 * MessageLoader queries messageStore on a worker thread and posts the cursor to uiHandler, which
 * binds it into messageAdapter; sends, deletes, imports, broadcasts and the earlier-messages
 * header all trigger reloads. recipientMode 1 reads recipients from the recipients box, mode 2
 * from the conversation, and a first send moves 1 to 2. Attachment picks return by request code
 * through onActivityResult, and two AsyncTasks copy MMS files out behind cancellable progress
 * dialogs.
 */
package com.welvelix.privatespace.message;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.b.a.a.a.v;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.mms.ui.AttachmentEditor;
import com.android.mms.ui.MessageUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.welvelix.common.CommonUtils;
import com.welvelix.common.FileHelper;
import com.welvelix.common.FileUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.StorageUtils;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.AppConstants;
import com.welvelix.privatespace.AppPrefs;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.LicenseChecker;
import com.welvelix.privatespace.PsApplication;
import com.welvelix.privatespace.RemoteConfig;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.ContactDetailActivity;
import com.welvelix.privatespace.contact.ContactEditActivity;
import com.welvelix.privatespace.contact.ContactFinder;
import com.welvelix.privatespace.contact.ContactSelectActivity;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.contact.model.ContactPhoto;
import com.welvelix.privatespace.message.db.model.MessageModelList;
import com.welvelix.privatespace.message.model.Conversation;
import com.welvelix.privatespace.message.model.MessageItem;
import com.welvelix.privatespace.message.model.MmsAttachment;
import com.welvelix.privatespace.message.model.Recipient;
import com.welvelix.privatespace.message.mms.MmsConfig;
import com.welvelix.privatespace.message.mms.data.MessageModel;
import com.welvelix.privatespace.message.mms.data.WorkingMessage;
import com.welvelix.privatespace.message.mms.model.SlideshowModel;
import com.welvelix.privatespace.message.view.RecipientsTextbox;
import com.welvelix.privatespace.setting.APNSettingActivity;
import com.welvelix.privatespacefree.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MsgComposeActivity extends ThinkActivity implements AdapterView.OnItemLongClickListener,
		WorkingMessage.MessageStatusListener {

	private static final Logger log = new Logger(MsgComposeActivity.class.getSimpleName());
	private static final String videoUriString = MediaStore.Video.Media.getContentUri("external").toString();
	private static final String imageUriString = MediaStore.Images.Media.getContentUri("external").toString();
	/**
	 * Current conversation. initFromIntent, initConversationTitle, prepareMmsConversation,
	 * deleteThreadIfEmpty and MessageLoader (on its worker thread) all replace it, and the store
	 * lookups among them can leave it null.
	 */
	private Conversation conversation = null;
	/**
	 * When set, a successful SMS send in mode 2 deletes this item from the store and clears it.
	 */
	private MessageItem pendingMessage = null;
	private ListView messageListView = null;
	private ImageButton moreActionButton = null;
	private Button cancelEditButton = null;
	private ImageButton phoneButton = null;
	private RecipientsTextbox recipientsEditor = null;
	private EditText messageEditor = null;
	private Button sendButton = null;
	private ImageButton attachmentButton = null;
	private LinearLayout attachmentPanel = null;
	private boolean attachPanelShown = false;
	private RelativeLayout chatTitlePanel;
	private LinearLayout earlyMsgsHeader = null;
	protected Activity parentActivity = null;
	protected Context context = null;
	private MessageListAdapter messageAdapter = null;
	private AttachmentEditor attachmentEditor;
	/**
	 * -1 until a thread is known. A value above 0 makes onStart open the conversation; a value at
	 * or below 0 makes sendMessage look up or create a thread from recipientNumbers.
	 */
	private long threadId = -1;
	/**
	 * Addresses used for sending and for the title text. Mode 1 rebuilds it from the recipients
	 * box at send time; otherwise it comes from the conversation.
	 */
	private Set<String> recipientNumbers = new HashSet<String>();
	/**
	 * 1 when recipients come from the editable recipients box, 2 when they are fixed by an
	 * existing thread; onStart chooses it from threadId and a first send moves 1 to 2.
	 */
	private int recipientMode;
	/**
	 * 0 for one recipient and 1 for a group; only 0 gets a contact avatar and a call button in
	 * initConversationTitle.
	 */
	private int recipientType = 0;
	/**
	 * Row limit passed to queryMessages; the earlier-messages button raises it by 50 per tap,
	 * giving 50, 100, 150 and so on.
	 */
	private int loadLimit = 50;
	private int scrollPosition;
	private AppSettings appSettings;
	private WorkingMessage workingMessage;
	private boolean keyboardOpen;
	private boolean landscape;
	/**
	 * Set by startActivityForResult for non-negative request codes and cleared in
	 * onActivityResult. While set, saveDraft in onStop keeps the message even if it is not worth
	 * saving, so a half-built message survives a trip to a picker or the camera.
	 */
	private boolean launchingActivity;
	/**
	 * True until the first onStart with a thread; that start loads in cached mode, later starts
	 * reload.
	 */
	private boolean firstStart;
	/**
	 * Set by prepareMmsDraft so a draft is staged only once; resetMessage clears it.
	 */
	private boolean draftSaved;
	/**
	 * Set when a draft is staged and cleared by onNewIntent.
	 */
	private boolean draftPending;
	/**
	 * One checked flag per recipient in the manage dialog, in the order getRecipientAddrs returns
	 * them.
	 */
	private boolean[] recipientChecked;
	/**
	 * Gates the saved-as-draft toast in saveDraft.
	 */
	private boolean showSavedToast = false;
	private String draftRecipients;
	private ProgressDialog exportProgressDialog;
	private ProgressDialog shareProgressDialog;
	private AdView adView;
	private MoreMenu moreMenu;
	private SendStatusReceiver statusReceiver;
	private MessageModelList messageList;
	private MessageManager messageStore = null;
	private ContactFinder contactStore = null;
	/**
	 * Main-thread receiver for MessageLoader results; msg.obj is the message cursor, and what is
	 * 257 for a first load or 258 for a reload.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// The first load uses always-scroll transcript mode, so the list jumps to the
				// newest message. The reload case below clears cached items and switches to normal
				// mode, which scrolls only if the list is already at the bottom.
				case 257:
					Cursor cur = (Cursor) msg.obj;
					messageAdapter.setCursor(cur);
					messageList = messageAdapter.getModelList();
					messageAdapter.setConversation(conversation);
					updateEarlyMsgsHeader();
					messageAdapter.refreshItems();
					messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
					messageAdapter.notifyDataSetChanged();
					break;
				case 258:
					Cursor cur2 = (Cursor) msg.obj;
					messageAdapter.setCursor(cur2);
					messageList = messageAdapter.getModelList();
					messageAdapter.setConversation(conversation);
					updateEarlyMsgsHeader();
					messageAdapter.resetItems();
					messageAdapter.refreshItems();
					messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
					messageAdapter.notifyDataSetChanged();
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Opens a multi-choice dialog of the current recipients, each shown as name(address);
	 * unchecking entries and pressing OK removes them from the recipients box. Nothing opens when
	 * the box has no recipients.
	 */
	private OnClickListener manageRecipientsListener = new OnClickListener() {
		public void onClick(View v) {
			List<Recipient> recipients = recipientsEditor.getRecipientAddrs();
			String[] recipientNames = new String[recipients.size()];
			int sz = recipients.size();
			for (int j = 0; j < sz; j++) {
				Recipient r = recipients.get(j);
				recipientNames[j] = r.getDisplayLabel() + "(" + r.getAddress() + ")";
			}
			if (recipientNames.length < 1) {
				log.info("no recipient addrs! don't show the addrs manager dialog");
			} else {
				// All start checked, so OK without changes keeps every recipient.
				recipientChecked = new boolean[recipientNames.length];
				for (int i = 0; i < recipientChecked.length; i++) {
					recipientChecked[i] = true;
				}
				AlertDialog dialog = new DialogBuilder(context).setTitle(R.string.dialog_manage_recipients_title)
						.setMultiChoiceItems(recipientNames, recipientChecked, new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						recipientChecked[which] = isChecked;
					}
				}).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int j = 0;
						List<Recipient> recipients = recipientsEditor.getRecipientAddrs();
						if (recipientChecked != null) {
							int hasDeleteCount = 0;
							// Each removal shifts later items left, so the original index is
							// reduced by the removals so far. E.g. unchecking 1 and 3 in [a,b,c,d]
							// removes index 1 (b), then index 3-1=2 (d), leaving [a,c].
							for (; j < recipientChecked.length; j++) {
								if (!recipientChecked[j]) {
									recipients.remove(j - hasDeleteCount);
									hasDeleteCount++;
								}
							}
							// Writing the list back and refreshing redraws the box; the cursor
							// then moves to the end of its text.
							recipientsEditor.setRecipientAddrs(recipients);
							recipientsEditor.refreshText();
							recipientsEditor.setSelection(recipientsEditor.length());
						}
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				dialog.setOwnerActivity(MsgComposeActivity.this);
				dialog.show();
			}
		}
	};
	/**
	 * Last started loader; reloadMessages does nothing while it is null, so a reload before any
	 * first load is dropped.
	 */
	private Thread loaderThread = null;
	private final TextWatcher bodyWatcher = new BodyCounterWatcher();
	/**
	 * Receives codes from AttachmentEditor and from the image resize call: 10 drops the
	 * attachment, 3 and 7 to 9 open the attachment viewer, 4 to 6 open the attachment panel.
	 */
	private final Handler attachmentHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 10:
					workingMessage.setAttachment(0, null, false);
					break;
				case 2:
					if (isPreparedForSending()) {
					}
					break;
				case 9:
				case 8:
				case 7:
				case 3:
					// The viewer is handed the working message, so it gets the current
					// conversation first.
					workingMessage.setConversation(conversation);
					MessageUtils.viewMmsMessageAttachment(MsgComposeActivity.this, workingMessage);
					break;
				case 4:
				case 5:
				case 6:
					showAttachmentPanel(true);
					break;
			}
		}
	};
	/**
	 * Result of resizeImageAsync. A null part reports error -1, the failed-to-add toast. Otherwise
	 * the working message is saved as MMS to get a message id, the resized part is persisted under
	 * that id and attached as an image (type 1); a persist exception also becomes -1, and 0 from
	 * setAttachment shows nothing.
	 */
	private final MessageUtils.ResizeImageResultCallback resizeCallback = new MessageUtils.ResizeImageResultCallback() {
		@Override
		public void onResizeResult(android.b.a.a.a.p pdu, boolean append) {
			if (pdu == null) {
				MsgComposeActivity.this.handleAddAttachmentError(-1, R.string.type_picture);
				return;
			}
			android.b.a.a.a.h persister = android.b.a.a.a.h.getPduPersister(MsgComposeActivity.this);
			// saveAsMms returns the message URI whose numeric id persistPart needs.
			Uri messageUri = workingMessage.saveAsMms(true);
			int error;
			try {
				Uri res = persister.persistPart(pdu, ContentUris.parseId(messageUri));
				error = workingMessage.setAttachment(1, res, append);
				log.info("ResizeImageResultCallback: dataUri=" + res);
			} catch (android.b.a.a.c e) {
				error = -1;
			}
			MsgComposeActivity.this.handleAddAttachmentError(error, R.string.type_picture);
		}
	};
	/**
	 * Run on the UI thread from onPreMessageSent to start a fresh empty message.
	 */
	Runnable resetRunnable = new Runnable() {
		public void run() {
			resetMessage();
		}
	};
	/**
	 * Keeps the working message's recipients and email flag in step with the recipients box after
	 * each edit, then re-checks the send button.
	 */
	private final TextWatcher recipientsWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
			// Edits to a hidden recipients box do not change the working message.
			if (!isRecipientsEditorVisible()) {
				Log.w("Private Mms/compose", "RecipientsWatcher: afterTextChanged called with invisible mRecipientsEditor");
				return;
			}
			if (MsgComposeActivity.this.workingMessage != null) {
				MsgComposeActivity.this.workingMessage.setWorkingRecipients(MsgComposeActivity.this.recipientsEditor.getNumbers());
				MsgComposeActivity.this.workingMessage.setHasEmail(MsgComposeActivity.this.recipientsEditor.containsEmail(), true);
				updateSendButtonState();
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing in the box counts as user interaction for the activity.
			onUserInteraction();
		}
	};
	/**
	 * Menu ids match the items built in initMoreMenu and updateMoreMenu: 0 edit mode, 1 import
	 * system SMS, 2 restore to system SMS, 3 export this thread's MMS files, 4 share them to the
	 * vault app. Ids 1 to 4 do nothing without a conversation.
	 */
	private MoreMenu.Listener menuListener = new MoreMenu.Listener() {
		@Override
		public void onItemClick(View view, int position, int id) {
			switch (id) {
				case 0:
					log.debug("edit");
					toggleEditMode();
					break;
				case 1:
					log.debug("import sys sms");
					if (conversation != null) {
						SmsImportDialog smsImporter = new SmsImportDialog(MsgComposeActivity.this);
						List<String> addrs = conversation.getRecipientAddressList();
						smsImporter.setCallback(importCallback);
						// The importer reports back through importCallback.
						smsImporter.importMessages(addrs);
					}
					break;
				case 2:
					log.debug("restore to sys sms");
					if (conversation != null) {
						String key = getString(R.string.dialog_Key_default_sms_featue_restore);
						// Restore runs only when the default-SMS helper returns true for this
						// feature key.
						if (DefaultSmsHelper.showDefaultSmsTipIfNeeded(MsgComposeActivity.this, key)) {
							new SmsRestorer(MsgComposeActivity.this).restore(conversation);
						}
					}
					break;
				case 3:
					log.debug("save to mms file");
					if (conversation != null) {
						exportThreadMmsFiles();
					}
					break;
				case 4:
					log.debug("save to mms file to vault");
					if (conversation != null) {
						shareThreadMmsFilesToVault();
					}
					break;
			}
		}
	};
	/**
	 * Success and failure both reload the list pinned to the bottom; a cancel leaves it unchanged.
	 */
	private SmsImportDialog.Callback importCallback = new SmsImportDialog.Callback() {
		@Override
		public void onImportSucceeded() {
			messageListView.setStackFromBottom(true);
			reloadMessages();
		}

		@Override
		public void onImportFailed() {
			messageListView.setStackFromBottom(true);
			reloadMessages();
		}

		@Override
		public void onImportCancelled() {
		}
	};

	/**
	 * First load: mode 0, which the UI handler binds with always-scroll and without clearing the
	 * adapter's cached items.
	 */
	private void startLoadMessages() {
		startLoaderThread(false);
	}

	/**
	 * Reload: mode 1, which clears the adapter's cached items; ignored until a first load has
	 * started a loader.
	 */
	private void reloadMessages() {
		startLoaderThread(true);
	}

	/**
	 * Starts an export of every MMS attachment in the thread and returns true, or shows the
	 * no-file dialog and returns false when the thread has none.
	 */
	private boolean exportThreadMmsFiles() {
		boolean messageSelected = false;
		if (conversation != null) {
			MessageManager conversationManager = MessageManager.getInstance(context);
			List<MmsAttachment> mmsAttachmentList = conversationManager.getThreadAttachments(conversation.getThreadId());
			if ((mmsAttachmentList != null) && (mmsAttachmentList.size() > 0)) {
				new MmsExportTask(conversation.getThreadId(), mmsAttachmentList).execute(new Void[0]);
				messageSelected = true;
			} else {
				showNoMmsFileDialog();
			}
		}
		return messageSelected;
	}

	/**
	 * Shares every MMS attachment in the thread to the vault app. A missing app shows the install
	 * dialog; otherwise private share (the vault app's own action) is preferred over plain share,
	 * and support for neither shows the upgrade dialog. Returns true whenever the app is usable,
	 * even if the thread had no files.
	 */
	private boolean shareThreadMmsFilesToVault() {
		boolean messageSelected = false;
		if (conversation != null) {
			AppSettings settings = AppSettings.getInstance(context);
			if (!settings.isGalleryVaultInstalled()) {
				showInstallGalleryVaultDialog();
			} else {
				boolean doExtract = false;
				if (settings.isGalleryVaultPrivateShareSupported()) {
					doExtract = true;
				} else if (settings.isGalleryVaultShareSupported()) {
					doExtract = false;
				} else {
					showUpgradeGalleryVaultDialog();
					return messageSelected;
				}
				MessageManager conversationManager = MessageManager.getInstance(context);
				List<MmsAttachment> mmsAttachmentList = conversationManager.getThreadAttachments(conversation.getThreadId());
				if ((mmsAttachmentList != null) && (mmsAttachmentList.size() > 0)) {
					new VaultShareTask(conversation.getThreadId(), mmsAttachmentList, doExtract).execute(new Void[0]);
				} else {
					showNoMmsFileDialog();
				}
				messageSelected = true;
			}
		}
		return messageSelected;
	}

	private void hideAttachmentPanel() {
		attachmentPanel.setVisibility(View.GONE);
	}

	/**
	 * The main send button is enabled only when isPreparedForSending holds and there is no
	 * slideshow; when not prepared, the attachment editor's send is disabled too.
	 */
	private void updateSendButtonState() {
		boolean enabled = true;
		if (isPreparedForSending()) {
			// The attachment editor has its own send button for slideshows
			if (workingMessage.hasSlideshow()) {
				attachmentEditor.setCanSend(true);
				enabled = false;
			}
		} else {
			if (attachmentEditor != null) {
				attachmentEditor.setCanSend(false);
			}
			enabled = false;
		}
		updateSendButtonText(workingMessage.requiresMms());
		sendButton.setEnabled(enabled);
		sendButton.setFocusable(enabled);
	}

	/**
	 * setTextKeepState keeps the editor's selection; null text clears the editor.
	 */
	private void syncEditorText() {
		CharSequence text = workingMessage.getText();
		if (text != null) {
			messageEditor.setTextKeepState(text);
		} else {
			messageEditor.setText("");
		}
	}

	/**
	 * In mode 1 the addresses in the recipients box replace recipientNumbers and the conversation
	 * becomes the thread for that set, created if missing. The draft is staged afterwards.
	 */
	private void prepareMmsConversation() {
		if (1 == recipientMode) {
			List<Recipient> recipientAddrs = recipientsEditor.getRecipientAddrs();
			recipientNumbers = new HashSet<String>();
			for (Recipient recipient : recipientAddrs) {
				recipientNumbers.add(recipient.getAddress());
			}
			long existThreadId = messageStore.getOrCreateThreadId(recipientNumbers);
			conversation = messageStore.getConversation(existThreadId);
		}
		prepareMmsDraft(true);
	}

	/**
	 * Needs a working message, between 1 and MmsConfig.getRecipientLimit() recipients inclusive,
	 * and text or an attachment. If the limit were 20, 0 or 21 recipients fail and 3 pass when the
	 * body is non-empty.
	 */
	private boolean isPreparedForSending() {
		int recipientsCount = getRecipientCount();
		boolean isValidRecipientsCount = (recipientsCount > 0) && (recipientsCount <= MmsConfig.getRecipientLimit());
		return (workingMessage != null) && (isValidRecipientsCount) && ((workingMessage.hasText()) || (workingMessage.hasAttachment()));
	}

	/**
	 * Mode 1 counts the recipients box, which can differ from recipientNumbers until a send
	 * rebuilds it.
	 */
	private int getRecipientCount() {
		return 1 == recipientMode ? recipientsEditor.getRecipientAddrs().size() : recipientNumbers.size();
	}

	/**
	 * Duration limit for video capture, in seconds, taken from the low-quality camcorder profile.
	 */
	@TargetApi(value = Build.VERSION_CODES.FROYO)
	private int getVideoDurationLimit() {
		return CamcorderProfile.get(CamcorderProfile.QUALITY_LOW).duration;
	}

	/**
	 * Handles the extras forwardMessage sets. With msg_uri the working message is loaded from that
	 * persisted copy and given the subject; without it, sms_body becomes the text. Returning true
	 * makes initialize skip the stored draft.
	 */
	private boolean handleForwardedMessage() {
		boolean forwarded = false;
		Intent intent = getIntent();
		if (intent.getBooleanExtra("forwarded_message", false)) {
			Uri uri = (Uri) intent.getParcelableExtra("msg_uri");
			log.verbose("" + uri);
			if (uri != null) {
				workingMessage = WorkingMessage.load(this, uri);
				workingMessage.setSubject(intent.getStringExtra("subject"), false);
			} else {
				workingMessage.setText(intent.getStringExtra("sms_body"));
			}
			forwarded = true;
		}
		return forwarded;
	}

	/**
	 * Replaces the working message with an empty one bound to the same conversation. The body
	 * watcher is detached while the editor is refilled, so clearing the text does not write back
	 * through BodyCounterWatcher, and is attached again afterwards.
	 */
	private void resetMessage() {
		log.info("");
		attachmentEditor.hideView();
		messageEditor.requestFocus();
		messageEditor.removeTextChangedListener(bodyWatcher);
		workingMessage = WorkingMessage.createEmpty(this);
		workingMessage.setConversation(conversation);
		syncEditorText();
		updateSendButtonState();
		messageEditor.addTextChangedListener(bodyWatcher);
		// In landscape the soft keyboard is closed after the reset.
		if (landscape) {
			((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(
					messageEditor.getWindowToken(), 0);
		}
		scrollPosition = 0;
		draftSaved = false;
	}

	private boolean isRecipientsEditorVisible() {
		return (recipientsEditor != null) && (recipientsEditor.getVisibility() == View.VISIBLE);
	}

	/**
	 * A working message that already reports worth saving, such as one filled from the intent body
	 * through the body watcher, is kept instead of being replaced by the stored draft.
	 */
	private void loadDraft() {
		if (workingMessage.isWorthSaving()) {
			log.debug("called with non-empty working message");
			return;
		}
		log.info("call WorkingMessage.loadDraft");
		workingMessage = WorkingMessage.loadDraft(this, conversation);
	}

	/**
	 * Leaves a discarded message alone. Otherwise it saves the draft when a result activity was
	 * launched or the message is worth saving, and discards it when neither holds.
	 */
	private void saveDraft() {
		if (!workingMessage.isDiscarded()) {
			boolean saveDraft = true;
			if ((!launchingActivity) && (!workingMessage.isWorthSaving())) {
				saveDraft = false;
			}
			if (saveDraft) {
				workingMessage.saveDraft();
				if (showSavedToast) {
					Toast.makeText(this, R.string.message_saved_as_draft, Toast.LENGTH_SHORT).show();
				}
			} else {
				log.info("not worth saving, discard WorkingMessage and bail");
				workingMessage.discard();
			}
		}
	}

	/**
	 * Acts only with a hardware keyboard exposed: the recipients box takes focus when it is
	 * visible, empty and the body is not focused, else the body does.
	 */
	private void updateFocus() {
		if (keyboardOpen) {
			if ((isRecipientsEditorVisible()) && (TextUtils.isEmpty(recipientsEditor.getText())) && (!messageEditor.isFocused())) {
				recipientsEditor.requestFocus();
			} else {
				messageEditor.requestFocus();
			}
		}
	}

	/**
	 * Yes sends a tracking event and stores the vault app as the bind type in AppSettings; No does
	 * nothing.
	 */
	private void showInstallGalleryVaultDialog() {
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_install_gv, null);
		TextView tvAppInstallComment = (TextView) view.findViewById(R.id.tv_app_install_comment);
		tvAppInstallComment.setText(R.string.install_gv_comment);
		AlertDialog dialog = new DialogBuilder(this).setIcon(R.drawable.gallery_vault_icon)
				.setTitle(R.string.install_gv_dialog_title).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Tracker.getInstance().sendEvent("ShareVault", "ButtonClicked", "GalleryVault", 0L);
				AppSettings.getInstance(context).setBindType("AppBind", AppSettings.BindType.GALLERY_VAULT);
			}
		}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).setView(view).create();
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	private void showNoStorageDialog() {
		Dialog dialog = new DialogBuilder(this).setMessageResId(R.string.dialog_text_no_storage_for_export)
				.setPositiveButton(R.string.btn_ok, null).create();
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	private void showNoMmsFileDialog() {
		Dialog dialog = new DialogBuilder(this.context).setMessageResId(R.string.text_no_mms_file_to_export)
				.setPositiveButton(R.string.btn_ok, null).create();
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	/**
	 * Same Yes and No actions as the install dialog, with upgrade wording.
	 */
	private void showUpgradeGalleryVaultDialog() {
		Dialog dialog = new DialogBuilder(context).setTitle(R.string.upgrade_gv_dialog_title)
				.setMessageResId(R.string.upgrade_gv_comment).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Tracker.getInstance().sendEvent("ShareVault", "ButtonClicked", "GalleryVault", 0L);
				AppSettings.getInstance(context).setBindType("AppBind", AppSettings.BindType.GALLERY_VAULT);
			}
		}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	/**
	 * 0 means success and returns at once. The rest is posted to the UI thread so callers such as
	 * the resize callback can report from any thread. -1 shows a failed-to-add toast; -2 (size
	 * limit), -3 (unsupported format) and -4 (resize failed) show an error dialog; any other code
	 * throws IllegalArgumentException on the UI thread.
	 */
	private void handleAddAttachmentError(int error, int mediaResId) {
		if (error == 0) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				Resources res = getResources();
				String mediaName = res.getString(mediaResId);
				String title = null;
				String message = null;
				switch (error) {
					case -1:
						String outOfMemoryMessage = res.getString(R.string.failed_to_add_media, new Object[]{mediaName});
						Toast.makeText(MsgComposeActivity.this, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
						return;
					case -2:
						title = res.getString(R.string.exceed_message_size_limitation, new Object[]{mediaName});
						message = res.getString(R.string.failed_to_add_media, new Object[]{mediaName});
						break;
					case -4:
						title = res.getString(R.string.failed_to_resize_image);
						message = res.getString(R.string.resize_image_error_information);
						break;
					case -3:
						title = res.getString(R.string.unsupported_media_format, new Object[]{mediaName});
						message = res.getString(R.string.select_different_media, new Object[]{mediaName});
						break;
					default:
						throw new IllegalArgumentException("unknown error " + error);
				}
				MessageUtils.showErrorDialog(MsgComposeActivity.this, title, message);
			}
		});
	}

	/**
	 * The message is the done text formatted with the count, a space, then the export directory.
	 */
	private void showMmsSavedDialog(int exportedCount, String exportedDir) {
		String msg = getString(R.string.toast_save_mms_done, exportedCount) + " " + exportedDir;
		Dialog dialog = new DialogBuilder(this.context).setTitle(R.string.dialog_title_save_mms_success).setMessage(msg)
				.setPositiveButton(R.string.btn_ok, null).create();
		dialog.setOwnerActivity(this);
		dialog.show();
	}

	/**
	 * Starts the picker or recorder for an action: 0 pick image (request 10), 1 photo to the scrap
	 * file (11), 2 pick video (12), 3 record video (13), 4 pick audio (14), 5 record sound (15).
	 * Results arrive in onActivityResult.
	 */
	private void addAttachment(int action, boolean replace) {
		SlideshowModel pdu = workingMessage.getSlideshow();
		// When replacing, the first slide's size counts as space that will be freed.
		int sizeOfFileToReplace = (replace) && (pdu != null) ? pdu.get(0).getSize() : 0;
		switch (action) {
			case 0:
				MessageUtils.selectImage(this, 10);
				break;
			case 1:
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
				// The camera writes to this fixed path through the output extra, so
				// onActivityResult reads the file rather than the result data.
				FileHelper.ensurePathExists(android.c.a.c.e.SCRAP_FILE_PATH);
				intent.putExtra("output", Uri.fromFile(new File(android.c.a.c.e.SCRAP_FILE_PATH)));
				startActivityForResult(intent, 11);
				break;
			case 2:
				MessageUtils.selectVideo(this, 12);
				break;
			case 3:
				// Space left for video: max size less 1024 bytes of headroom, less the current
				// slideshow, plus any slide being replaced. E.g. a max of 307200 with a
				// 100000-byte slideshow replacing a 40000-byte slide gives
				// 307200-1024-100000+40000 = 246176 bytes.
				long sizeLimit = MmsConfig.getMaxMessageSize() - 1024;
				if (pdu != null) {
					sizeLimit = sizeLimit - pdu.getTotalSize() + sizeOfFileToReplace;
				}
				// No space left shows a too-big toast instead of opening the recorder.
				if (sizeLimit > 0L) {
					int duration = getVideoDurationLimit();
					Intent intentCameraVideoCapture = new Intent("android.media.action.VIDEO_CAPTURE");
					// Quality 0 asks the recorder for low quality.
					intentCameraVideoCapture.putExtra("android.intent.extra.videoQuality", 0);
					intentCameraVideoCapture.putExtra("android.intent.extra.sizeLimit", sizeLimit);
					intentCameraVideoCapture.putExtra("android.intent.extra.durationLimit", duration);
					startActivityForResult(intentCameraVideoCapture, 13);
				} else {
					Toast.makeText(this, getString(R.string.message_too_big_for_video),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case 4:
				MessageUtils.selectAudio(this, 14);
				break;
			case 5:
				MessageUtils.recordSound(this, 15);
		}
	}

	/**
	 * Type 3 is audio, and errors are reported as audio.
	 */
	private void addAudio(Uri uri) {
		handleAddAttachmentError(workingMessage.setAttachment(3, uri, false), R.string.type_audio);
	}

	/**
	 * Adds as type 1. -4 and -2, the resize-failed and size-limit codes, start an async resize
	 * whose outcome comes back through resizeCallback; any other code goes straight to
	 * handleAddAttachmentError.
	 */
	private void addImage(Uri uri, boolean append) {
		log.info("append=" + append + ", uri=" + uri);
		int result = workingMessage.setAttachment(1, uri, append);
		if ((result == -4) || (result == -2)) {
			log.info("resize image " + uri);
			MessageUtils.resizeImageAsync(this, uri, attachmentHandler, resizeCallback, append);
		} else {
			handleAddAttachmentError(result, R.string.type_picture);
		}
	}

	/**
	 * Reads the start extras in priority order: a positive thread id opens that thread in mode 2;
	 * else a phone number opens its existing thread when well-formed and found, or goes into the
	 * recipients box (mode 1) with the contact name if one matches. A body fills the editor.
	 * Finally recipientNumbers comes from the conversation, or an empty conversation is created.
	 */
	private void initFromIntent(Bundle savedInstanceState, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			long threadIdExtra = intent.getLongExtra("bundle_sms_thread_id", 0L);
			String address = intent.getStringExtra("bundle_contact_phone_number");
			if (address != null) {
				address = address.trim();
			}
			String body = intent.getStringExtra("bundle_sms_body");
			if (threadIdExtra > 0L) {
				threadId = threadIdExtra;
				conversation = messageStore.getConversation(threadId);
				recipientMode = 2;
			} else if ((address != null) && (address.length() > 0)) {
				Set<String> existingNumbers = new HashSet<String>();
				existingNumbers.add(address);
				long newTId;
				// findThreadId runs only for a well-formed address, and only a result above 0
				// counts as an existing thread.
				if (isValidAddresses(existingNumbers) && (newTId = messageStore.findThreadId(existingNumbers)) > 0L) {
					threadId = newTId;
					conversation = messageStore.getConversation(threadId);
					recipientMode = 2;
				} else {
					List<Recipient> addrList = new ArrayList<Recipient>();
					Recipient r = new Recipient(address);
					ConciseContact contact = contactStore.findContactByPhone(address);
					if (contact != null) {
						r.setContactId(contact.getContactId());
						r.setNickname(contact.getName(context));
					}
					addrList.add(r);
					recipientsEditor.setRecipientAddrs(addrList);
					recipientsEditor.refreshText();
					recipientsEditor.setSelection(recipientsEditor.length());
					recipientMode = 1;
				}
			}
			if (body != null) {
				// setText also passes the body to the working message through the body watcher
				// attached in initViews.
				messageEditor.setText(body);
			}
		}
		if (conversation != null) {
			recipientNumbers = conversation.getRecipientAddresses();
		} else {
			conversation = Conversation.create();
		}
	}

	/**
	 * Null URIs are ignored; type 2 is video.
	 */
	private void addVideo(Uri uri, boolean append) {
		if (uri != null) {
			handleAddAttachmentError(workingMessage.setAttachment(2, uri, append), R.string.type_video);
		}
	}

	/**
	 * Null or empty is invalid, and one address failing isWellFormedSmsAddress rejects the whole
	 * set.
	 */
	private boolean isValidAddresses(Set<String> numbers) {
		if ((numbers == null) || (numbers.size() == 0)) {
			return false;
		}
		for (String num : numbers) {
			if (!PhoneNumberUtils.isWellFormedSmsAddress(num)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * synchronized so concurrent callers do not swap loaderThread at once. MessageLoader.run does
	 * not check the interrupt flag itself.
	 */
	private synchronized void startLoaderThread(boolean withoutCache) {
		if (withoutCache) {
			if (loaderThread == null) {
				return;
			}
			if (loaderThread.isAlive()) {
				loaderThread.interrupt();
			}
			loaderThread = new Thread(new MessageLoader(1));
			loaderThread.start();
		} else {
			loaderThread = new Thread(new MessageLoader());
			loaderThread.start();
		}
	}

	/**
	 * Only SMS items are resent. Returns true for any in-range position whether or not a resend
	 * happened, and a successful resend reloads the list.
	 */
	private boolean resendMessage(int position) {
		boolean handled;
		if (position < messageList.getCount()) {
			MessageModel model = messageList.get(position);
			if ((model != null) && (model.isSms())) {
				long msgId = model.msgId;
				MessageItem msgItem = messageStore.getMessageItem(msgId);
				if (msgItem != null) {
					boolean enableCallback = appSettings.isSendCallbackEnabled();
					if (SmsSender.resend(context, msgItem, enableCallback)) {
						reloadMessages();
					}
				}
			}
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	private void toastConvertInfo(boolean editingAttachment) {
		String msgConvertType = editingAttachment ? getString(R.string.converting_to_picture_message) : getString(R.string.converting_to_text_message);
		Toast.makeText(this, msgConvertType, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Forwards into a new compose screen. SMS passes its body as bundle_sms_body. MMS sets
	 * forwarded_message; if it has a slideshow, the subject and slideshow body go onto a new
	 * request that is persisted, and its URI goes in msg_uri. A persist failure toasts and returns
	 * false; otherwise any non-null model returns true.
	 */
	private boolean forwardMessage(int position) {
		boolean handled = false;
		if ((messageList != null) && (position < messageList.getCount())) {
			MessageModel model = messageList.get(position);
			if (model != null) {
				if (model.isSms()) {
					String smsBody = model.body;

					Intent intentCompose = new Intent(context, MsgComposeActivity.class);
					intentCompose.putExtra("bundle_sms_body", smsBody);
					MsgComposeActivity.this.context.startActivity(intentCompose);
				} else {
					Intent intentCompose = new Intent(context, MsgComposeActivity.class);
					if (threadId > 0L) {
					}
					intentCompose.putExtra("forwarded_message", true);
					v sendReq = new v();
					String forwardSubject = "";
					// A null subject forwards as empty.
					if (model.subject != null) {
						forwardSubject = forwardSubject + model.subject;
					}
					if (model.slideshow != null) {
						sendReq.setSubject(new android.b.a.a.a.e(forwardSubject));
						sendReq.setBody(model.slideshow.toPduBody(this));
						Uri forwardUri;
						try {
							forwardUri = android.b.a.a.a.h.getPduPersister(this).persist(sendReq, android.c.a.c.a_2.CONTENT_URI);
						} catch (android.b.a.a.c e) {
							Log.e("Private Mms/compose", "Failed to copy message: " + model.messageUri, e);
							Toast.makeText(this, R.string.cannot_save_message, Toast.LENGTH_SHORT).show();
							return false;
						}
						intentCompose.putExtra("msg_uri", forwardUri);
					}
					intentCompose.putExtra("subject", forwardSubject);
					context.startActivity(intentCompose);
				}
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * The flag is what the attachment buttons later pass as replace.
	 */
	private void showAttachmentPanel(boolean showingSlideshow) {
		attachPanelShown = showingSlideshow;
		attachmentPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Returns true when a confirm dialog was shown, not when a delete happened. OK deletes, lowers
	 * the cached count by 1, reloads, and closes the screen if the thread became empty.
	 */
	private boolean deleteMessage(int position) {
		boolean isDeleted = true;
		if (position < messageList.getCount()) {
			final MessageModel model = messageList.get(position);
			if (model == null) {
				log.warn("got empty model object for the selected position");
				isDeleted = false;
			} else {
				String warningMsg = context.getString(R.string.dialog_delete_msg_confirm);
				Dialog dialog = new DialogBuilder(context).setMessage(warningMsg)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (model != null) {
							if (messageStore.deleteMessage(model)) {
								conversation.setMessageCount(conversation.getMessageCount() - 1);
								reloadMessages();
							}
							if (deleteThreadIfEmpty()) {
								finish();
							}
						}
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				dialog.setOwnerActivity(this);
				dialog.show();
			}
		} else {
			isDeleted = false;
		}
		return isDeleted;
	}

	/**
	 * Sets the plain send label whatever the argument.
	 */
	private void updateSendButtonText(boolean showingSlideshow) {
		sendButton.setText(R.string.send);
	}

	/**
	 * Copies a non-empty SMS body only; returns true for any in-range position.
	 */
	private boolean copyMessageText(int position) {
		boolean successfull = true;
		if (position < messageList.getCount()) {
			MessageModel model = messageList.get(position);
			if ((model != null) && (model.isSms())) {
				String smsBody = model.body;
				if (!TextUtils.isEmpty(smsBody)) {
					ClipboardManager clip = (ClipboardManager) MsgComposeActivity.this.context.getSystemService(Activity.CLIPBOARD_SERVICE);
					clip.setText(smsBody);
				}
			}
		} else {
			successfull = false;
		}
		return successfull;
	}

	/**
	 * Stages the draft once: skipped when already staged or when there are no recipients. It binds
	 * the conversation and the sorted, comma-joined recipients to the working message.
	 */
	private void prepareMmsDraft(boolean forceSave) {
		if ((draftSaved) || (recipientNumbers == null) || (recipientNumbers.size() <= 0)) {
			return;
		}
		draftRecipients = getRecipientsString();
		workingMessage.setConversation(conversation);
		workingMessage.setRecipientsText(draftRecipients);
		draftPending = true;
		draftSaved = true;
	}

	/**
	 * Returns false when storage is unavailable or the position is out of range, true otherwise,
	 * including when the message had no files.
	 */
	private boolean exportMessageMmsFiles(int position) {
		boolean msgValid = true;
		if (!StorageUtils.isStorageAvailable()) {
			showNoStorageDialog();
			msgValid = false;
		} else if (position < messageList.getCount()) {
			MessageModel model = messageList.get(position);
			if (model != null) {
				MessageManager conversationManager = MessageManager.getInstance(context);
				List<MmsAttachment> addingAttachmentList = conversationManager.getMessageAttachments(model.msgId);
				if ((addingAttachmentList != null) && (addingAttachmentList.size() > 0)) {
					new MmsExportTask(conversation.getThreadId(), addingAttachmentList).execute(new Void[0]);
				} else {
					showNoMmsFileDialog();
				}
			}
		} else {
			msgValid = false;
		}
		return msgValid;
	}

	/**
	 * A hardware keyboard makes both editors focusable in touch mode; without one both are set
	 * non-focusable. The hint is the same either way.
	 */
	private void updateEditorFocusable(boolean hasHardKeyboard) {
		if (hasHardKeyboard) {
			if (recipientsEditor != null) {
				recipientsEditor.setFocusableInTouchMode(true);
			}
			messageEditor.setFocusableInTouchMode(true);
			messageEditor.setHint(R.string.type_to_compose_text_enter_to_send);
		} else {
			if (recipientsEditor != null) {
				recipientsEditor.setFocusable(false);
			}
			messageEditor.setFocusable(false);
			messageEditor.setHint(R.string.type_to_compose_text_enter_to_send);
		}
	}

	/**
	 * Returns true after a share task starts or when the model at the position is null; false for
	 * no storage, an out-of-range position, a missing or too-old vault app, or no files. The share
	 * style is chosen as in shareThreadMmsFilesToVault.
	 */
	private boolean shareMessageMmsFilesToVault(int position) {
		boolean msgValid = false;
		if (!StorageUtils.isStorageAvailable()) {
			showNoStorageDialog();
		} else if ((position < messageList.getCount())) {
			MessageModel model = messageList.get(position);
			if (model != null) {
				AppSettings settings = AppSettings.getInstance(context);
				if (!settings.isGalleryVaultInstalled()) {
					showInstallGalleryVaultDialog();
					return msgValid;
				}
				boolean doExtract = false;
				if (settings.isGalleryVaultPrivateShareSupported()) {
					doExtract = true;
				} else if (settings.isGalleryVaultShareSupported()) {
					doExtract = false;
				} else {
					showUpgradeGalleryVaultDialog();
					return msgValid;
				}
				MessageManager conversationManager = MessageManager.getInstance(context);
				List<MmsAttachment> addingAttachmentList = conversationManager.getMessageAttachments(model.msgId);
				if ((addingAttachmentList != null) && (addingAttachmentList.size() > 0)) {
					new VaultShareTask(conversation.getThreadId(), addingAttachmentList, doExtract).execute(new Void[0]);
				} else {
					showNoMmsFileDialog();
					return msgValid;
				}
			}
			msgValid = true;
		}
		return msgValid;
	}

	/**
	 * Adds a banner only when the remote config container exists, its ads flag is on, and now is
	 * outside the delay window after the interop finish time.
	 */
	private void setupAdView() {
		if ((RemoteConfig.getInstance() == null) || (RemoteConfig.getInstance().getContainer() == null)) {
			log.notice("GTM is not ready");
			return;
		}
		com.google.android.gms.tagmanager.Container remoteConfig = RemoteConfig.getInstance().getContainer();
		boolean adsEnabled = remoteConfig.getBoolean("ads_in_main_ui_enabled");
		if (!adsEnabled) {
			log.verbose("Ads in msg ui is disabled");
			return;
		}
		long delayInSeconds = remoteConfig.getLong("ads_in_msg_ui_delay_in_seconds");
		long currentTime = new Date().getTime() / 1000L;
		long interopFinishTime = AppPrefs.getInteropFinishTime(this) / 1000L;
		// Times are in seconds. E.g. a 3600 delay with finish at 1000: at 2000 the gap of 1000 is
		// under 3600, so it skips; at 5000 the ad loads. A finish time later than now does not
		// skip.
		if ((currentTime >= interopFinishTime) && (currentTime - interopFinishTime < delayInSeconds)) {
			log.verbose("Ads in file list is within the delay time, skip showing, delayInSeconds="
					+ delayInSeconds);
			return;
		}
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.ll_ad);
		if (adLayout != null) {
			adLayout.addView(adView);
			// The ad row stays hidden until an ad loads.
			adLayout.setVisibility(View.GONE);
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAdOpened() {
					Tracker.getInstance().sendEvent(AppConstants.AD_EVENT_CATEGORY, AppConstants.AD_EVENT_ACTION,
							AppConstants.AD_EVENT_LABEL, 0L);
				}
			});
			try {
				// Emulators are registered as test devices.
				AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
				adView.loadAd(adRequest);
			} catch (Exception e) {
				log.logException(e);
				Tracker.getInstance().sendException(e, true);
			}
		}
	}

	/**
	 * Cancels the app's message notification and resets the application's notification state.
	 */
	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(MessageManager.NOTIFICATION_ID);

		PsApplication application = PsApplication.getInstance();
		if (application != null) {
			application.resetNotification();
		}
	}

	/**
	 * Swaps the recipients box for the title panel, reloads the conversation for threadId and
	 * fills in name, avatar, call button and number line, then rebuilds the more menu.
	 */
	private void initConversationTitle() {
		findViewById(R.id.recipients_subject_linear).setVisibility(View.GONE);
		findViewById(R.id.chatroom_title_panel).setVisibility(View.VISIBLE);
		conversation = messageStore.getConversation(threadId);

		TextView nameView = (TextView) findViewById(R.id.sender_name);

		if (conversation != null) {
			// Without a stored conversation, the type comes from the address count: more than one
			// is a group.
			recipientNumbers = conversation.getRecipientAddresses();
			recipientType = conversation.getRecipientType();
			nameView.setText(conversation.getDisplayName());
		} else if (recipientNumbers != null) {
			if (recipientNumbers.size() > 1) {
				recipientType = 1;
			} else {
				recipientType = 0;
			}
			nameView.setText(getRecipientsString());
		}

		ImageView contactIconView = (ImageView) findViewById(R.id.head_img);
		contactIconView.setOnClickListener(null);

		if (recipientType == 0) {
			long contactId;
			if (conversation != null) {
				Recipient recipient = null;
				// Only the first recipient is used.
				for (Recipient r : conversation.getRecipients()) {
					recipient = r;
					break;
				}
				if (recipient != null) {
					final long contactID = recipient.getContactId();
					// A linked contact shows its photo or the default head, and tapping it opens
					// the contact's details.
					if (contactID > 0L) {
						ContactPhoto contactPhoto = contactStore.getContactPhoto(contactID);
						if ((contactPhoto == null) || (!contactPhoto.hasPhoto())) {
							contactIconView.setImageResource(R.drawable.default_head);
						} else {
							contactIconView.setImageBitmap(contactPhoto.getBitmap());
						}
						contactIconView.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								Intent intent = new Intent(MsgComposeActivity.this, ContactDetailActivity.class);
								intent.putExtra("ContactId", contactID);
								MsgComposeActivity.this.startActivity(intent);
							}
						});
						contactId = contactID;
					} else {
						String addMsg = getString(R.string.dialog_content_add_phone_contact_confirm);
						final String phoneNum = recipient.getAddress();
						// Service numbers get a plain avatar with no action; other unlinked
						// numbers get an add-contact avatar that asks first and then checks the
						// license limit.
						if (MessageManager.isServiceNumber(this.context, phoneNum)) {
							contactIconView.setImageResource(R.drawable.default_head);
							contactIconView.setOnClickListener(null);
						} else {
							contactIconView.setImageResource(R.drawable.default_head_add_selector);
							contactIconView.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									Dialog dialog = new DialogBuilder(MsgComposeActivity.this).setMessage(addMsg)
											.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (LicenseChecker.canAddContact(MsgComposeActivity.this)) {
												addContact(phoneNum);
											} else {
												log.debug("License limit,  not able to add Contact");
												Tracker.getInstance().sendEvent("/MsgComposeActivity", "AddContact", "Licenselimit", 0L);
											}
										}
									}).setNegativeButton(R.string.btn_cancel, null).create();
									dialog.setOwnerActivity(MsgComposeActivity.this);
									dialog.show();
								}
							});
						}
						contactId = contactID;
					}
				} else {
					contactId = 0L;
				}

				final String rAddr = recipient == null ? null : recipient.getAddress();
				// No call button for a missing address or a service number.
				if (rAddr == null || MessageManager.isServiceNumber(this.context, rAddr)) {
					phoneButton.setVisibility(View.INVISIBLE);
				} else {
					phoneButton.setVisibility(View.VISIBLE);
					phoneButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							try {
								Intent intent = new Intent("android.intent.action.CALL");
								intent.setData(Uri.parse("tel:" + rAddr));
								MsgComposeActivity.this.startActivity(intent);
							} catch (ActivityNotFoundException e) {
								log.warn(e.getMessage());
							}
						}
					});
				}
			} else {
				contactIconView.setImageDrawable(getResources().getDrawable(
						R.drawable.default_head));
				phoneButton.setEnabled(false);
				contactId = 0L;
			}

			TextView numberView = (TextView) findViewById(R.id.sender_phone_num);
			// The number line is filled only for a recipient linked to a contact.
			if (contactId > 0L) {
				numberView.setText(getRecipientsString());
			} else {
				numberView.setText("");
			}
		} else {
			contactIconView.setImageDrawable(getResources().getDrawable(
					R.drawable.default_group_head));
			phoneButton.setEnabled(false);
			TextView numberView = (TextView) findViewById(R.id.sender_phone_num);
			numberView.setText(getRecipientsString());
		}

		updateMoreMenu();
		// An existing conversation opens with the keyboard closed.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Joins the addresses, sorted as strings, with commas. E.g. {"555","123"} gives "123,555"; a
	 * null set gives "".
	 */
	private String getRecipientsString() {
		String join = "";
		if (recipientNumbers != null) {
			StringBuilder sb = new StringBuilder();
			List<String> addrList = new ArrayList<String>(recipientNumbers);
			Collections.sort(addrList);
			for (String addr : addrList) {
				if (sb.length() == 0) {
					sb.append(addr);
				} else {
					sb.append(",");
					sb.append(addr);
				}
			}
			join = sb.toString();
		}
		return join;
	}

	/**
	 * Binds the views and listeners; it must run before initialize and any load, which use these
	 * fields.
	 */
	private void initViews() {
		recipientsEditor = ((RecipientsTextbox) findViewById(R.id.recipients_editor));
		recipientsEditor.setContext(context);
		recipientsEditor.addTextChangedListener(recipientsWatcher);
		messageEditor = ((EditText) findViewById(R.id.embedded_text_editor));
		messageListView = ((ListView) findViewById(R.id.chat_history));
		LinearLayout emptyView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.msg_list_topview, null);
		// The header is added before setAdapter, which older platform versions require.
		messageListView.addHeaderView(emptyView);
		earlyMsgsHeader = emptyView;
		earlyMsgsHeader.setVisibility(View.GONE);
		final Button btnExtendEarly = (Button) earlyMsgsHeader.findViewById(R.id.btn_extend_early_msgs);
		btnExtendEarly.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap asks for 50 more rows and unpins the list from the bottom before the
				// reload.
				loadLimit += 50;
				messageListView.setStackFromBottom(false);

				btnExtendEarly.setVisibility(View.GONE);
				ImageView loadingMotionView = (ImageView) earlyMsgsHeader.findViewById(R.id.extend_loading_motion);
				loadingMotionView.setVisibility(View.VISIBLE);

				AnimationDrawable animationDrawable = (AnimationDrawable) loadingMotionView.getDrawable();
				if (animationDrawable != null) {
					// start() does nothing on a running animation, so it is stopped first to
					// restart it.
					animationDrawable.stop();
					animationDrawable.start();
				}
				reloadMessages();
			}
		});
		MessageListAdapter adapter = new MessageListAdapter(context);
		adapter.setMessageManager(messageStore);
		adapter.setListMode(1);
		messageListView.setAdapter(adapter);
		messageAdapter = adapter;
		messageListView.setScrollingCacheEnabled(false);
		// Item clicks go to the adapter, long clicks to onItemLongClick.
		messageListView.setOnItemClickListener(messageAdapter);
		messageListView.setOnItemLongClickListener(this);
		((ImageButton) findViewById(R.id.add_contact_button)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MsgComposeActivity.this.context, ContactSelectActivity.class);
				// Request 20 returns picked contacts to onActivityResult.
				MsgComposeActivity.this.startActivityForResult(intent, 20);
			}
		});
		((ImageButton) findViewById(R.id.manage_contact_button)).setOnClickListener(manageRecipientsListener);
		sendButton = ((Button) findViewById(R.id.send_button));
		sendButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
		moreActionButton = ((ImageButton) findViewById(R.id.more_action_btn));
		initMoreMenu();
		moreActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moreMenu.show(v);
			}
		});
		cancelEditButton = ((Button) findViewById(R.id.cancel_edit_button));
		cancelEditButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				toggleEditMode();
			}
		});
		phoneButton = ((ImageButton) findViewById(R.id.phone_button));
		chatTitlePanel = ((RelativeLayout) findViewById(R.id.chatroom_title_panel));
		final LinearLayout bottomOperation = (LinearLayout) findViewById(R.id.compose_message_bottom_panel);
		final LinearLayout buttonBar = (LinearLayout) findViewById(R.id.button_bar);

		Button btnDelete = (Button) findViewById(R.id.btn_delete_msgs);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After deleting, the screen returns to its normal layout, matching the non-edit
				// branch of toggleEditMode.
				deleteSelectedMessages();
				cancelEditButton.setVisibility(View.GONE);
				moreActionButton.setVisibility(View.VISIBLE);
				bottomOperation.setVisibility(View.VISIBLE);
				buttonBar.setVisibility(View.GONE);
			}
		});
		messageEditor.addTextChangedListener(bodyWatcher);
		messageEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Focusing the body can show the default-SMS tip.
				if (hasFocus) {
					String key = getString(R.string.dialog_Key_default_sms_featue_hide_sms);
					DefaultSmsHelper.showDefaultSmsTipIfNeeded(MsgComposeActivity.this, key);
				}
			}
		});
		attachmentEditor = ((AttachmentEditor) findViewById(R.id.attachment_editor));
		attachmentEditor.setHandler(attachmentHandler);
		initAttachmentPanel();
	}

	/**
	 * Shows the header and its button only when fewer messages are loaded than the conversation's
	 * count, and hides the loading animation the button started. E.g. 50 loaded of 120 shows it;
	 * 120 of 120 hides it.
	 */
	private void updateEarlyMsgsHeader() {
		if ((conversation != null) && (messageList.getCount() < conversation.getMessageCount())) {
			earlyMsgsHeader.setVisibility(View.VISIBLE);
			Button btnExtendEarly = (Button) earlyMsgsHeader.findViewById(R.id.btn_extend_early_msgs);
			btnExtendEarly.setVisibility(View.VISIBLE);
			ImageView extendLoadingMotion = (ImageView) earlyMsgsHeader.findViewById(R.id.extend_loading_motion);
			extendLoadingMotion.setVisibility(View.GONE);
		} else {
			earlyMsgsHeader.setVisibility(View.GONE);
			Button btnExtendEarly = (Button) earlyMsgsHeader.findViewById(R.id.btn_extend_early_msgs);
			btnExtendEarly.setVisibility(View.GONE);
			ImageView extendLoadingMotion = (ImageView) earlyMsgsHeader.findViewById(R.id.extend_loading_motion);
			extendLoadingMotion.setVisibility(View.GONE);
		}
	}

	/**
	 * Edit mode swaps the more and call buttons and the compose panel for the cancel button and
	 * the delete bar; leaving edit mode swaps them back.
	 */
	private void toggleEditMode() {
		messageAdapter.toggleEditMode();
		if (messageAdapter.isEditMode()) {
			moreActionButton.setVisibility(View.GONE);
			phoneButton.setVisibility(View.INVISIBLE);
			cancelEditButton.setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.compose_message_bottom_panel)).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.button_bar)).setVisibility(View.VISIBLE);
		} else {
			phoneButton.setVisibility(View.VISIBLE);
			moreActionButton.setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.compose_message_bottom_panel)).setVisibility(View.VISIBLE);
			((LinearLayout) findViewById(R.id.button_bar)).setVisibility(View.GONE);
			cancelEditButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Sends only when the default-SMS helper returns true. Mode 1 first rebuilds recipientNumbers
	 * from the recipients box. A message that requires MMS takes the MMS branch; anything else is
	 * sent as SMS with the trimmed body.
	 */
	private void sendMessage() {
		String key = getString(R.string.dialog_Key_default_sms_featue_hide_sms);
		boolean changedOrShown = DefaultSmsHelper.showDefaultSmsTipIfNeeded(MsgComposeActivity.this, key);
		if (!changedOrShown) {
			return;
		}
		if (1 == recipientMode) {
			List<Recipient> recipients = recipientsEditor.getRecipientAddrs();
			recipientNumbers = new HashSet<String>();
			for (Recipient recipient : recipients) {
				recipientNumbers.add(recipient.getAddress());
			}
		}
		if (workingMessage.requiresMms()) {
			if (!isPreparedForSending()) {
				return;
			}
			if (recipientNumbers.size() == 0) {
				log.error("The recipients Addresss can not be empty");
				return;
			}
			if (!isValidAddresses(recipientNumbers)) {
				return;
			}
			// Fixes a thread id for the addresses when none is known yet.
			if (threadId <= 0L) {
				threadId = messageStore.getOrCreateThreadId(recipientNumbers);
			}
			prepareMmsConversation();
			// A first send from new recipients switches to conversation mode, offers to save
			// unknown numbers as contacts, shows the title and loads the thread.
			if (1 == recipientMode) {
				recipientMode = 2;
				promptAddContacts(recipientNumbers);
				initConversationTitle();
				startLoadMessages();
			} else {
				startLoadMessages();
			}
			messageEditor.setText("");
			attachmentPanel.setVisibility(View.GONE);
		} else {
			// A blank or whitespace-only body is not sent.
			String message = messageEditor.getText().toString().trim();
			if (message.length() == 0) {
				log.error("SMS Body can not be empty");
				return;
			}
			if (recipientNumbers.size() == 0) {
				log.error("The recipients Addresss can not be empty");
				return;
			}
			if (!isValidAddresses(recipientNumbers)) {
				log.error("The recipients Address is invalid");
				CommonUtils.showWarningToast(context, getString(R.string.recipients_address_invalid_warn));
				return;
			}
			if (threadId <= 0L) {
				threadId = messageStore.getOrCreateThreadId(recipientNumbers);
			}
			String[] recipientAddrArr = recipientNumbers.toArray(new String[0]);
			// The send-callback setting is passed through to SmsSender.
			boolean enableCallback = appSettings.isSendCallbackEnabled();
			List<MessageItem> sentItems = new SmsSender(context, recipientAddrArr, message, threadId, enableCallback).send();
			if (1 == recipientMode) {
				recipientMode = 2;
				promptAddContacts(recipientNumbers);
				initConversationTitle();
				startLoadMessages();
			} else {
				// A null result from send() leaves the list as it is.
				if (sentItems != null) {
					if (pendingMessage != null) {
						messageStore.deleteMessageItem(pendingMessage);
						pendingMessage = null;
					}
					startLoadMessages();
				}
				messageAdapter.notifyDataSetChanged();
			}
			messageEditor.setText("");
		}
	}

	/**
	 * Order matters: a fresh working message, then the intent, then a forward or else the stored
	 * draft, then the soft input mode, send button, editor text and attachment view, and last the
	 * keyboard state.
	 */
	public void initialize(Bundle savedInstanceState, long originalThreadId) {
		boolean newIntent = false;
		Intent intent = getIntent();
		workingMessage = WorkingMessage.createEmpty(this);
		if (conversation != null) {
			workingMessage.setConversation(conversation);
		}
		initFromIntent(savedInstanceState, intent);
		// onNewIntent passes the previous thread id; an unchanged id is only logged.
		if ((originalThreadId != 0L) && (originalThreadId == conversation.getThreadId())) {
			log.warn("ComposeMessageActivity.initialize:  threadId didn't change from: " + originalThreadId);
		}
		log.debug("savedInstanceState = " + savedInstanceState + " intent = " + intent + " mConversation = " + conversation);
		if (handleForwardedMessage()) {
			newIntent = true;
		}
		if (!newIntent) {
			loadDraft();
		}
		if (conversation != null) {
			workingMessage.setConversation(conversation);
			if (conversation.getThreadId() <= 0L) {
				// A conversation without a thread opens with the keyboard shown.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		}
		updateSendButtonState();
		syncEditorText();
		attachmentEditor.update(workingMessage);
		Configuration configuration = getResources().getConfiguration();
		// This flag is true when a hardware keyboard is exposed. updateEditorFocusable receives it
		// as hasHardKeyboard.
		keyboardOpen = (configuration.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO);
		landscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
		updateEditorFocusable(keyboardOpen);
		// After a forward, focus goes to the recipients box when it is visible.
		if ((newIntent) && (isRecipientsEditorVisible())) {
			recipientsEditor.requestFocus();
		}
	}

	/**
	 * Opens the contact editor in insert mode with the number filled in; request 28 still marks
	 * launchingActivity.
	 */
	void addContact(final String addr) {
		Intent intent = new Intent(this, ContactEditActivity.class);
		intent.setAction("android.intent.action.INSERT");
		intent.putExtra("PhoneNumber", addr);
		startActivityForResult(intent, 28);
	}

	/**
	 * Shows one confirm dialog per address with no matching contact, so several unknown numbers
	 * open several dialogs; OK adds the contact when the license limit allows.
	 */
	void promptAddContacts(Set<String> recipients) {
		if ((recipients == null) || (recipients.size() <= 0)) {
			return;
		}
		for (final String addr : recipients) {
			if (contactStore.findContactByPhone(addr) == null) {
				String addMsg = getString(R.string.dialog_content_add_phone_contact_tip, new Object[]{addr});
				Dialog dialog = new DialogBuilder(this).setMessage(addMsg)
						.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (LicenseChecker.canAddContact(MsgComposeActivity.this)) {
							addContact(addr);
						} else {
							log.debug("License limit,  not able to add Contact");
							Tracker.getInstance().sendEvent("/MsgComposeActivity", "AddContact", "Licenselimit", 0L);
						}
					}
				}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
				dialog.setOwnerActivity(this);
				dialog.show();
			}
		}
	}

	@Override
	public void onAttachmentError(int error) {
	}

	@Override
	public void onProtocolChanged(final boolean showingSlideshow) {
		// Posted to the UI thread because it touches views.
		runOnUiThread(new Runnable() {
			public void run() {
				toastConvertInfo(showingSlideshow);
				updateSendButtonText(showingSlideshow);
			}
		});
	}

	/**
	 * Before a conversation is known, the menu offers only the edit item.
	 */
	void initMoreMenu() {
		List<MoreMenu.Item> items = new LinkedList<MoreMenu.Item>();
		items.add(new MoreMenu.Item(0, getString(R.string.manage_msg_list)));
		moreMenu = new MoreMenu(context, items, menuListener);
	}

	void updateMoreMenu() {
		List<MoreMenu.Item> items = new LinkedList<MoreMenu.Item>();
		items.add(new MoreMenu.Item(0, getString(R.string.manage_msg_list)));
		if (conversation != null) {
			// A single non-service recipient gets import and restore; a group gets only restore;
			// any conversation gets both MMS file items.
			if (conversation.getRecipientType() == 0) {
				Recipient recipient = null;
				for (Recipient r : conversation.getRecipients()) {
					recipient = r;
					break;
				}
				if ((recipient != null) && (!MessageManager.isServiceNumber(this, recipient.getAddress()))) {
					items.add(new MoreMenu.Item(1, getString(R.string.conv_menu_import_sys_sms)));
					items.add(new MoreMenu.Item(2, getString(R.string.conv_menu_restore_sys_msg)));
				}
			} else {
				items.add(new MoreMenu.Item(2, getString(R.string.conv_menu_restore_sys_msg)));
			}
			items.add(new MoreMenu.Item(3, getString(R.string.conv_menu_export_mms_files)));
			items.add(new MoreMenu.Item(4, getString(R.string.conv_menu_export_mms_files_to_vault)));
		}
		moreMenu = new MoreMenu(context, items, menuListener);
	}

	/**
	 * The attachment button toggles the panel when MMS is on. Otherwise, with no MMS APN
	 * configured or available, it offers the APN settings (request 19, which turns MMS on when it
	 * returns OK); else it offers to turn MMS on and then opens the panel.
	 */
	void initAttachmentPanel() {
		attachmentButton = ((ImageButton) findViewById(R.id.attachment_button));
		attachmentButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (appSettings.isMmsEnabled()) {
					if (attachmentPanel.getVisibility() != View.VISIBLE) {
						showAttachmentPanel(false);
					} else {
						hideAttachmentPanel();
					}
				} else if ((!appSettings.isMmsApnConfigured()) && (!appSettings.isMmsApnAvailable())) {
					View alertContent = LayoutInflater.from(MsgComposeActivity.this).inflate(
							R.layout.dialog_think_text_view, null);
					TextView textView = (TextView) alertContent.findViewById(R.id.text_content);
					textView.setText(getString(R.string.dialog_tip_set_mms_apn_before_enable));
					AlertDialog dialog = new DialogBuilder(MsgComposeActivity.this)
							.setTitle(R.string.dialog_title_set_mms_apn_tip)
							.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent toNavigationSettings = new Intent(MsgComposeActivity.this, APNSettingActivity.class);
							MsgComposeActivity.this.startActivityForResult(toNavigationSettings, 19);
						}
					}).setNegativeButton(R.string.btn_cancel, null)
							.setView(alertContent).create();
					dialog.setOwnerActivity(MsgComposeActivity.this);
					dialog.show();
				} else {
					View alertContent = LayoutInflater.from(MsgComposeActivity.this).inflate(
							R.layout.dialog_think_text_view, null);
					TextView textView = (TextView) alertContent.findViewById(R.id.text_content);
					textView.setText(getString(R.string.dialog_tip_set_mms_enable));
					AlertDialog dialog = new DialogBuilder(MsgComposeActivity.this)
							.setTitle(R.string.dialog_title_set_mms_enable)
							.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							appSettings.setMmsEnabled(true);
							if (attachmentPanel.getVisibility() != View.VISIBLE) {
								showAttachmentPanel(false);
							}
						}
					}).setNegativeButton(R.string.btn_cancel, null)
							.setView(alertContent).create();
					dialog.setOwnerActivity(MsgComposeActivity.this);
					dialog.show();
				}
			}
		});
		attachmentPanel = ((LinearLayout) findViewById(R.id.chatroom_add_content_panel));
		((ImageButton) attachmentPanel.findViewById(R.id.chatroom_attach_image)).setOnClickListener(

				new OnClickListener() {
					public void onClick(View v) {
						// Each panel button passes attachPanelShown as replace and closes the
						// panel.
						addAttachment(0, attachPanelShown);
						attachmentPanel.setVisibility(View.GONE);
					}
				});
		((ImageButton) attachmentPanel.findViewById(R.id.chatroom_attach_take_photo)).setOnClickListener(

				new OnClickListener() {
					public void onClick(View v) {
						addAttachment(1, attachPanelShown);
						attachmentPanel.setVisibility(View.GONE);
					}
				});
		((ImageButton) attachmentPanel.findViewById(R.id.chatroom_attach_video)).setOnClickListener(

				new OnClickListener() {
					public void onClick(View v) {
						addAttachment(2, attachPanelShown);
						attachmentPanel.setVisibility(View.GONE);
					}
				});
		((ImageButton) attachmentPanel.findViewById(R.id.chatroom_attach_take_video)).setOnClickListener(

				new OnClickListener() {
					public void onClick(View v) {
						addAttachment(3, attachPanelShown);
						attachmentPanel.setVisibility(View.GONE);
					}
				});
		((ImageButton) attachmentPanel.findViewById(R.id.chatroom_attach_sound)).setOnClickListener(

				new OnClickListener() {
					public void onClick(View v) {
						addAttachment(4, attachPanelShown);
						attachmentPanel.setVisibility(View.GONE);
					}
				});
		((ImageButton) attachmentPanel.findViewById(R.id.chatroom_attach_record_sound)).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						addAttachment(5, attachPanelShown);
						attachmentPanel.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Deletes each selected message, lowering the cached count per success, clears the selection
	 * and closes the screen if the thread is empty; edit mode is then turned off and the list
	 * reloaded in all cases.
	 */
	public void deleteSelectedMessages() {
		Set<MessageModel> models = messageAdapter.getSelectedModels();
		if ((models != null) && (models.size() > 0)) {
			for (MessageModel model : models) {
				if (messageStore.deleteMessage(model)) {
					conversation.setMessageCount(conversation.getMessageCount() - 1);
				}
			}
			messageAdapter.clearSelection();
			if (deleteThreadIfEmpty()) {
				finish();
			}
		}
		messageAdapter.setEditMode(false);

		reloadMessages();
	}

	/**
	 * A cached count of 0 is checked against a fresh lookup, which also replaces the conversation
	 * field. No stored conversation returns true; a fresh count still 0 deletes the conversation
	 * and returns true; a non-zero count means messages arrived and returns false.
	 */
	boolean deleteThreadIfEmpty() {
		boolean empty = false;
		if ((conversation != null) && (conversation.getMessageCount() == 0)) {
			conversation = messageStore.getConversation(conversation.getThreadId());
			if (conversation == null) {
				return true;
			}
			if (conversation.getMessageCount() != 0) {
				log.debug("new sms recevied in the backgourd, the thread is not empty");
			} else {
				messageStore.deleteConversation(conversation);
				empty = true;
			}
		}
		return empty;
	}

	@Override
	public void onAttachmentChanged() {
		// Refreshes the text, send button and attachment view from the working message on the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				syncEditorText();
				updateSendButtonState();
				attachmentEditor.update(workingMessage);
			}
		});
	}

	@Override
	public void onPreMessageSent() {
		runOnUiThread(resetRunnable);
	}

	/**
	 * Clears launchingActivity, drops any draft MMS, then applies the result by request code: 10
	 * picked image, 11 camera photo, 12 and 13 video, 14 picked audio, 15 recorded sound, 19 APN
	 * setup, 20 picked contacts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		log.info("requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

		launchingActivity = false;

		if (workingMessage.hasDraftMms()) {
			workingMessage.removeDraftMms();
		}

		// Camera capture (11) and APN setup (19) must return RESULT_OK, and they may return
		// no data. For example, the camera writes to the output file passed in the intent. Every
		// other request only needs non-null data, whatever its result code.
		if ((requestCode != 11) && (requestCode != 19)) {
			if (data == null) {
				return;
			}
		} else if (resultCode != RESULT_OK) {
			log.warn("bail due to resultCode=" + resultCode);
			return;
		}

		switch (requestCode) {
			case 19:
				if (resultCode == RESULT_OK) {
					appSettings.setMmsEnabled(true);
					if (attachmentPanel.getVisibility() != View.VISIBLE) {
						showAttachmentPanel(false);
					}
					return;
				}
				break;
			case 11: {
				// The photo is read from the scrap file the camera wrote, then the message is
				// saved as MMS.
				addImage(Uri.fromFile(new File(android.c.a.c.e.SCRAP_FILE_PATH)), false);
				workingMessage.saveAsMms(false);
				break;
			}
			case 10: {
				Uri originalImageUri;
				try {
					// The returned URI is turned into a file path and then a file URI; no path
					// returns, and any exception skips the add.
					originalImageUri = data.getData();
					String originalImageFilePath = FileUtils
							.getPathFromUri(getApplicationContext(), originalImageUri);
					if (originalImageFilePath == null) {
						return;
					} else {
						File originalImageFile = new File(originalImageFilePath);
						originalImageUri = Uri.fromFile(originalImageFile);
					}
				} catch (Exception e) {
					break;
				}
				addImage(originalImageUri, false);
				break;
			}
			case 13:
			case 12: {
				Uri originalVideoUri;
				try {
					originalVideoUri = data.getData();
					String originalVideoFilePath = FileUtils
							.getPathFromUri(getApplicationContext(), originalVideoUri);
					if (originalVideoFilePath == null) {
						return;
					} else {
						File originalVideoFile = new File(originalVideoFilePath);
						originalVideoUri = Uri.fromFile(originalVideoFile);
					}
				} catch (Exception e) {
					break;
				}
				addVideo(originalVideoUri, false);
				break;
			}
			case 14:
				Uri uri = (Uri) data.getParcelableExtra("android.intent.extra.ringtone.PICKED_URI");
				// Picking the default ringtone entry adds nothing.
				if (Settings.System.DEFAULT_RINGTONE_URI.equals(uri)) {
					break;
				}
				addAudio(uri);
				break;
			case 15:
				addAudio(data.getData());
				break;
			case 20:
				if (resultCode == RESULT_OK) {
					Bundle bundle = data.getExtras();
					// Picked contacts are appended to the recipients box with their number,
					// contact id and name; duplicates are not removed.
					Parcelable[] ps = bundle.getParcelableArray("bundleSelectedPhones");
					ConciseContact[] selected = new ConciseContact[ps.length];
					for (int i = 0; i < ps.length; i++) {
						selected[i] = ((ConciseContact) ps[i]);
						log.info("Conatct:" + selected[i].getPhoneNumber());
					}

					List<Recipient> addrList = recipientsEditor.getRecipientAddrs();
					for (ConciseContact contact : selected) {
						Recipient recipient = new Recipient(contact.getPhoneNumber());
						recipient.setContactId(contact.getContactId());
						recipient.setNickname(contact.getName(context));
						addrList.add(recipient);
					}

					recipientsEditor.setRecipientAddrs(addrList);
					recipientsEditor.refreshText();
					recipientsEditor.setSelection(recipientsEditor.length());

					return;
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back leaves edit mode first instead of closing the screen.
		if (messageAdapter.isEditMode()) {
			toggleEditMode();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		log.verbose("onConfigurationChanged: " + newConfig);

		keyboardOpen = (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO);

		boolean isLand = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		// An orientation change refreshes the attachment view and, if the more menu is open,
		// closes it and reopens it at the button 300 ms later.
		if (landscape != isLand) {
			landscape = isLand;
			attachmentEditor.update(workingMessage);
			if ((moreMenu != null) && (moreMenu.isShowing())) {
				moreMenu.dismiss();
				moreActionButton.postDelayed(new Runnable() {
					public void run() {
						moreMenu.show(moreActionButton);
					}
				}, 300L);
			}
		}
		updateEditorFocusable(keyboardOpen);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// context is set first because the stores and initViews use it.
		context = this;

		// The no-title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		appSettings = AppSettings.getInstance(getApplicationContext());
		messageStore = MessageManager.getInstance(context);
		contactStore = new ContactDataManager(context);

		parentActivity = getParent();
		setContentView(R.layout.activity_compose_message);
		// Views must exist before initialize, which writes into them; the ad is set up last.
		initViews();
		initialize(savedInstanceState, 0L);
		firstStart = true;
		setupAdView();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return null;
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
		boolean processed = false;
		// List positions include the header, so it is subtracted; a negative index means the
		// header was long-pressed.
		final int msgIndex = position - messageAdapter.getHeaderCount();
		boolean isEditMode = messageAdapter.isEditMode();
		if (!isEditMode) {
			Resources resource = context.getResources();
			List<String> itemStrings = new ArrayList<String>();
			final MessageModel model = (messageList == null || msgIndex < 0) ? null : messageList.get(msgIndex);
			if (model == null) {
				log.warn("got empty model object for the selected position");
				processed = false;
			} else {
				// The options depend on the message: resend only if it failed, copy only for SMS,
				// the two MMS file items only for MMS.
				if (model.isFailed()) {
					itemStrings.add(resource.getString(R.string.menu_resend_msg));
				}
				itemStrings.add(resource.getString(R.string.menu_forward_msg));
				itemStrings.add(resource.getString(R.string.menu_delete_msg));
				if (model.isSms()) {
					itemStrings.add(resource.getString(R.string.menu_copy_msg));
				}
				if (!model.isSms()) {
					itemStrings.add(resource.getString(R.string.menu_save_mms_files));
					itemStrings.add(resource.getString(R.string.menu_save_files_to_vault));
				}
				final String[] itemsArr = itemStrings.toArray(new String[0]);
				AlertDialog dialog = new DialogBuilder(this.context).setTitle(R.string.manage_msg_list)
						.setItems(itemsArr, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Resources res = MsgComposeActivity.this.context.getResources();
						if (id < itemsArr.length) {
							// Choices are matched by text, since an item's index depends on which
							// entries were added. E.g. a failed SMS lists resend, forward, delete,
							// copy; a sent MMS lists forward, delete, save files, share to vault.
							if (itemsArr[id].equals(res.getString(R.string.menu_resend_msg))) {
								resendMessage(msgIndex);
							} else if (itemsArr[id].equals(res.getString(R.string.menu_forward_msg))) {
								forwardMessage(msgIndex);
							} else if (itemsArr[id].equals(res.getString(R.string.menu_delete_msg))) {
								deleteMessage(msgIndex);
							} else if (itemsArr[id].equals(res.getString(R.string.menu_copy_msg))) {
								copyMessageText(msgIndex);
							} else if (itemsArr[id].equals(res.getString(R.string.menu_save_mms_files))) {
								exportMessageMmsFiles(msgIndex);
							} else if (itemsArr[id].equals(res.getString(R.string.menu_save_files_to_vault))) {
								shareMessageMmsFilesToVault(msgIndex);
							}
						}
					}
				}).create();
				dialog.setOwnerActivity(this);
				dialog.show();
				processed = true;
			}
		} else {
			processed = false;
		}

		return processed;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes initialize read the new extras; draftPending is reset and the old thread
		// id passed for comparison.
		setIntent(intent);
		draftPending = false;
		initialize(null, conversation.getThreadId());
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		log.info(">>>>> onResume");
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// An open thread cancels the message notification.
		if (threadId > 0L) {
			cancelNotification();
		}
		// With both boxes filled, focus moves to the send button.
		if ((!CommonUtils.isEmpty(recipientsEditor.getText().toString()))
				&& (!CommonUtils.isEmpty(messageEditor.getText().toString()))) {
			sendButton.requestFocus();
		}
	}

	@Override
	public void onStart() {
		log.info(">>>>> onStart");
		super.onStart();
		// A known thread starts in mode 2 and builds the title; the first start does a cached
		// load, later starts reload pinned to the bottom. No thread means mode 1.
		if (threadId > 0L) {
			recipientMode = 2;
			initConversationTitle();
			if (firstStart) {
				startLoadMessages();
			} else {
				messageListView.setStackFromBottom(true);
				reloadMessages();
			}
			firstStart = false;
		} else {
			recipientMode = 1;
		}
		updateSendButtonState();
		updateFocus();
		// A new receiver is registered on every start and unregistered in onStop, so the two calls
		// must stay paired.
		statusReceiver = new SendStatusReceiver();
		IntentFilter intentFilter = new IntentFilter("welvelix.sms.sendstatus");
		intentFilter.addAction("welvelix.sms.receivestatus");
		intentFilter.addAction("welvelix.intent.action.TRANSACTION_COMPLETED_ACTION");
		registerReceiver(statusReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		log.info(">>>>> onStop");
		super.onStop();
		// The receiver is unregistered, then the draft saved.
		unregisterReceiver(statusReceiver);
		log.info("save draft");
		saveDraft();
	}

	@Override
	public void onMessageSent() {
		// Loads in cached mode on the UI thread after a send.
		runOnUiThread(new Runnable() {
			public void run() {
				startLoadMessages();
			}
		});
	}

	@Override
	public void onPendingLimitReached() {
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Negative request codes want no result, so they do not count as launching.
		if (requestCode >= 0) {
			launchingActivity = true;
		}
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * Mode 0 posts 257 (first load); any other mode posts 258 (reload).
	 */
	private class MessageLoader implements Runnable {
		private int loadMode = 0;

		public MessageLoader() {
			loadMode = 0;
		}

		public MessageLoader(int mode) {
			loadMode = mode;
		}

		/**
		 * This runs off the UI thread and reassigns the conversation field there. It hands the
		 * cursor to uiHandler, which applies it on the main thread. If the conversation or the
		 * cursor is null it posts nothing (closing a cursor it got), and the list keeps its
		 * previous contents.
		 */
		public void run() {
			conversation = messageStore.getConversation(threadId);
			Cursor cursor = messageStore.queryMessages(threadId, loadLimit);
			if ((conversation == null) || (cursor == null)) {
				if (cursor != null) {
					cursor.close();
				}
				return;
			}
			Message msg = new Message();
			if (loadMode == 0) {
				msg.what = 257;
				msg.obj = cursor;
			} else {
				msg.what = 258;
				msg.obj = cursor;
			}

			uiHandler.sendMessage(msg);
		}
	}

	/**
	 * Copies attachments into a per-thread folder on external storage behind a progress dialog
	 * with a Cancel button, then reports how many files were copied.
	 */
	private class MmsExportTask extends AsyncTask<Void, Integer, Integer> {

		List<MmsAttachment> messageItems = new ArrayList<MmsAttachment>();
		ArrayList<String> filePaths = new ArrayList<String>();
		private int exportedCount = 0;
		/**
		 * Replaced in the constructor by the same path plus the thread id, e.g.
		 * .../mymessage/mmsfile/42/.
		 */
		public String baseDir = Environment.getExternalStorageDirectory() + "/mymessage/mmsfile/";

		public MmsExportTask(long threadId, List<MmsAttachment> attachmentList) {
			this.messageItems = attachmentList;
			baseDir = Environment.getExternalStorageDirectory() + "/mymessage/mmsfile/" + threadId + "/";
		}

		/**
		 * Copies one file to baseDir + name + "." + extension, replacing an existing copy, and
		 * records the path; e.g. part7 with jpg becomes .../mmsfile/42/part7.jpg. Returns false
		 * when the source is missing or the copy fails.
		 */
		public boolean exportFile(String filePath, String extensionName) {
			boolean copied = true;
			File file = new File(filePath);

			FileHelper.ensurePathExists(baseDir);
			String fileName = file.getName();
			String copiedFileFullPath = baseDir + fileName + "." + extensionName;
			File fileMoveTo = new File(copiedFileFullPath);
			if (file.exists()) {
				if (fileMoveTo.exists()) {
					fileMoveTo.delete();
				}
				try {
					FileHelper.copyFile(file, fileMoveTo, true);
					filePaths.add(copiedFileFullPath);
				} catch (IOException e) {
					if (Logger.LOG_ENABLED) {
						Log.e("Private Mms/compose", e.getMessage(), e);
					}
					copied = false;
				}
			} else {
				copied = false;
			}
			return copied;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			for (MmsAttachment item : this.messageItems) {
				exportFile(item.getPath(), item.getExtension());
				// Counted even when a copy fails, so progress reaches the dialog's maximum.
				this.exportedCount += 1;
				publishProgress(new Integer[]{Integer.valueOf(this.exportedCount)});
			}
			return Integer.valueOf(this.exportedCount);
		}

		void showResult() {
			// The dialog counts the files actually copied.
			MsgComposeActivity.this.showMmsSavedDialog(filePaths.size(), baseDir);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (MsgComposeActivity.this.exportProgressDialog != null) {
				MsgComposeActivity.this.exportProgressDialog.dismiss();
			}
			// On cancel the dialog closes and, if any item was tried, the result shows the files
			// copied so far.
			if (this.exportedCount > 0) {
				showResult();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			MsgComposeActivity.this.exportProgressDialog.dismiss();
			if (this.exportedCount > 0) {
				showResult();
			}
		}

		@Override
		protected void onPreExecute() {
			// With items, a horizontal progress dialog of that many steps is shown; with none, the
			// no-file dialog.
			if ((this.messageItems != null) & (this.messageItems.size() > 0)) {
				MsgComposeActivity.this.exportProgressDialog = new ProgressDialog(MsgComposeActivity.this.context);
				MsgComposeActivity.this.exportProgressDialog.setIcon(0);
				MsgComposeActivity.this.exportProgressDialog.setTitle(R.string.dialog_title_save_mms_files);
				MsgComposeActivity.this.exportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// The dialog cannot be dismissed with Back, so the Cancel button (BUTTON_POSITIVE)
				// is the only way to stop the task.
				MsgComposeActivity.this.exportProgressDialog.setCancelable(false);
				MsgComposeActivity.this.exportProgressDialog.setMax(this.messageItems.size());
				MsgComposeActivity.this.exportProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, MsgComposeActivity.this.getText(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MmsExportTask.this.cancel(true);
							}
						});
				MsgComposeActivity.this.exportProgressDialog.setProgress(0);
				MsgComposeActivity.this.exportProgressDialog.show();
			} else {
				MsgComposeActivity.this.showNoMmsFileDialog();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
			if (MsgComposeActivity.this.exportProgressDialog != null) {
				// progresses[0] is the count of items handled so far.
				MsgComposeActivity.this.exportProgressDialog.setProgress(progresses[0]);
			}
		}
	}

	/**
	 * Copies attachments into a per-thread share folder, then sends the copies' file URIs to the
	 * vault app in one multiple-send intent; a cancel deletes what was copied.
	 */
	private class VaultShareTask extends AsyncTask<Void, Integer, Integer> {

		List<MmsAttachment> attachmentList = new ArrayList<MmsAttachment>();
		ArrayList<Uri> uris = new ArrayList<Uri>();
		private int copiedCount = 0;
		/**
		 * True selects the vault app's own send action instead of the standard SEND_MULTIPLE.
		 */
		private boolean useVaultAction = true;
		public String vaultDir = AppConstants.SHARE_TEMP_DIR + "/";

		public VaultShareTask(long threadId, List<MmsAttachment> attachmentList, boolean value) {
			this.attachmentList = attachmentList;
			vaultDir = AppConstants.SHARE_TEMP_DIR + "/" + threadId + "/";
			this.useVaultAction = value;
		}

		// The .nomedia file keeps the media scanner out of the folder
		private boolean prepareDir(String dirPath) {
			FileHelper.ensureDirExists(dirPath);

			File noMediaFile = new File(dirPath + "/.nomedia");
			boolean ok = true;
			if (!noMediaFile.exists()) {
				try {
					ok = noMediaFile.createNewFile();
				} catch (IOException ex) {
					ok = false;
				}
			}
			return ok;
		}

		/**
		 * Same naming and overwrite rules as MmsExportTask.exportFile, but the folder gets a
		 * .nomedia file and each copy's file URI is kept for sharing.
		 */
		public boolean copyForShare(String filePath, String extensionName) {
			boolean copied = true;
			File file = new File(filePath);

			prepareDir(vaultDir);
			String fileName = file.getName();
			String copiedFileFullPath = vaultDir + fileName + "." + extensionName;
			File copiedFile = new File(copiedFileFullPath);
			if (file.exists()) {
				if (copiedFile.exists()) {
					copiedFile.delete();
				}
				try {
					FileHelper.copyFile(file, copiedFile, true);
					uris.add(Uri.fromFile(copiedFile));
				} catch (IOException ioe) {
					if (Logger.LOG_ENABLED) {
						Log.e("Private Mms/compose", ioe.getMessage(), ioe);
					}
					copied = false;
				}
			} else {
				copied = false;
			}

			return copied;
		}

		/**
		 * Deletes each entry in the share folder except .nomedia.
		 */
		public void cleanUp() {
			File toDeleteDir = new File(vaultDir);
			if (toDeleteDir.exists()) {
				for (File toDeleteFile : toDeleteDir.listFiles()) {
					if (!toDeleteFile.getName().equals(".nomedia")) {
						toDeleteFile.delete();
					}
				}
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			for (MmsAttachment item : attachmentList) {
				copyForShare(item.getPath(), item.getExtension());
				// Counted per item whether or not the copy worked.
				copiedCount++;
				publishProgress(new Integer[]{Integer.valueOf(this.copiedCount)});
			}
			return Integer.valueOf(this.copiedCount);
		}

		void showNoFileToast() {
			String msg = MsgComposeActivity.this.getString(R.string.text_no_file_to_prepare);
			CommonUtils.showToast(MsgComposeActivity.this.context, msg);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (MsgComposeActivity.this.shareProgressDialog != null) {
				MsgComposeActivity.this.shareProgressDialog.dismiss();
			}
			// Copies made before the cancel are removed.
			if (this.copiedCount > 0) {
				cleanUp();
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			MsgComposeActivity.this.shareProgressDialog.dismiss();
			// Only copies that succeeded are shared; with none, a toast says there is nothing to
			// share.
			if ((this.uris != null) && (this.uris.size() > 0)) {
				try {
					Intent shareIntent = new Intent();
					if (this.useVaultAction) {
						shareIntent.setAction("com.welvelix.galleryvault.action.SEND_MULTIPLE");
					} else {
						shareIntent.setAction("android.intent.action.SEND_MULTIPLE");
					}
					shareIntent.setPackage("com.welvelix.galleryvault");
					shareIntent.setType("image/*");

					Bundle bundle = new Bundle();
					bundle.putParcelableArrayList("android.intent.extra.STREAM", this.uris);
					shareIntent.putExtras(bundle);
					startActivity(shareIntent);
				} catch (ActivityNotFoundException e) {
					log.warn("GalleryVault is not installed, the ACTION share can not be found");
				}
			} else {
				showNoFileToast();
			}
		}

		@Override
		protected void onPreExecute() {
			if ((this.attachmentList != null) & (this.attachmentList.size() > 0)) {
				MsgComposeActivity.this.shareProgressDialog = new ProgressDialog(MsgComposeActivity.this.context);
				MsgComposeActivity.this.shareProgressDialog.setIcon(0);
				MsgComposeActivity.this.shareProgressDialog.setTitle(R.string.dialog_title_prepare_mms_files);
				MsgComposeActivity.this.shareProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				MsgComposeActivity.this.shareProgressDialog.setCancelable(false);
				MsgComposeActivity.this.shareProgressDialog.setMax(this.attachmentList.size());
				MsgComposeActivity.this.shareProgressDialog
						.setButton(DialogInterface.BUTTON_POSITIVE, MsgComposeActivity.this.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								VaultShareTask.this.cancel(true);
							}
						});
				MsgComposeActivity.this.shareProgressDialog.setProgress(0);
				MsgComposeActivity.this.shareProgressDialog.show();
			} else {
				MsgComposeActivity.this.showNoMmsFileDialog();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
			if (MsgComposeActivity.this.shareProgressDialog != null) {
				MsgComposeActivity.this.shareProgressDialog.setProgress(progresses[0]);
			}
		}
	}

	/**
	 * Each edit of the body copies the text into the working message, re-checks the send button
	 * and shows the SMS count on the button.
	 */
	public class BodyCounterWatcher implements TextWatcher {
		public BodyCounterWatcher() {
		}

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			log.info("new smsBody: " + s);
			workingMessage.setText(s);
			updateSendButtonState();

			// calculateLength returns messages needed, code units used, code units left in the
			// current message, and the encoding. E.g. 10 plain GSM characters give (150/1): 150
			// left, 1 message.
			int[] result = SmsMessage.calculateLength(s, false);
			log.info("num: " + result[0]);
			log.info("used: " + result[1]);
			log.info("remained: " + result[2]);
			log.info("encode: " + result[3]);

			int num = result[0];
			int used = result[1];

			String messageSizeString = "(" + result[2] + "/" + num + ")";
			// Empty text shows the bare label when the message stays SMS, or the label from
			// updateSendButtonText when it requires MMS.
			if (used != 0) {
				sendButton.setText(getString(R.string.writesms_send_button) + "\n" + messageSizeString);
			} else if (!workingMessage.requiresMms()) {
				sendButton.setText(getString(R.string.writesms_send_button));
			} else {
				updateSendButtonText(workingMessage.requiresMms());
			}
		}
	}

	/**
	 * Send-status and transaction-completed broadcasts reload the list pinned to the bottom, the
	 * latter also cancelling the notification; a receive-status broadcast does the same only when
	 * its thread id matches this screen's.
	 */
	public class SendStatusReceiver extends BroadcastReceiver {
		public SendStatusReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("welvelix.sms.sendstatus")) {
				messageListView.setStackFromBottom(true);
				reloadMessages();
			}
			if (action.equals("welvelix.intent.action.TRANSACTION_COMPLETED_ACTION")) {
				cancelNotification();

				messageListView.setStackFromBottom(true);
				reloadMessages();
			}
			if (action.equals("welvelix.sms.receivestatus")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					long thread_id = intent.getLongExtra("bundle_sms_thread_id", 0L);
					if (thread_id == threadId) {
						cancelNotification();

						messageListView.setStackFromBottom(true);
						reloadMessages();
					}
				}
			}
		}
	}
}
