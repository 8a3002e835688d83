/*
 * Shows the private contact list, loads it off the UI thread and carries out each action offered
 * on a contact. reloadContacts is the only place that starts a ContactsLoadTask. That task stores
 * its result in loadedContacts and in the adapter. Reloads come from the first onResume, the
 * contacts-changed broadcast, block-mode changes and deletion. The adapter's row listener, a long
 * press and the platform context menu all first store the row's id in selectedContactId, and the
 * dialog callbacks read that shared field when a button is pressed. SMS import and restore run as
 * tasks whose callback classes drive progress dialogs, and showDialog records each dialog it shows
 * so onDestroy can dismiss it.
 */
package com.welvelix.privatespace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.TitleBarActivity;
import com.welvelix.common.activity.tab.TabHostActivity;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListClickable;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkTextItem;
import com.welvelix.privatespace.contact.CalllogImportActivity;
import com.welvelix.privatespace.contact.ContactAdapter;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.ContactDetailActivity;
import com.welvelix.privatespace.contact.ContactEditActivity;
import com.welvelix.privatespace.contact.ContactHeadLoader;
import com.welvelix.privatespace.contact.ContactImportActivity;
import com.welvelix.privatespace.contact.ConvImportActivity;
import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.contact.model.ContactFormats;
import com.welvelix.privatespace.contact.view.CallBlockMenu;
import com.welvelix.privatespace.contact.view.PinnedHeaderListView;
import com.welvelix.privatespace.contact.view.RulerView;
import com.welvelix.privatespace.message.DefaultSmsHelper;
import com.welvelix.privatespace.message.ImportSmsTask;
import com.welvelix.privatespace.message.MsgComposeActivity;
import com.welvelix.privatespace.message.RestoreSmsTask;
import com.welvelix.privatespacefree.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 联系人列表
 */
public class ContactsListActivity extends TitleBarActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	private static final Logger logger = new Logger(ContactsListActivity.class.getSimpleName());
	/**
	 * Application context, set in onCreate. It is used for call-block preference reads and the
	 * default-SMS check.
	 */
	private Context appContext;
	private ContactDataManager contactManager;
	
	private ListView contactListView;
	private RulerView rulerView;
	private ContactAdapter contactAdapter;
	private AppSettings appSettings;
	/**
	 * Set to true in onCreate and cleared at the end of onResume, so only the first resume starts
	 * a load. Later refreshes come from direct reloadContacts calls.
	 */
	private boolean needReload;
	/**
	 * Id of the contact the open menu or dialog acts on. The row listeners and the context menu
	 * write it, and each per-contact action reads it at click time, so whatever was selected last
	 * when a button is pressed is what gets acted on.
	 */
	private long selectedContactId;
	
	/**
	 * Overlay added straight to the window manager rather than to the layout. It is handed to
	 * rulerView in initContactList and must be removed from the window manager in onDestroy.
	 */
	private TextView hintView;
	
	private ContactHeadLoader headLoader;
	/**
	 * Result of the most recent load, null until the first ContactsLoadTask finishes. Both click
	 * handlers throw if a position is not below its count.
	 */
	private ContactDataManager.ContactListData loadedContacts;
	
	/**
	 * Set by ImportSmsCallback.onImportStarted and null until the first import starts.
	 */
	private ProgressDialog importProgressDialog;
	/**
	 * Set by RestoreSmsCallback.onRestoreStarted only when there are messages to restore. It keeps
	 * its previous value otherwise.
	 */
	private ProgressDialog restoreProgressDialog;
	
	/**
	 * Holds every dialog passed to showDialog so onDestroy can dismiss them. Entries are not
	 * removed when a dialog closes.
	 */
	private ArrayList<Dialog> shownDialogs = new ArrayList<Dialog>();

    private Tracker tracker = null;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private ContactsChangedReceiver contactsChangedReceiver;

	
	/**
	 * A contact with exactly one number is dialed at once. With several numbers, or none, the
	 * chooser opens with action 0, and with no entries that list is empty.
	 */
	private void callContact() {
		List<Contact.ContactEntry> entries = contactManager.getContact(selectedContactId)
				.getContactEntries();
		if(entries.size() == 1) {
			callNumber(entries.get(0).number);
		} else {
			showPhoneNumberChooser(entries, 0);
		}
	}
	
	/**
	 * Same one-or-choose rule as callContact, but it opens the compose screen, using action 1 in
	 * the chooser.
	 */
	private void sendMessageToContact() {
		List<Contact.ContactEntry> entries = contactManager.getContact(selectedContactId)
				.getContactEntries();
		if(entries.size() == 1) {
			openMessageCompose(entries.get(0).number);
		} else {
			showPhoneNumberChooser(entries, 1);
		}
	}
	
	/**
	 * Same one-or-choose rule, but the compose screen is prefilled with the recommendation text
	 * (action 2).
	 */
	private void recommendContact() {
		List<Contact.ContactEntry> entries = contactManager.getContact(selectedContactId)
				.getContactEntries();
		if (entries.size() == 1) {
			openMessageComposeWithRecommend(entries.get(0).number);
		} else {
			showPhoneNumberChooser(entries, 2);
		}
	}
	
	private void editContact() {
		openEditContact(selectedContactId);
	}
	
	/**
	 * Gathers every number of the selected contact into a new list for importSysMessages. Nothing
	 * happens if the contact lookup returns null or the contact has no entries.
	 */
	private void importSysSmsForContact() {
		Contact contact = contactManager.getContact(selectedContactId);
		if(contact != null) {
			List<Contact.ContactEntry> entryList = contact.getContactEntries();
			List<String> numbers = new ArrayList<String>();
			if(entryList != null && entryList.size() > 0) {
				for (Contact.ContactEntry entry : entryList) {
					numbers.add(entry.number);
				}
				importSysMessages(numbers);
			}
		}
	}
	
	/**
	 * Deletion takes two steps. OK here does not delete anything itself; it opens the restore
	 * dialog, and each exit from that dialog (yes, no or cancel) calls resetContactAndRefresh,
	 * which deletes the contact and reloads the list.
	 */
	private void confirmDeleteContact() {
		DialogBuilder builder = new DialogBuilder(this);
		DialogBuilder dialogBuilder = builder.setMessage(R.string.dialog_content_delete_contact).setPositiveButton(
				R.string.btn_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						showRestoreContactDialog();
					}
				});
		showDialog(dialogBuilder.setNegativeButton(R.string.btn_cancel, null).create());
	}
	
	/**
	 * 显示恢复联系人对话框，可选择同时恢复系统短信
	 */
	private void showRestoreContactDialog() {
		// Builds a custom view with the prompt, a restore-SMS checkbox and a list of the contact's
		// numbers. The same numbers are also copied into a final list that the Yes handler passes
		// to RestoreSmsTask.
		LayoutInflater inflater = LayoutInflater.from(this);
		final View messageView = inflater.inflate(R.layout.dialog_content_restore_contact, null, false);
		TextView textView = (TextView) messageView.findViewById(R.id.tv_dialog_content);
		textView.setText(R.string.dialog_content_restore_contact);
		final CheckBox restoreSmsCheckBox = (CheckBox) messageView.findViewById(R.id.restore_sys_sms_checkBox);
		// Unchecks the box when DefaultSmsHelper.checkMyMessage returns false. Otherwise the box
		// keeps the state set in the layout.
		if(!DefaultSmsHelper.checkMyMessage(appContext)) {
			restoreSmsCheckBox.setChecked(false);
		}
		// When the box is checked, DefaultSmsHelper may show its default-SMS tip under this
		// feature's key. If it answers false, the box is unchecked again. Unchecking is never
		// intercepted.
		restoreSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String defaultSetKey = getString(R.string.dialog_Key_default_sms_featue_restore);
				if(isChecked) {
					boolean needContinue = DefaultSmsHelper.showDefaultSmsTipIfNeeded(ContactsListActivity.this, defaultSetKey);
					if(!needContinue) {
						restoreSmsCheckBox.setChecked(false);
					}
				}
			}
		});
		Contact contact = contactManager.getContact(selectedContactId);
		ListView numberListView = (ListView) messageView.findViewById(R.id.lv_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_existed_phone);
		
		// Assumes the contact lookup succeeded. The entry list itself may be null or empty, which
		// leaves both the adapter and the numbers list empty.
		List<Contact.ContactEntry> entryList = contact.getContactEntries();
		final ArrayList<String> numbers = new ArrayList<String>();
		if(entryList != null && entryList.size() > 0) {
			for (Contact.ContactEntry entry : entryList) {
				adapter.add(entry.number);
				numbers.add(entry.number);
			}
		}
		
		numberListView.setAdapter(adapter);
		AlertDialog alertDialog = new DialogBuilder(this).setTitle(R.string.dialog_title_restore_sys_contact)
				.setView(messageView).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

			// Yes copies the contact back to the system contacts, with a toast only when that
			// returns true. It then starts the SMS restore if the box is checked. Finally it
			// deletes the private copy and reloads, whether or not the copy succeeded.
			public void onClick(DialogInterface dialog, int which) {
				if (contactManager
						.restoreToSystemContacts(selectedContactId)) {
					CommonUtils
							.showToast(
									ContactsListActivity.this,
									getString(R.string.toast_restore_contact));
				}

				// Reads the checkbox when the button is pressed, so any revert done by the
				// default-SMS tip is taken into account.
				CheckBox checkBox = (CheckBox) messageView
						.findViewById(R.id.restore_sys_sms_checkBox);
				if (checkBox.isChecked()) {
					RestoreSmsTask restoreSmsTask = new RestoreSmsTask(
							ContactsListActivity.this, numbers);
					// The callback keeps the task so its progress dialog's Cancel button can stop
					// it. The callback is attached before execute so the task has it from the
					// start.
					RestoreSmsCallback restoreCallback = new RestoreSmsCallback(restoreSmsTask);
					restoreSmsTask.setCallback(restoreCallback);
					restoreSmsTask.execute();
				}
				resetContactAndRefresh();
			}
		}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				resetContactAndRefresh();
			}
		}).create();
		// Cancelling with the back key is treated like No: the private contact is still deleted
		// and the list reloaded.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				resetContactAndRefresh();
			}
		});
		showDialog(alertDialog);
	}

	/**
	 * Used by the restore-only menu action. It builds the same dialog as showRestoreContactDialog,
	 * but the SMS box always starts unchecked, and no button or cancel deletes the private contact
	 * or reloads the list.
	 */
	private void showRestoreContactDialogSilent() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View messageView = inflater.inflate(R.layout.dialog_content_restore_contact, null, false);
		TextView textView = (TextView) messageView.findViewById(R.id.tv_dialog_content);
		textView.setText(R.string.dialog_content_restore_contact);
		final CheckBox restoreSmsCheckBox = (CheckBox) messageView.findViewById(R.id.restore_sys_sms_checkBox);
		restoreSmsCheckBox.setChecked(false);
		restoreSmsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String defaultSetKey = getString(R.string.dialog_Key_default_sms_featue_restore);
				if(isChecked) {
					boolean needContinue = DefaultSmsHelper.showDefaultSmsTipIfNeeded(ContactsListActivity.this, defaultSetKey);
					if(!needContinue) {
						restoreSmsCheckBox.setChecked(false);
					}
				}
			}
		});
		Contact contact = contactManager.getContact(selectedContactId);
		ListView numberListView = (ListView) messageView.findViewById(R.id.lv_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_existed_phone);
		
		List<Contact.ContactEntry> entryList = contact.getContactEntries();
		final ArrayList<String> numbers = new ArrayList<String>();
		if(entryList != null && entryList.size() > 0) {
			for (Contact.ContactEntry entry : entryList) {
				adapter.add(entry.number);
				numbers.add(entry.number);
			}
		}
		
		numberListView.setAdapter(adapter);
		AlertDialog alertDialog = new DialogBuilder(this).setTitle(R.string.dialog_title_restore_sys_contact)
				.setView(messageView).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if (contactManager
						.restoreToSystemContacts(selectedContactId)) {
					CommonUtils
							.showToast(
									ContactsListActivity.this,
									getString(R.string.toast_restore_contact));
				}

				CheckBox checkBox = (CheckBox) messageView
						.findViewById(R.id.restore_sys_sms_checkBox);
				if (checkBox.isChecked()) {
					RestoreSmsTask restoreSmsTask = new RestoreSmsTask(
							ContactsListActivity.this, numbers);
					RestoreSmsCallback restoreCallback = new RestoreSmsCallback(restoreSmsTask);
					restoreSmsTask.setCallback(restoreCallback);
					restoreSmsTask.execute();
				}
			}
		}).setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
			
			// No and cancel only close the dialog and leave the private contact in place, unlike
			// the deleting variant above.
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create();
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
			}
		});
		showDialog(alertDialog);
	}
	
	private void showCallBlockMenu() {
		showDialog(createCallBlockMenu());
	}
	
	/**
	 * Shown in place of the per-contact block menu while the stored global call-block mode is
	 * anything other than 0.
	 */
	private void showCallBlockDisabledDialog() {
		AlertDialog dialog = new DialogBuilder(this).setMessage(R.string.dialog_msg_pop_change_callblock_disable)
				.setPositiveButton(R.string.btn_ok, null).create();
		dialog.setOwnerActivity(this);
		showDialog(dialog);
	}
	
	/**
	 * Removes the selected contact from private storage and starts an asynchronous reload. The
	 * visible list changes only when ContactsLoadTask finishes.
	 */
	private void resetContactAndRefresh() {
		contactManager.deleteContact(selectedContactId);
		reloadContacts();
	}
	
	/**
	 * Opens ContactEditActivity with ACTION_EDIT and the id under the ContactId extra.
	 * openAddContact opens the same activity with ACTION_INSERT and no id.
	 */
	private void openEditContact(long contactId) {
		Intent intent = new Intent(this, ContactEditActivity.class);
		intent.setAction(Intent.ACTION_EDIT);
		intent.putExtra("ContactId", contactId);
		startActivity(intent);
	}
	
	/**
	 * Calls directly through ACTION_CALL with a tel: URI built from the number as stored. If no
	 * activity can handle the intent, the error is only logged and the user sees nothing.
	 */
	private void callNumber(String number) {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + number));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Passes the number to the compose screen under the bundle_contact_phone_number extra.
	 */
	private void openMessageCompose(String number) {
		Intent intent = new Intent(this, MsgComposeActivity.class);
		intent.putExtra("bundle_contact_phone_number", number);
		startActivity(intent);
	}

	/**
	 * Like openMessageCompose, and also prefills bundle_sms_body with the recommendation string
	 * resource.
	 */
	private void openMessageComposeWithRecommend(String number) {
		Intent intent = new Intent(this, MsgComposeActivity.class);
		intent.putExtra("bundle_contact_phone_number", number);
		intent.putExtra("bundle_sms_body", getString(R.string.sms_content_recommend));
		startActivity(intent);
	}
	
	/**
	 * A null or empty list returns before any task is built. Otherwise the task counts the
	 * matching system messages first. A positive count passes this same task instance to the
	 * confirmation dialog without running it. Zero shows a nothing-to-import notice.
	 */
	private void importSysMessages(List<String> numbers) {
		if(numbers == null || numbers.size() <= 0) {
			return;
		}
		final ImportSmsTask importSysSmsTask = new ImportSmsTask(this, numbers);
		int count = importSysSmsTask.countSms();
		if(count > 0) {
			showImportSmsConfirm(numbers, importSysSmsTask);
		} else {
			DialogBuilder builder = new DialogBuilder(this);
			AlertDialog alertDialog = builder.setMessage(R.string.dialog_text_no_msg_to_import)
					.setPositiveButton(R.string.btn_ok, null).create();
			showDialog(alertDialog);
		}
	}
	
	// action: 0 拨打电话, 1 发送短信, 2 推荐联系人
	private void showPhoneNumberChooser(final List<Contact.ContactEntry> entries, final int action) {
		// Each label is the formatted type label, a space, then the number, so label L with number
		// N becomes "L N". The index the dialog reports maps straight back into entries.
		int entryCount = entries.size();
		final CharSequence[] numberLabels = new CharSequence[entryCount];

		for (int i = 0; i < entryCount; ++i) {
			numberLabels[i] = (ContactFormats.PhoneFormatter.formatTypeLabel(getResources(), entries.get(i).type,
							entries.get(i).label)
							+ " " + entries.get(i).number);
		}

		AlertDialog dialog = new DialogBuilder(this).setTitle(R.string.dialog_title_select_phone_number)
				.setItems(numberLabels, new DialogInterface.OnClickListener() {

					// Any action value other than 0, 1 or 2 makes a pick do nothing.
					public void onClick(DialogInterface dialog, int which) {
						if (action == 0) {
							callNumber(entries.get(which).number);
						} else if (action == 1) {
							openMessageCompose(entries.get(which).number);
						} else if (action == 2) {
							openMessageComposeWithRecommend(entries.get(which).number);
						}
					}
				}).create();

		showDialog(dialog);
	}
	
	private void showImportSmsConfirm(List<String> numbers, final ImportSmsTask importSmsTask) {
		// Builds a confirmation view that lists the numbers to import and holds a delete-originals
		// checkbox. The task prepared by importSysMessages runs only from the Yes button.
		LayoutInflater inflater = LayoutInflater.from(this);
		final View messageView = inflater.inflate(R.layout.dialog_content_import_sms, null, false);
		TextView textView = (TextView) messageView.findViewById(R.id.tv_dialog_content);
		textView.setText(R.string.text_import_sys_msg);
		final CheckBox delCheckBox = (CheckBox) messageView.findViewById(R.id.delete_sys_sms_checkBox);
		// Checking delete-originals goes through the default-SMS tip under the delete-sms key. The
		// box is unchecked again if the helper answers false.
		delCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						String defaultSetKey = getString(R.string.dialog_Key_default_sms_featue_delete_sms);
						if(isChecked) {
							boolean needContinue = DefaultSmsHelper.showDefaultSmsTipIfNeeded(ContactsListActivity.this, defaultSetKey);
							if(!needContinue) {
								delCheckBox.setChecked(false);
							}
						}
					}
				});

		ListView numberListView = (ListView) messageView.findViewById(R.id.lv_list);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_item_existed_phone);
		for (String number : numbers) {
			adapter.add(number);
		}
		numberListView.setAdapter(adapter);

		AlertDialog alertDialog = new DialogBuilder(this).setTitle(R.string.dialog_title_import_sys_msg)
				.setView(messageView).setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {

					// The delete flag and the listener are applied just before execute, so they
					// match the checkbox at the moment Yes is pressed. An AsyncTask can execute
					// only once, and importSysMessages builds a new task for each confirmation.
					public void onClick(DialogInterface dialog, int which) {
						ImportSmsCallback importCallback = new ImportSmsCallback(importSmsTask);
						CheckBox delCheckBox = (CheckBox) messageView
								.findViewById(R.id.delete_sys_sms_checkBox);
						boolean deleteOriginal = delCheckBox.isChecked();
						importSmsTask.setDeleteOriginal(deleteOriginal);
						importSmsTask.setListener(importCallback);
						importSmsTask.execute();
					}
				}).setNegativeButton(R.string.btn_no, null).create();
		showDialog(alertDialog);
	}
	
	/**
	 * Receives RestoreSmsTask events and drives the restore progress dialog through the outer
	 * restoreProgressDialog field. restoredCount keeps the last progress value so a cancelled
	 * restore can still report how many messages it restored.
	 */
	class RestoreSmsCallback implements RestoreSmsTask.RestoreCallback {

		private RestoreSmsTask smsTask;
		private int restoredCount = 0;
		
		public RestoreSmsCallback(RestoreSmsTask task) {
			this.smsTask = task;
		}
		
		@Override
		public void onRestoreCancelled() {
			// Closes the bar and shows a toast only when at least one message was restored before
			// the cancel.
			if (restoreProgressDialog != null) {
				restoreProgressDialog.dismiss();
			}
			if (restoredCount > 0) {
				String text = getString(
						R.string.toast_restore_sys_msg_done, restoredCount);
				CommonUtils.showToast(ContactsListActivity.this, text);
			}			
		}

		@Override
		public void onRestoreProgress(int count) {
			// Treats each count as a running total: it overwrites restoredCount and sets the bar
			// directly rather than adding.
			restoredCount = count;
			if (restoreProgressDialog != null) {
				restoreProgressDialog.setProgress(count);
			}
		}

		@Override
		public void onRestoreFinished(int restoredCount) {
			// The restoredCount used in this method is the parameter, which shadows the field, so
			// the toast shows the task's final total rather than the last progress report.
			if (restoreProgressDialog != null) {
				restoreProgressDialog.dismiss();
			}
			
			if (restoredCount > 0) {
				String text = getString(
						R.string.toast_restore_sys_msg_done, restoredCount);
				CommonUtils.showToast(ContactsListActivity.this, text);
			}
		}

		@Override
		public void onRestoreStarted(int smsCount) {
			ProgressDialog progressDialog = null;
			// With zero messages no progress dialog is built, so restoreProgressDialog keeps its
			// earlier value and a nothing-to-restore notice is shown instead.
			if(smsCount > 0) {
				progressDialog = new ProgressDialog(ContactsListActivity.this);
				restoreProgressDialog = progressDialog;
				progressDialog.setIcon(0);
				progressDialog.setTitle(R.string.dialog_title_restore_sys_sms);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				// Back and outside touches do not close the bar. The only early exit is the Cancel
				// button, placed in the positive slot, which calls cancel(true) on the task and so
				// allows interrupting it.
				progressDialog.setCancelable(false);
				// The bar's range is the message count, so a restore of 40 messages runs from 0 to
				// 40 as onRestoreProgress reports totals.
				progressDialog.setMax(smsCount);
				progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(smsTask != null) {
									smsTask.cancel(true);
								}
							}
						});
				progressDialog.setProgress(0);
				showDialog(progressDialog);
			} else {
				DialogBuilder builder = new DialogBuilder(ContactsListActivity.this);
				AlertDialog alertDialog = builder.setMessage(R.string.text_no_msg_to_restore)
						.setPositiveButton(R.string.btn_ok, null).create();
				showDialog(alertDialog);
			}
		}
		
	}
	
	/**
	 * Counterpart of RestoreSmsCallback for ImportSmsTask. onImportStarted builds the progress
	 * dialog unconditionally, even when smsCount is 0, and importedCount keeps the last progress
	 * total for the cancel toast.
	 */
	class ImportSmsCallback implements ImportSmsTask.ImportSmsListener {
		private ImportSmsTask smsTask;
		private int importedCount = 0;
		
		public ImportSmsCallback(ImportSmsTask task) {
			smsTask = task;
		}
		
		@Override
		public void onImportCancelled() {
			if (importProgressDialog != null) {
				importProgressDialog.dismiss();
			}
			if (importedCount > 0) {
				String text = getString(
						R.string.toast_text_import_sys_msg_done, importedCount);
				CommonUtils.showToast(ContactsListActivity.this, text);
			}
		}
		
		@Override
		public void onImportStarted(int smsCount) {
			ProgressDialog progressDialog = new ProgressDialog(ContactsListActivity.this);
			importProgressDialog = progressDialog;
			progressDialog.setTitle(R.string.dialog_title_import_sys_msg);
			progressDialog.setIcon(0);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setMax(smsCount);
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if(smsTask != null) {
								smsTask.cancel(true);
							}
						}
					});
			progressDialog.setProgress(0);
			showDialog(progressDialog);
		}
		
		@Override
		public void onImportProgress(int count) {
			importedCount = count;
			if (importProgressDialog != null) {
				importProgressDialog.setProgress(count);
			}
		}
		
		@Override
		public void onImportFinished(int importedCount) {
			if (importProgressDialog != null) {
				importProgressDialog.dismiss();
			}
			
			if (importedCount > 0) {
				String text = getString(
						R.string.toast_text_import_sys_msg_done, importedCount);
				CommonUtils.showToast(ContactsListActivity.this, text);
			}
		}
		
	}
	
	/**
	 * Saves the mode only when it differs from the stored one, so picking the current mode changes
	 * nothing. The adapter filter and the reload are applied only once the adapter exists, and the
	 * title icon is updated on every real change. Synchronizing on the activity serialises the
	 * read-compare-write of the preference.
	 */
	private synchronized void setGlobalCallBlock(int callblockType) {
		int oldCallblockType = AppPrefs.getGlobalCallBlock(appContext);
		if (oldCallblockType != callblockType) {
			AppPrefs.saveGlobalCallBlock(appContext, callblockType);
			if (contactAdapter != null) {
				contactAdapter.setCallBlockFilter(callblockType);
				reloadContacts();
			}
			
			updateCallBlockIcon();
		}
	}
	
	/**
	 * Dismisses only dialogs that are still showing, and logs any exception instead of rethrowing
	 * it. onDestroy calls it for each tracked dialog whatever state that dialog is in.
	 */
	static void dismissSafely(Dialog dialog) {
		try {
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			logger.error("Ignoring exception while dismissing dialog: " + e.getMessage());
		}
	}
	
	/*-------------Call Back----------------*/
	
	private ThinkListClickable.ItemClickListener addMenuClickListener = new ThinkListClickable.ItemClickListener() {
		@Override
		public void onItemClick(View view, int position, int linkIndex) {
			// The four cases open the contacts import, the conversation import, the call-log
			// import and manual add. Without a pro license nothing opens; the attempt is logged
			// and sent to the tracker instead.
			if (LicenseChecker.isProLicense(ContactsListActivity.this)) {
				switch (linkIndex) {
					case 0:
						openContactImport();
						break;
					case 1:
						openConvImport();
						break;
					case 2:
						openCalllogImport();
						break;
					case 3:
						openAddContact();
						break;
					default:
						break;
				}
			}else {
				logger.warn("License limit,  not able to add Contact");
				tracker.trackEvent("/ContactsListActivity", "LeftButtonAddContact", "Licenselimit", 0);
			}
		}
	};

    /**
     * Adapter-level row click, separate from the ListView onItemClick that opens details. It
     * records the contact id, then shows either the per-contact block menu or a notice that a
     * global mode is active. It throws if no load result exists yet or the position is not below
     * its count.
     */
    private ContactAdapter.ContactItemClickListener itemClickListener = new ContactAdapter.ContactItemClickListener() {
        
        @Override
        public void onItemClick(View view, int position) {
            if(loadedContacts == null || loadedContacts.getCount() <= position) {
                throw new IllegalStateException("contacts list is not initialized or its size is not bigger than position " + position);
            }
            ConciseContact contact = contactAdapter.getContactAt(position);
            selectedContactId = contact.getId();
            if(AppPrefs.getGlobalCallBlock(appContext) != 0) {
                showCallBlockDisabledDialog();
            } else {
                showCallBlockMenu();
            }
        }
    };
    
    /**
     * A broadcast with the contacts-changed action triggers a full reload.
     */
    private class ContactsChangedReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("welvelix.intent.action.CONTACTS_CHANGED")) {
                reloadContacts();
            }
        }
    }

    /**
     * Loads all contacts on a background thread and applies them on the UI thread. Each
     * reloadContacts call starts a new task, and whichever task finishes last sets the data that
     * is shown.
     */
    private class ContactsLoadTask extends AsyncTask<Void, Void, ContactDataManager.ContactListData> {

        @Override
        protected ContactDataManager.ContactListData doInBackground(Void... params) {
            return contactManager.loadAllContacts();
        }
        
        @Override
        protected void onPostExecute(ContactDataManager.ContactListData result) {
            // The click handlers read loadedContacts; it changes together with the adapter's data.
            loadedContacts = result;
            showContacts(result);
        }
        
        /**
         * Re-attaches the ruler after every data change. The ruler and fast scroll are enabled
         * only above 10 items: 11 contacts show them, while exactly 10 hides them.
         */
        private void showContacts(ContactDataManager.ContactListData data) {
            contactAdapter.setData(data);
            rulerView.attachTo(contactListView, contactAdapter);

            if(contactAdapter.getCount() > 10) {
                rulerView.setVisibility(View.VISIBLE);
                contactAdapter.setFastScrollEnabled(true);
            } else {
                rulerView.setVisibility(View.INVISIBLE);
                contactAdapter.setFastScrollEnabled(false);
            }
        }
    }
	
	/*-------------View Operation-----------*/
    void showDialog(Dialog dialog) {
        // Records the dialog before showing it so onDestroy can dismiss it.
        trackDialog(dialog);
        dialog.show();
    }
    
    private void trackDialog(Dialog dialog) {
        // Additions are made while holding the list's own lock.
        synchronized(shownDialogs) {
            shownDialogs.add(dialog);
        }
    }
    
    @Override
    protected void setupTitleBar(ImageButton leftButton, TextView titleView,
            ImageButton rightButton) {
        titleView.setText(R.string.title_message_contacts);
        rightButton.setImageResource(R.drawable.title_button_add_select);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_contact_list;
    }

    @Override
    protected void onLeftButtonClick() {
        // The left title button opens the global call-block menu, and updateCallBlockIcon keeps
        // its icon in step with the stored mode.
        showGlobalCallBlockMenu();
    }

    @Override
    protected void onRightButtonClick() {
        // Adding a contact requires a pro license. Without one, the click is only logged and
        // tracked.
        if(LicenseChecker.isProLicense(this)) {
            showAddContactDialog();
        } else {
            logger.warn("License limit,  not able to add Contact");
            tracker.trackEvent("/ContactsListActivity", "AddContactButton", "Licenselimit", 0);
        }
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// The ids match those added in onCreateContextMenu: 0 call, 1 message, 2 recommend, 3
		// edit, 4 delete, 5 import system SMS, 6 restore without deleting. Every selection is
		// reported as handled.
		switch (item.getItemId()) {
		case 0:
			callContact();
			break;
		case 1:
			sendMessageToContact();
			break;
		case 2:
			recommendContact();
			break;
		case 3:
			editContact();
			break;
		case 4:
			confirmDeleteContact();
			break;
		case 5:
			importSysSmsForContact();
			break;
		case 6:
			showRestoreContactDialogSilent();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
	    // The order here matters. showHintOverlay must set hintView before initContactList gives
	    // it to the ruler, and headLoader must exist before initContactList hands it to the
	    // adapter.
	    super.onCreate(savedInstanceState);
	    appContext = getApplicationContext();
	    appSettings = AppSettings.getInstance(getApplicationContext());
	    
	    headLoader = new ContactHeadLoader(this, R.drawable.default_head);
	    contactManager = new ContactDataManager(ContactsListActivity.this);
        tracker = Tracker.getInstance();
	    showHintOverlay();
	    initContactList();

	    // No load starts here; the first onResume performs it.
	    needReload = true;
	    
        // titleLeftButton is an inherited field, and updateCallBlockIcon does nothing while it is
        // null.
        updateCallBlockIcon();
        
        // Registered here and unregistered only in onDestroy, so broadcasts trigger reloads even
        // while the activity is stopped.
        contactsChangedReceiver = new ContactsChangedReceiver();
        IntentFilter intentFilter = new IntentFilter("welvelix.intent.action.CONTACTS_CHANGED");
        registerReceiver(contactsChangedReceiver, intentFilter);
    }
	
	/**
	 * The icon comes from the stored preference rather than a parameter, so this must run after
	 * any new mode has been saved.
	 */
	private void updateCallBlockIcon() {
		Context context = getApplicationContext();
		Drawable icon = ContactDataManager.getGlobalRuleIcon(context, AppPrefs.getGlobalCallBlock(context));
		ImageButton button = titleLeftButton;
		if (button != null) {
			button.setImageDrawable(icon);
		}
	}
	
	private void showGlobalCallBlockMenu() {
		showDialog(createGlobalCallBlockMenu());
	}
	
	/**
	 * Maps each pick to a mode by its label resource, not by its position: allow-all gives 2,
	 * block-all gives 1, and any other item (the normal rule) gives 0.
	 */
	public CallBlockMenu createGlobalCallBlockMenu() {
		final CallBlockMenu menu = new CallBlockMenu(this);
		menu.setTitle(R.string.dialog_global_callblock_pop_menu_title);
		menu.setBlockTypeItems(new CallBlockMenu.BlockTypeItem[] {
				new CallBlockMenu.BlockTypeItem(R.drawable.ic_global_callblock_normal_rule, R.string.menu_item_global_call_normal),
				new CallBlockMenu.BlockTypeItem(R.drawable.ic_global_callblock_block_all, R.string.menu_item_global_call_block_all),
				new CallBlockMenu.BlockTypeItem(R.drawable.ic_global_callblock_allow_all, R.string.menu_item_global_call_allow_all),
		});
		menu.setTipText(getText(R.string.dialog_comment_global_callblock_tip));
		
		menu.setBlockTypeListener(new CallBlockMenu.BlockTypeListener() {
			
			@Override
			public void onItemSelected(CallBlockMenu.BlockTypeItem item, int position) {
				// 0 普通规则, 1 全部拦截, 2 全部允许
				int callBlockType = 0;
				switch(item.labelResId) {
					case R.string.menu_item_global_call_allow_all:
						callBlockType = 2;
						break;
					case R.string.menu_item_global_call_block_all:
						callBlockType = 1;
						break;
				}
				// A pick equal to the stored mode is ignored by setGlobalCallBlock, but the menu
				// still closes.
				setGlobalCallBlock(callBlockType);
				menu.dismiss();
			}
		});
		menu.setCanceledOnTouchOutside(true);
		return menu;
	}
	
	/**
	 * Lists the four add sources. At click time the handler checks the license again, then finds
	 * the chosen action by comparing the label text with each resource string rather than by
	 * index.
	 */
	private void showAddContactDialog() {
	    final Context context = getApplicationContext();
        final Resources resources = context.getResources();
        List<String> items = new ArrayList<String>();
        items.add(resources.getString(
                R.string.contact_menu_insert_contact_from_contacts));
        items.add(resources.getString(
                R.string.contact_menu_insert_contact_from_convs));
        items.add(resources.getString(
                R.string.contact_menu_insert_contact_from_callogs));
        items.add(resources.getString(
                R.string.contact_menu_insert_contact_from_edit));
        final String[] itemArray = items.toArray(new String[0]);
        
        AlertDialog dialog = new DialogBuilder(this).setTitle(R.string.dialog_title_add_contact).setItems(
                itemArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (LicenseChecker.isProLicense(ContactsListActivity.this)) {
                            Resources res = context.getResources();
                            // Bounds check before itemArray is indexed.
                            if (item < itemArray.length) {
                                if (itemArray[item].equals(res
                                        .getString(R.string.contact_menu_insert_contact_from_contacts))) {
                                    openContactImport();
                                }
                                
                                if (itemArray[item].equals(res
                                        .getString(R.string.contact_menu_insert_contact_from_convs))) {
                                    openConvImport();
                                }

                                if (itemArray[item].equals(res
                                        .getString(R.string.contact_menu_insert_contact_from_callogs))) {
                                    openCalllogImport();
                                } else if (itemArray[item]
                                        .equals(res
                                                .getString(R.string.contact_menu_insert_contact_from_edit))) {
                                    openAddContact();
                                }
                            }
                        } else {
                            logger.warn("License limit,  not able to add Contact");
                            tracker.trackEvent(
                                    "/ContactsListActivity", "LeftButtonAddContact", "Licenselimit", 0);
                        }
                    }
                }).create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOwnerActivity(this);
        showDialog(dialog);
	}
	
	private void openContactImport() {
		Intent intent = new Intent(this, ContactImportActivity.class);
		startActivity(intent);
	}
	
	private void openConvImport() {
		Intent intent = new Intent(this, ConvImportActivity.class);
		startActivity(intent);
	}

	private void openCalllogImport() {
		Intent intent = new Intent(this, CalllogImportActivity.class);
		startActivity(intent);
	}
	
	private void openAddContact() {
		Intent intent = new Intent(this, ContactEditActivity.class);
		intent.setAction(Intent.ACTION_INSERT);
		startActivity(intent);
	}
	
	/**
	 * Adds hintView as its own application-level window that cannot take focus or touches, and
	 * starts it invisible. Because it lives outside the layout, onDestroy removes it with
	 * removeViewImmediate.
	 */
	private void showHintOverlay() {
		hintView = (TextView)View.inflate(this, R.layout.overlay_hint, null);
		hintView.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				android.graphics.PixelFormat.TRANSLUCENT);
		getWindowManager().addView(hintView, params);
	}
	
	/**
	 * Clears headLoader and puts the adapter into its loading state before the background load.
	 * ContactsLoadTask.onPostExecute later replaces the data.
	 */
	private void reloadContacts() {
		headLoader.clear();
		contactAdapter.setLoading(true);
		new ContactsLoadTask().execute();
	}
	
	private void initContactList() {
		// The adapter is both the data source and the scroll listener. Its block filter starts
		// from the stored global mode, and the empty view offers the add actions.
		contactListView = (ListView)findViewById(R.id.contactlistview);
		
		LayoutInflater inflater = this.getLayoutInflater();
		contactListView.setDividerHeight(0);
		
		contactAdapter = new ContactAdapter(ContactsListActivity.this);
		contactAdapter.setSectionsEnabled(true);
		contactAdapter.setHeadLoader(headLoader);
		contactAdapter.init();
		
		contactAdapter.setItemClickListener(itemClickListener);
        contactAdapter.setCallBlockFilter(AppPrefs.getGlobalCallBlock(appContext));
		
		contactListView.setAdapter(contactAdapter);
		// A pinned section header is set up only when the layout's list is a PinnedHeaderListView
		// and the adapter has sections.
		if (contactListView instanceof PinnedHeaderListView && contactAdapter.hasSections()) {
			View pinnedHeaderView = inflater.inflate(R.layout.list_section, contactListView, false);
			((PinnedHeaderListView) contactListView).setPinnedHeaderView(pinnedHeaderView);
		}
		
		contactListView.setOnScrollListener(contactAdapter);
		// With state saving off, the framework does not restore this list's saved view state.
		contactListView.setSaveEnabled(false);
		contactListView.setOnItemClickListener(this);
		contactListView.setOnItemLongClickListener(this);
		contactListView.setEmptyView(createEmptyView());
		
		rulerView = (RulerView)findViewById(R.id.ruler_view);
		rulerView.setOverlayView(hintView);
		// The ruler starts hidden; showContacts decides whether to show it after each load.
		rulerView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Uses the layout's ThinkList as the empty view. Its items carry ids 0 to 3 in the same order
	 * as the cases in addMenuClickListener.
	 */
	private View createEmptyView() {
		List<ThinkListElement> elements = new LinkedList<ThinkListElement>();
		
		ThinkTextItem importContactItem = new ThinkTextItem(this, 0, getString(R.string.item_text_import_contact));
		importContactItem.setThinkItemClickListener(addMenuClickListener);
		elements.add(importContactItem);

		ThinkTextItem importConvItem = new ThinkTextItem(this, 1, getString(R.string.item_text_import_conversation));
		importConvItem.setThinkItemClickListener(addMenuClickListener);
		elements.add(importConvItem);

		ThinkTextItem importCalllogItem = new ThinkTextItem(this, 2, getString(R.string.item_text_import_calllog));
		importCalllogItem.setThinkItemClickListener(addMenuClickListener);
		elements.add(importCalllogItem);

		ThinkTextItem addContactItem = new ThinkTextItem(this, 3, getString(R.string.item_text_add_contact));
		addContactItem.setThinkItemClickListener(addMenuClickListener);
		elements.add(addContactItem);

		
		ThinkList emptyView = (ThinkList)findViewById(R.id.empty_view);
		emptyView.setAdapter(new ThinkListAdapter(elements));
		return emptyView;
	}

    /**
     * Per-contact menu that sets the mode by label resource: allow gives 0 and block gives 1. The
     * contact is fetched by selectedContactId when a choice is made, and it is saved and the list
     * reloaded only when the mode actually changes.
     */
    public CallBlockMenu createCallBlockMenu() {
		final CallBlockMenu menu = new CallBlockMenu(this);
		menu.setTitle(R.string.dialog_callblock_pop_menu_title);
		menu.setBlockTypeItems(new CallBlockMenu.BlockTypeItem[] {
				new CallBlockMenu.BlockTypeItem(R.drawable.ic_callblock_allow_incoming, R.string.call_block_type_allow_incoming),
				new CallBlockMenu.BlockTypeItem(R.drawable.ic_callblock_block_incoming, R.string.call_block_type_block_incoming),
		});

		menu.setBlockTypeListener(new CallBlockMenu.BlockTypeListener() {
			
			@Override
			public void onItemSelected(CallBlockMenu.BlockTypeItem item, int position) {
				Contact contact = contactManager.getContact(selectedContactId);
				// 0 允许来电, 1 拦截来电
				switch(item.labelResId) {
					case R.string.call_block_type_allow_incoming:
						if (contact.getCallBlockType() != 0) {
							contact.setCallBlockType(0);
							ContactsListActivity.this.contactManager.updateContact(contact);
							reloadContacts();
						}
						break;
					case R.string.call_block_type_block_incoming:
						if (contact.getCallBlockType() != 1) {
							contact.setCallBlockType(1);
							ContactsListActivity.this.contactManager.updateContact(contact);
							reloadContacts();
						}
						break;
				}
				menu.dismiss();
			}
		});
		menu.setCanceledOnTouchOutside(true);
		return menu;
	}
	
	/*------------Override---------*/

    @Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfoIn) {
    		// The cast below fails for menu info that is not from an adapter view; the error is
    		// logged and no menu is built.
    		AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
        } catch (ClassCastException e) {
            logger.error("bad menuInfoIn, " + e.getMessage());
            return;
        }
        ConciseContact contact = contactAdapter.getContactAt(menuInfo.position);
        selectedContactId = contact.getId();
        menu.setHeaderTitle(contact.getDisplayName(this));
        
        // Call, message, recommend, restore and import are added only when the contact has a
        // number. Restore (id 6) is added before import (id 5), so the menu shows items in
        // insertion order, not id order.
        if (!CommonUtils.isEmptyString(contact.getNumber())) {
            menu.add(0, 0, 0, getString(R.string.contact_menu_call));
            menu.add(0, 1, 0, getString(R.string.contact_menu_send_message));
            menu.add(0, 2, 0, getString(R.string.contact_menu_recommend));
        }
        
        menu.add(0, 3, 0, getString(R.string.contact_menu_edit_contact));
        menu.add(0, 4, 0, getString(R.string.contact_menu_delete_contact));
        if (!CommonUtils.isEmptyString(contact.getNumber())) {
        		menu.add(0, 6, 0, getString(R.string.contact_menu_restore_contact));
        		menu.add(0, 5, 0, getString(R.string.contact_menu_import_sys_sms));
        }        
    }
	
    @Override
    protected void onDestroy() {
    	// Undoes what onCreate set up: the receiver, the head loader, the adapter, the tracked
    	// dialogs, and then the overlay window, all before the superclass call.
    	unregisterReceiver(contactsChangedReceiver);
    	
        headLoader.stop();
        contactAdapter.release();
        for(Dialog dialog : shownDialogs) {
            dismissSafely(dialog);
        }
        getWindowManager().removeViewImmediate(hintView);
        // Only a request; the runtime may ignore it.
        System.gc();
    	super.onDestroy();
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Same load precondition as the adapter listener. The contact id comes from the row view's
        // tag holder rather than the position, and a row whose tag is not a ContactItemHolder
        // opens nothing.
        if(loadedContacts == null || loadedContacts.getCount() <= position) {
            throw new IllegalStateException("contacts list is not initialized or its size is not bigger than position " + position);
        }
		Object holder = view.getTag();
		if (holder instanceof ContactAdapter.ContactItemHolder) {
		    final long contactId = ((ContactAdapter.ContactItemHolder) holder).contactId;
			Intent intent = new Intent(this, ContactDetailActivity.class);
			intent.putExtra("ContactId", contactId);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Builds the same action set as the context menu, but as a dialog that dispatches by
        // comparing label text. Returning true when a dialog is shown marks the long press as
        // handled, so the platform context menu does not also open.
        boolean result = false;
		ConciseContact contact = contactAdapter.getContactAt(position);
		selectedContactId = contact.getId();
		List<String> items = new ArrayList<String>();
		if (contact != null) {

			if (!CommonUtils.isEmptyString(contact.getNumber())) {
				items.add(getString(R.string.contact_menu_call));
				items.add(getString(R.string.contact_menu_send_message));
				items.add(getString(R.string.contact_menu_recommend));
			}
			items.add(getString(R.string.contact_menu_edit_contact));
			items.add(getString(R.string.contact_menu_delete_contact));
			if (!CommonUtils.isEmptyString(contact.getNumber())) {
				items.add(getString(R.string.contact_menu_restore_contact));
				items.add(getString(R.string.contact_menu_import_sys_sms));
			}
			final String[] itemArray = items.toArray(new String[0]);
			
			String title = contact.getDisplayName(this);

			AlertDialog dialog = new DialogBuilder(this).setTitle(title).setItems(
					itemArray, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {
							Resources res = getApplicationContext().getResources();
							
							if (item < itemArray.length) {
								if (itemArray[item].equals(res
										.getString(R.string.contact_menu_call))) {
									callContact();
								} else if (itemArray[item].equals(res
										.getString(R.string.contact_menu_send_message))) {
									sendMessageToContact();
								} else if (itemArray[item].equals(res
										.getString(R.string.contact_menu_recommend))) {
									recommendContact();
								} else if (itemArray[item].equals(res
										.getString(R.string.contact_menu_edit_contact))) {
									editContact();
								} else if (itemArray[item].equals(res
										.getString(R.string.contact_menu_delete_contact))) {
									confirmDeleteContact();
								} else if (itemArray[item].equals(res
										.getString(R.string.contact_menu_restore_contact))) {
									showRestoreContactDialogSilent();
								} else if (itemArray[item].equals(res
										.getString(R.string.contact_menu_import_sys_sms))) {
									importSysSmsForContact();
								}
							}
						}
					}).create();

			dialog.setOwnerActivity(this);
			// Shown directly rather than through showDialog, so it is not added to shownDialogs.
			dialog.show();
			
			result = true;
		}
		return result;
	}
	
	@Override
	public void onResume() {
		// Head loading resumes on every resume, while the contact load runs only on the first
		// resume after creation.
		super.onResume();
	    headLoader.resume();
	    if(needReload) {
	        reloadContacts();
	    }
	    needReload = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered on each start and unregistered on the matching stop.
		Tracker.getInstance().register(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Tracker.getInstance().unregister(this);
	}
	
	
	/**
	 * Static, so a tab host can get this tab's icon, selected icon and title without an instance
	 * of the activity.
	 */
	public static TabHostActivity.TabInfo createTabInfo() {
        return new TabHostActivity.TabInfo() {
            
            @Override
            public int getIconRes() {
                return R.drawable.ic_tab_contacts;
            }
            
            @Override
            public int getSelectedIconRes() {
                return R.drawable.ic_tab_contacts_h;
            }
    
            @Override
            public int getTitleRes() {
                return R.string.tab_name_contacts;
            }
        };
    }
}
