/*
 * Shows the call records from CallLogStore in a list, with a tab for all calls and a tab for
 * missed calls. Rows can be tapped to dial, opened from a long-press dialog or a context menu, or
 * picked and deleted in bulk in a delete mode. An AsyncTask runs the query and swaps the result
 * cursor into CallLogAdapter. Binding a row queues its number for a low-priority worker thread,
 * which looks up contacts, caches them in a synchronized map shared with the UI thread, writes
 * changed names back to the store, and posts a reload. The worker is started by a delayed handler
 * message and is stopped in onPause and onDestroy. A receiver, registered between onStart and
 * onStop, reloads the list when the custom call-log-changed action is broadcast.
 */
package com.welvelix.privatespace;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelix.common.Logger;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.TabChildActivity;
import com.welvelix.common.activity.TabHostActivity;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.calllog.CallLogStore;
import com.welvelix.privatespace.calllog.model.CallLogRecord;
import com.welvelix.privatespace.contact.ContactDataManager;
import com.welvelix.privatespace.contact.ContactDetailActivity;
import com.welvelix.privatespace.contact.ContactEditActivity;
import com.welvelix.privatespace.contact.ContactSelectActivity;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.message.MsgComposeActivity;
import com.welvelix.privatespacefree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RecentCallsListActivity extends TabChildActivity
		implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final Logger log = new Logger(RecentCallsListActivity.class.getSimpleName());
	/**
	 * A new receiver instance is created in each onStart and unregistered in the matching onStop.
	 */
	private CallLogChangeReceiver changeReceiver;
	/**
	 * Called on the UI thread by viewContactDetail and on the lookup worker thread by
	 * resolveContact.
	 */
	private ContactDataManager contactLookup;
	private ViewGroup deletePanel;
	/**
	 * Non-null only while the adapter is in selection mode, because toggleSelectionMode creates
	 * and discards it. Code that reads it, such as selectAll, isAllSelected and the selection
	 * branch of onItemClick, runs only in delete mode.
	 */
	private CalllogSelectionHandler selectionHandler;
	private Button selectAllButton;
	private Button deleteButton;
	private ViewGroup tabPanel;
	private RelativeLayout allTab;
	private RelativeLayout missingTab;
	private TextView allTabTitle;
	private TextView missingTabTitle;
	private View allTabIndicator;
	private View missingTabIndicator;
	private CallLogAdapter callLogAdapter;
	private ImageButton titleActionButton;
	private CallLogStore callLogStore;
	/**
	 * Set in onDestroy and read by CursorLoadTask.onPostExecute, so a query that finishes after
	 * destruction closes its cursor instead of binding it.
	 */
	private boolean destroyed;
	final String unselectedTabColor = "#a4a5a4";
	final String selectedTabColor = "#767c88";
	/**
	 * The tab visuals are updated on every click, but the filter changes only when it differs.
	 * Clicking the active tab again therefore neither leaves delete mode nor reloads. filterType 0
	 * is the all-calls view and 1 is the missed-calls view.
	 */
	View.OnClickListener tabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == allTab) {
				missingTab.setSelected(false);
				v.setSelected(true);
				allTabTitle.setTextColor(Color.parseColor(selectedTabColor));
				missingTabTitle.setTextColor(Color.parseColor(unselectedTabColor));
				allTabIndicator.setVisibility(View.VISIBLE);
				missingTabIndicator.setVisibility(View.INVISIBLE);
				if (callLogAdapter.filterType != 0) {
					callLogAdapter.filterType = 0;

					// Selections are keyed by row position, and those positions lose their meaning
					// once a different filter's cursor is loaded, so delete mode is left before
					// the reload.
					exitDeleteMode();

					callLogAdapter.onFilterChanged();
				}
			} else if (v == missingTab) {
				allTab.setSelected(false);
				v.setSelected(true);
				missingTabTitle.setTextColor(Color.parseColor(selectedTabColor));
				allTabTitle.setTextColor(Color.parseColor(unselectedTabColor));
				missingTabIndicator.setVisibility(View.VISIBLE);
				allTabIndicator.setVisibility(View.INVISIBLE);
				if (callLogAdapter.filterType != 1) {
					callLogAdapter.filterType = 1;

					exitDeleteMode();

					callLogAdapter.onFilterChanged();
				}
			}
		}
	};
	private Tracker analyticsTracker = null;

	/**
	 * Reads the number through getItem, which moves the adapter's shared cursor to this position.
	 * It then opens the detail screen with the id from a strict contact lookup. Both callers offer
	 * this action only when the cached contact is a real one.
	 */
	private void viewContactDetail(int position) {
		Cursor item = (Cursor)callLogAdapter.getItem(position);
		String phoneNumber = item.getString(callLogAdapter.numberColumn);
		ConciseContact contact = contactLookup.findContactStrict(phoneNumber);

		Intent intent = new Intent(RecentCallsListActivity.this, ContactDetailActivity.class);
		intent.putExtra("ContactId", contact.getId());
		startActivity(intent);
	}

	/**
	 * Without a license, the attempt is only logged and reported to analytics, and no editor
	 * opens.
	 */
	private void addContact(String number) {
		if (LicenseChecker.isLicensed(this)) {
			insertContact(number);
		} else {
			log.info("License limit,  not able to add Contact");
			analyticsTracker.sendEvent("/RecentCallsListActivity", "AddContact", "Licenselimit", 0L);
		}
	}

	/**
	 * Deletes by the _id of the row at this position, then reloads, because the current cursor
	 * still holds the removed row.
	 */
	private void deleteCallLog(int position) {
		Cursor item = (Cursor)callLogAdapter.getItem(position);
		callLogStore.deleteCallLogs(new long[]{item.getLong(callLogAdapter.idColumn)});
		callLogAdapter.onCallLogChanged();
	}

	private void insertContact(String number) {
		Intent createIntent = new Intent(this, ContactEditActivity.class);
		createIntent.setAction(Intent.ACTION_INSERT);
		createIntent.putExtra("PhoneNumber", number);
		startActivity(createIntent);
	}

	private void sendMessage(String number) {
		Intent intent = new Intent(RecentCallsListActivity.this, MsgComposeActivity.class);
		intent.putExtra("bundle_contact_phone_number", number);
		startActivity(intent);
	}

	/**
	 * Starts an ACTION_CALL intent for a tel: URI. When no activity handles it, the error is only
	 * logged.
	 */
	private void callNumber(String number) {
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + number));
			startActivity(callIntent);
		} catch (ActivityNotFoundException e) {
			log.error(e.getMessage());
		}
	}

	/**
	 * Supplies the host tab bar with this screen's normal icon, selected icon and title resources.
	 */
	public static TabHostActivity.Tab.Descriptor createTabSpec() {
		return new TabHostActivity.Tab.Descriptor() {
			@Override
			public int getIconResId() {
				return R.drawable.ic_tab_call_log;
			}

			@Override
			public int getSelectedIconResId() {
				return R.drawable.ic_tab_call_log_h;
			}

			@Override
			public int getTitleResId() {
				return R.string.tab_name_calllog;
			}
		};
	}

	/**
	 * Delete mode can be entered only when the list has at least one row; an empty list returns
	 * before anything toggles. The parent is cast to TabHostActivity, so this activity must run
	 * inside one. The adapter is toggled last so that its redraw shows or hides the checkboxes and
	 * call buttons.
	 */
	private void toggleDeleteMode() {
		if (!callLogAdapter.selectionMode) {
			if (callLogAdapter.getCount() <= 0) {
				return;
			} else {
				deletePanel.setVisibility(View.VISIBLE);
				selectAllButton.setText(R.string.btn_select_all);
				((TabHostActivity) getParent()).enterEditMode();
			}
		} else {
			deletePanel.setVisibility(View.GONE);
			((TabHostActivity) getParent()).exitEditMode();
		}
		callLogAdapter.toggleSelectionMode();
	}

	/**
	 * Does nothing when delete mode is already off, so tab switches can call it unconditionally.
	 */
	private void exitDeleteMode() {
		if (callLogAdapter.selectionMode) {
			deletePanel.setVisibility(View.GONE);
			((TabHostActivity) getParent()).exitEditMode();
			callLogAdapter.toggleSelectionMode();
		}
	}

	/**
	 * The empty view is suppressed until the query returns, because isEmpty reports false while
	 * emptyHidden is set. The task captures the current filterType when it is created.
	 */
	private void reloadCallLog() {
		callLogAdapter.setEmptyHidden(true);
		CursorLoadTask loadTask =
				new CursorLoadTask(callLogAdapter.filterType);
		loadTask.execute();
	}

	private void initListView() {
		ListView listView = (ListView)findViewById(R.id.callloglistview);
		listView.setEmptyView(findViewById(R.id.empty_view));
		callLogAdapter = new CallLogAdapter(this);
		listView.setAdapter(callLogAdapter);
		// The ListView's own instance state is not saved, and onResume reloads the contents
		// anyway.
		listView.setSaveEnabled(false);

		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	private void flushDisplayCache() {
		callLogStore.flush();
	}

	/**
	 * Example: with 4 rows and 4 selected, the button offers unselect all; after one deselect it
	 * offers select all again.
	 */
	private void updateSelectAllButton() {
		if (isAllSelected()) {
			selectAllButton.setText(R.string.btn_unselect_all);
		} else {
			selectAllButton.setText(R.string.btn_select_all);
		}
	}

	/**
	 * Walks the cursor from its first row and keys each selection by a 0-based index, which
	 * matches the adapter positions used by getView. select keeps entries that already exist. An
	 * empty cursor fails moveToFirst, so nothing is selected.
	 */
	private void selectAll() {
		Cursor cursor = callLogAdapter.getCursor();
		if (cursor != null && cursor.moveToFirst()) {
			int index = 0;

			do {
				selectionHandler.select(index, cursor.getLong(callLogAdapter.idColumn));
				++index;
			} while (cursor.moveToNext());
		}

	}

	private void clearSelection() {
		selectionHandler.clear();
	}

	/**
	 * Compares counts, not rows. Example: 3 selected of 3 rows gives true, and 0 of 0 also gives
	 * true.
	 */
	private boolean isAllSelected() {
		return selectionHandler.selectedCount() >= callLogAdapter.getCount();
	}

	@Override
	protected void setupTitleBar(ImageButton leftButton, TextView titleView, ImageButton rightButton) {
		leftButton.setVisibility(View.INVISIBLE);
		titleView.setText(R.string.title_message_calllog);
		rightButton.setImageResource(R.drawable.title_button_modify_select);
		titleActionButton = rightButton;
	}

	/**
	 * Returns false when no activity handles ACTION_CALL. Used by row taps and by the per-row call
	 * button.
	 */
	boolean dialNumber(String number) {
		boolean success;
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + number));
			startActivity(callIntent);
			success = true;
		} catch (ActivityNotFoundException e) {
			log.error(e.getMessage());
			success = false;
		}

		return success;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_calllog_list;
	}

	@Override
	public void onTitleButtonClick() {
		toggleDeleteMode();
	}

	/**
	 * While in delete mode, Back leaves that mode instead of closing the activity.
	 */
	@Override
	public void onBackPressed() {
		if (callLogAdapter.selectionMode) {
			toggleDeleteMode();
			restoreTitleBar();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Select all only changes the handler, so notifyDataSetChanged is needed to redraw the
	 * checkboxes. For delete, the selected record ids are removed. When every row was selected,
	 * delete mode is also left because the list will be empty. Example: with 5 rows and 2
	 * selected, two ids are deleted, the selection is cleared, delete mode stays on, and the
	 * reload shows 3 rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == selectAllButton) {
			if (!isAllSelected()) {
				selectAll();
			} else {
				clearSelection();
			}
			callLogAdapter.notifyDataSetChanged();
			updateSelectAllButton();
		} else if (v == deleteButton) {
			if (isAllSelected()) {
				long[] callLogIds = selectionHandler.toIdArray();
				callLogStore.deleteCallLogs(callLogIds);
				selectionHandler.clear();
				toggleDeleteMode();
			} else {
				long[] callLogIds = selectionHandler.toIdArray();
				callLogStore.deleteCallLogs(callLogIds);
				selectionHandler.clear();
			}
			callLogAdapter.onCallLogChanged();
		}
	}

	/**
	 * Only ids 1 and 2 are handled here. Menu items with id 0 carry their own intent and fall to
	 * the default branch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		} catch (ClassCastException e) {
			log.error("bad menuInfoIn, " + e.getMessage());
			return false;
		}
		boolean result;
		switch (item.getItemId()) {
		case 1: // view contact detail
			viewContactDetail(info.position);
			result = true;
			break;
		case 2: // delete the call log
			deleteCallLog(info.position);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * initListView must run first because other code uses callLogAdapter. The All tab starts
	 * selected, matching the adapter's initial filterType of 0. No cursor is loaded here; onResume
	 * does that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		analyticsTracker = Tracker.getInstance();

		initListView();
		callLogStore = new CallLogStore(this);
		contactLookup = new ContactDataManager(this);

		deletePanel = (LinearLayout)findViewById(R.id.ll_delete_panel);
		selectAllButton = (Button)findViewById(R.id.btn_select_all_toggle);
		selectAllButton.setOnClickListener(this);
		deleteButton = (Button)findViewById(R.id.btn_delete);
		deleteButton.setOnClickListener(this);

		tabPanel = (LinearLayout)findViewById(R.id.ll_tab_panel);
		allTab = (RelativeLayout)tabPanel.findViewById(R.id.rl_tab_all);
		missingTab = (RelativeLayout)tabPanel.findViewById(R.id.rl_tab_missing);
		allTabTitle = (TextView)tabPanel.findViewById(R.id.tv_tab_all_title);
		missingTabTitle = (TextView)tabPanel.findViewById(R.id.tv_tab_missing_title);
		allTabIndicator = tabPanel.findViewById(R.id.tv_tab_all_indicator);
		missingTabIndicator = tabPanel.findViewById(R.id.tv_tab_missing_indicator);
		allTab.setSelected(true);
		allTabTitle.setTextColor(Color.parseColor(selectedTabColor));
		missingTabTitle.setTextColor(Color.parseColor(unselectedTabColor));
		missingTab.setSelected(false);

		allTab.setOnClickListener(tabClickListener);
		missingTab.setOnClickListener(tabClickListener);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		} catch (ClassCastException e) {
			log.error("bad menuInfoIn, " + e.getMessage());
			return;
		}
		Cursor cursor = (Cursor)callLogAdapter.getItem(info.position);
		String number = cursor.getString(callLogAdapter.numberColumn);
		ConciseContact contact = callLogAdapter.getContact(number);
		boolean inContacts = (contact != null) && (contact != ConciseContact.EMPTY);
		if (inContacts) {
			menu.setHeaderTitle(contact.getDisplayName(this));
		} else {
			menu.setHeaderTitle(number);
		}

		Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.fromParts("tel", number, null));
		menu.add(0, 0, 0, getString(R.string.call_menu_call, number))
				.setIntent(intent);
		if (inContacts) {
			menu.add(0, 1, 0, getString(R.string.call_menu_view_contact));
		} else {
			Intent addIntent = new Intent(this, ContactEditActivity.class);
			addIntent.setAction(Intent.ACTION_INSERT);
			addIntent.putExtra("PhoneNumber", number);
			menu.add(0, 0, 0, getString(R.string.call_menu_add_to_contacts))
					.setIntent(addIntent);
		}
		intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.fromParts("tel", number, null));
		menu.add(0, 0, 0, getString(R.string.call_menu_edit_before_call))
				.setIntent(intent);
		intent = new Intent(this, MsgComposeActivity.class);
		intent.putExtra("bundle_contact_phone_number", number);
		intent.putExtra("bundle_sms_body", getString(R.string.sms_content_recommend));
		menu.add(0, 0, 0, getString(R.string.call_menu_recommend))
				.setIntent(intent);
		intent = new Intent(this, MsgComposeActivity.class);
		intent.putExtra("bundle_contact_phone_number", number);
		menu.add(0, 0, 0, getString(R.string.call_menu_send_message))
				.setIntent(intent);
		menu.add(0, 2, 0, getString(R.string.call_menu_remove));
	}

	/**
	 * Stops the worker and closes the cursor before setting destroyed, so any load still running
	 * will close its own cursor when it finishes.
	 */
	@Override
	protected void onDestroy() {
		callLogAdapter.stopWorker();
		callLogAdapter.clearCursor();
		destroyed = true;
		super.onDestroy();
	}

	/**
	 * In delete mode, a tap toggles the selection for this position, using the record id that
	 * bindView stored in the row's ViewHolder. It updates the checkbox directly instead of
	 * rebinding the row. Otherwise the tap dials the number in numberView, which bindView fills
	 * with the raw number in both of its branches.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (callLogAdapter.selectionMode) {
			ViewHolder callLogItem = (ViewHolder)view.getTag();
			boolean checked = selectionHandler.isSelected(pos);
			if (checked) {
				selectionHandler.deselect(pos);
			} else {
				selectionHandler.select(pos, callLogItem.recordId);
			}
			callLogItem.selectCheckBox.setChecked(!checked);
			updateSelectAllButton();
		} else {
			ViewHolder callLog = (ViewHolder)view.getTag();
			String number = (String)callLog.numberView.getText();
			log.info("number is" + number);

			if (!TextUtils.isEmpty(number)) {
				dialNumber(number);
			}
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		Cursor cursor = (Cursor)callLogAdapter.getItem(position);
		final String number = cursor.getString(callLogAdapter.numberColumn);
		final ConciseContact contact = callLogAdapter.getContact(number);
		boolean inContacts = (contact != null) && (contact != ConciseContact.EMPTY);
		final String name = inContacts ? contact.getDisplayName(this) : number;
		final Intent intent = new Intent(Intent.ACTION_CALL);
		intent.setData(Uri.fromParts("tel", number, null));
		List items = new ArrayList();
		boolean result = false;
		if (null != contact) {
			items.add(getString(R.string.call_menu_call, number));
			if (inContacts) {
				items.add(getString(R.string.call_menu_view_contact));
			} else {
				items.add(getString(R.string.call_menu_add_to_contacts));
			}
			items.add(getString(R.string.call_menu_send_message));
			items.add(getString(R.string.call_menu_remove));

			final String[] options = (String[])items.toArray(new String[]{});
			AlertDialog dialog =
					new DialogBuilder(this).setTitle(name).setItems(options, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if ((which < options.length) && options[which]
									.equals(getString(R.string.call_menu_call, number))) {
								callNumber(number);
							} else if ((which < options.length) && options[which]
									.equals(getString(R.string.call_menu_view_contact))) {
								viewContactDetail(position);
							} else if ((which < options.length) && options[which]
									.equals(getString(R.string.call_menu_add_to_contacts))) {
								addContact(number);
							} else if ((which < options.length) && options[which]
									.equals(getString(R.string.call_menu_send_message))) {
								sendMessage(number);
							} else if ((which < options.length) && options[which]
									.equals(getString(R.string.call_menu_remove))) {
								deleteCallLog(position);
							}
						}
					}).create();

			dialog.setOwnerActivity(this);
			dialog.show();
			result = true;
		}


		return result;
	}

	/**
	 * Stopping the worker here means no lookups run while the screen is hidden. The next bind
	 * after onResume schedules a new worker.
	 */
	@Override
	protected void onPause() {
		callLogAdapter.stopWorker();
		flushDisplayCache();
		Logger.onPause("Calllog");
		super.onPause();
	}

	/**
	 * Clearing the cache makes every bound row queue a fresh lookup. Resetting preDrawListener
	 * lets the next bindView register a pre-draw hook, which starts the worker again.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (callLogAdapter != null) {
			callLogAdapter.clearContactCache();
		}
		reloadCallLog();
		callLogAdapter.preDrawListener = null;
	}

	/**
	 * Paired with onStop, so broadcasts reach this screen only while it is started.
	 */
	@Override
	public void onStart() {
		super.onStart();
		changeReceiver = new CallLogChangeReceiver();
		IntentFilter filter = new IntentFilter("welvelix.intent.action.CALL_LOG_CHANGED");
		registerReceiver(changeReceiver, filter);
		Tracker.getInstance().onActivityStart(this);
	}

	@Override
	public void onStop() {
		unregisterReceiver(changeReceiver);
		super.onStop();
		Tracker.getInstance().onActivityStop(this);
	}

	/**
	 * Cached on each row view through setTag. recordId holds the row's _id column and is used for
	 * selection and deletion.
	 */
	public static final class ViewHolder {
		ImageView typeIcon;
		TextView nameView;
		TextView dateView;
		TextView labelView;
		TextView numberView;
		ImageButton callButton;
		CheckBox selectCheckBox;
		long recordId;
	}

	/**
	 * One queued contact lookup. name and displayNumberType are the values the store currently
	 * holds, compared after the lookup to decide whether to write back. type receives the cursor
	 * position that bindView passes in.
	 */
	static final class CallLogEntry {
		String number;
		int type;
		String name;
		String displayNumberType;
	}

	/**
	 * Runs the query off the UI thread and hands the cursor back on the UI thread in
	 * onPostExecute.
	 */
	private class CursorLoadTask
			extends AsyncTask<Void, Void, Cursor> {

		private int filter;

		public CursorLoadTask(int type) {
			filter = type;
		}

		protected Cursor doInBackground(Void... params) {
			return loadCursor(params);
		}

		protected Cursor loadCursor(Void... params) {
			// filter 1 is the missed-calls tab
			return (filter == 1) ?
							callLogStore.queryMissedCalls() : callLogStore.queryAllCalls();
		}

		protected void onPostExecute(Cursor result) {
			// A load that ends after onDestroy closes its cursor, since nothing shows it.
			if (destroyed && result != null) {
				result.close();
			} else {
				applyCursor(result);
			}
		}

		/**
		 * Shows the empty view again and hides the title action button when there are zero rows.
		 * swapCursor closes the previous cursor.
		 */
		protected void applyCursor(Cursor result) {
			callLogAdapter.setEmptyHidden(false);
			if (result != null) {
				if (result.getCount() == 0) {
					titleActionButton.setVisibility(View.INVISIBLE);
				} else {
					titleActionButton.setVisibility(View.VISIBLE);
				}
			}

			callLogAdapter.swapCursor(result);
		}
	}

	/**
	 * A BaseAdapter over a single Cursor that also acts as the contact lookup worker (Runnable)
	 * and its pre-draw trigger. contactCache maps a number to its ConciseContact, where EMPTY
	 * means a lookup has been queued but has found nothing yet. pendingLookups is guarded by its
	 * own monitor and is shared with the worker thread.
	 */
	class CallLogAdapter extends BaseAdapter
			implements View.OnClickListener, ViewTreeObserver.OnPreDrawListener, Runnable {
		private final LinkedList<CallLogEntry> pendingLookups;
		/**
		 * When null, the next bindView registers this adapter as a pre-draw listener, which
		 * schedules the worker to start.
		 */
		ViewTreeObserver.OnPreDrawListener preDrawListener;
		private Context context;
		private Map<String, ConciseContact> contactCache;
		private Drawable incomingIcon;
		private Drawable outgoingIcon;
		private Drawable missedIcon;
		private Drawable blockedIcon;
		private Drawable blockedManualIcon;
		private Cursor cursor;
		/**
		 * Written on the UI thread and read by the worker loop, so it is volatile.
		 */
		private volatile boolean stopped;
		private Thread workerThread;
		/**
		 * Starts true so the list does not show its empty view before the first load completes.
		 */
		private boolean emptyHidden = true;
		/**
		 * A one-shot flag, so many pre-draw passes post only one start message.
		 */
		private boolean needsPreDrawUpdate;

		public int filterType;
		public boolean selectionMode;
		/**
		 * Set by resolveColumnIndexes whenever a new cursor is swapped in.
		 */
		public int idColumn;
		public int numberColumn;
		public int dateColumn;
		public int typeColumn;
		public int nameColumn;
		public int displayNumberTypeColumn;
		public int newColumn;

		/**
		 * Created on the UI thread while onCreate builds the adapter, so messages posted by the
		 * worker run on the UI thread. Message 1 means lookups found contacts and triggers a
		 * reload. Message 2 starts the worker.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					onCallLogChanged();
					notifyDataSetChanged();
					break;
				case 2:
					startWorker();
				default:
					break;
				}
			}
		};

		public CallLogAdapter(Context context) {
			this.context = context;
			preDrawListener = null;
			// Read and written by the UI thread and the lookup worker.
			contactCache = Collections.synchronizedMap(new HashMap<String, ConciseContact>());
			pendingLookups = new LinkedList<CallLogEntry>();
			Resources resources = getResources();
			incomingIcon = resources.getDrawable(R.drawable.ic_calllog_incomming);
			outgoingIcon = resources.getDrawable(R.drawable.ic_calllog_outgoing);
			missedIcon = resources.getDrawable(R.drawable.ic_calllog_missed);
			blockedIcon = resources.getDrawable(R.drawable.ic_calllog_blocked);
			blockedManualIcon = resources.getDrawable(R.drawable.ic_calllog_blocked_manually);
			selectionMode = false;
			filterType = 0;
		}

		private void initViewHolder(View view) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.typeIcon = (ImageView)view.findViewById(R.id.iv_type);
			viewHolder.nameView = (TextView)view.findViewById(R.id.tv_name);
			viewHolder.dateView = (TextView)view.findViewById(R.id.tv_date);
			viewHolder.labelView = (TextView)view.findViewById(R.id.tv_label);
			viewHolder.numberView = (TextView)view.findViewById(R.id.tv_number);
			viewHolder.callButton = (ImageButton)view.findViewById(R.id.btn_call);
			viewHolder.callButton.setOnClickListener(this);
			viewHolder.selectCheckBox = (CheckBox)view.findViewById(R.id.cb_delete);
			view.setTag(viewHolder);
		}

		/**
		 * Writes back only when the contact's name or number type differs from what the store
		 * holds. Example: stored name null and contact name "Ann" produces a record with the
		 * number, "Ann" and the type, passed to updateCallLog.
		 */
		private void updateCallLogCache(CallLogEntry callLogEntry, ConciseContact conciseContact) {
			if (TextUtils.equals(callLogEntry.name, conciseContact.getName()) &&
					TextUtils.equals(callLogEntry.displayNumberType, conciseContact.getNumberType())) {
				return;
			}

			log.info("updateCallLog() to update display cache");
			CallLogRecord callLog = new CallLogRecord();
			callLog.number = callLogEntry.number;
			callLog.name = conciseContact.getName();
			callLog.numberType = conciseContact.getNumberType();

			callLogStore.updateCallLog(callLog);
		}

		/**
		 * notifyAll wakes the worker if it is waiting on the empty queue.
		 */
		private void enqueueLookup(String number, int type, String name, String displayNumberType) {
			CallLogEntry entry = new CallLogEntry();
			entry.number = number;
			entry.type = type;
			entry.name = name;
			entry.displayNumberType = displayNumberType;
			synchronized (pendingLookups) {
				pendingLookups.add(entry);
				pendingLookups.notifyAll();
			}
		}

		/**
		 * Runs on the worker thread. A cached real contact counts as a hit without a lookup. An
		 * EMPTY or missing entry triggers a strict lookup, and a non-null result is cached and
		 * written back. A null result leaves EMPTY in the cache, so bindView will not queue the
		 * number again until the cache is cleared.
		 */
		private boolean resolveContact(CallLogEntry callLogEntry) {
			ConciseContact conciseContact = contactCache.get(callLogEntry.number);
			boolean hit = (conciseContact != null) && (conciseContact != ConciseContact.EMPTY);
			if (!hit) {
				conciseContact = contactLookup.findContactStrict(callLogEntry.number);
				hit = conciseContact != null;
				if (hit) {
					contactCache.put(callLogEntry.number, conciseContact);
					updateCallLogCache(callLogEntry, conciseContact);
				}
			}

			return hit;
		}

		/**
		 * If a column is missing, the error is only logged. Indexes resolved before the failure
		 * hold new values, and the rest keep their previous ones.
		 */
		private void resolveColumnIndexes() {
			try {
				idColumn = cursor.getColumnIndexOrThrow("_id");
				numberColumn = cursor.getColumnIndexOrThrow("number");
				dateColumn = cursor.getColumnIndexOrThrow("date");
				typeColumn = cursor.getColumnIndexOrThrow("type");
				nameColumn = cursor.getColumnIndexOrThrow("name");
				displayNumberTypeColumn = cursor.getColumnIndexOrThrow("display_number_type");
				newColumn = cursor.getColumnIndexOrThrow("new");
			} catch (IllegalArgumentException e) {
				log.error("column not exist in the cusor, " + e.getMessage());
			}

		}

		protected View newView(Context context, ViewGroup parent) {
			LayoutInflater inflater =
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.list_item_recent_calls, parent, false);
			initViewHolder(view);
			return view;
		}

		/**
		 * Cache only: may return null (never bound) or EMPTY (lookup pending or unsuccessful).
		 */
		public ConciseContact getContact(String number) {
			return contactCache.get(number);
		}

		/**
		 * A new handler is created each time the mode is entered, so earlier selections never
		 * carry over.
		 */
		public void toggleSelectionMode() {
			selectionMode = !selectionMode;
			if (selectionMode) {
				selectionHandler = new CalllogSelectionHandler();
			} else {
				selectionHandler = null;
			}
			notifyDataSetChanged();
		}

		/**
		 * When a number is not cached, EMPTY is stored and a lookup is queued. A cached real
		 * contact whose name or type differs from the stored values is queued again so the store
		 * gets updated. The displayed name prefers the contact's name and falls back to the stored
		 * name and type.
		 */
		public void bindView(Context context, View view, Cursor cursor, int position) {
			ViewHolder holder = (ViewHolder)view.getTag();
			holder.recordId = cursor.getLong(idColumn);
			String number = cursor.getString(numberColumn);
			String name = cursor.getString(nameColumn);
			String numberType = cursor.getString(displayNumberTypeColumn);
			ConciseContact contact = contactCache.get(number);
			if (contact == null) {
				contact = ConciseContact.EMPTY;
				contactCache.put(number, contact);
				enqueueLookup(number, cursor.getPosition(), name, numberType);
			} else if (contact != ConciseContact.EMPTY) {
				if (!TextUtils.equals(contact.getName(), name) ||
						!TextUtils.equals(contact.getNumberType(), numberType)) {
					enqueueLookup(number, cursor.getPosition(), name, numberType);
				}
			}

			String displayName = null;
			String displayNumberType = null;
			displayName = contact.getName();
			displayNumberType = contact.getNumberType();
			if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(name)) {
				displayName = name;
				displayNumberType = numberType;
			}

			if (!TextUtils.isEmpty(displayName)) {
				holder.nameView.setText(displayName);
				holder.labelView.setVisibility(View.VISIBLE);
				holder.numberView.setVisibility(View.VISIBLE);
				holder.numberView.setText(number);
				if (!TextUtils.isEmpty(displayNumberType)) {
					holder.labelView.setText(displayNumberType);
					holder.labelView.setVisibility(View.VISIBLE);

					ViewGroup.MarginLayoutParams numberParam =
							(ViewGroup.MarginLayoutParams)holder.numberView.getLayoutParams();
					numberParam.leftMargin = 0;
					holder.numberView.setLayoutParams(numberParam);
				} else {
					holder.labelView.setText(null);
					holder.labelView.setVisibility(View.INVISIBLE);

					ViewGroup.MarginLayoutParams labelParam =
							(ViewGroup.MarginLayoutParams)holder.labelView.getLayoutParams();
					ViewGroup.MarginLayoutParams numberParam =
							(ViewGroup.MarginLayoutParams)holder.numberView.getLayoutParams();
					// With no label, the number is shifted left by the label's right margin to
					// close the gap. Example: a right margin of 8 gives leftMargin -8.
					numberParam.leftMargin = -labelParam.rightMargin;
					holder.numberView.setLayoutParams(numberParam);
				}
			} else {
				holder.nameView.setText(number);
				holder.numberView.setText(number);
				holder.numberView.setVisibility(View.INVISIBLE);
				holder.labelView.setVisibility(View.INVISIBLE);
			}

			// Relative time is rounded to one minute.
			long date = cursor.getLong(dateColumn);
			holder.dateView
					.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE));
			if (holder.typeIcon != null) {
				int type = cursor.getInt(typeColumn);
				switch (type) {
				case CallLog.Calls.INCOMING_TYPE:
					holder.typeIcon.setImageDrawable(incomingIcon);
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					holder.typeIcon.setImageDrawable(outgoingIcon);
					break;
				case CallLog.Calls.MISSED_TYPE:
					holder.typeIcon.setImageDrawable(missedIcon);
					break;
				case 4:
					holder.typeIcon.setImageDrawable(blockedIcon);
					break;
				case 5:
					holder.typeIcon.setImageDrawable(blockedManualIcon);
					break;
				}
				// types 3 and 4 are missed and blocked calls
				if (!(type == CallLog.Calls.MISSED_TYPE || type == 4)) {
					holder.nameView.setTextColor(Color.BLACK);
					view.setBackgroundResource(R.drawable.list_item_select);
				} else {
					// Red marks missed and blocked rows only in the all-calls view. A new column
					// value of 1 selects the highlighted background.
					if (filterType != 1) {
						holder.nameView.setTextColor(Color.RED);
					} else {
						holder.nameView.setTextColor(Color.BLACK);
					}
					int value = cursor.getInt(newColumn);
					if (value == 1) {
						view.setBackgroundResource(R.drawable.list_item_new_call_log_select);
					} else {
						view.setBackgroundResource(R.drawable.list_item_select);
					}
				}
			}

			if (selectionMode) {
				holder.selectCheckBox.setVisibility(View.VISIBLE);
				// Checkbox state comes from the selection handler by position, so recycled views
				// show the correct state.
				boolean checked = RecentCallsListActivity.this.selectionHandler.isSelected(position);
				holder.selectCheckBox.setChecked(checked);
			} else {
				holder.selectCheckBox.setVisibility(View.GONE);
			}

			// The adapter's onClick reads this tag to dial.
			holder.callButton.setTag(number);
			if (selectionMode) {
				holder.callButton.setVisibility(View.GONE);
			} else {
				holder.callButton.setVisibility(View.VISIBLE);
			}

			// Only the first bind after a reset registers the hook. After that, preDrawListener
			// stays non-null until onResume clears it.
			if (preDrawListener == null) {
				needsPreDrawUpdate = true;
				preDrawListener = this;
				view.getViewTreeObserver().addOnPreDrawListener(this);
			}

		}

		/**
		 * Passing the current cursor does nothing. Otherwise the old cursor is closed, and a null
		 * cursor invalidates the list instead of refreshing it.
		 */
		public void swapCursor(Cursor cursor) {
			if (cursor != this.cursor) {
				if (this.cursor != null) {
					this.cursor.close();
				}

				this.cursor = cursor;
				if (cursor != null) {
					resolveColumnIndexes();
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}

		}

		void setEmptyHidden(boolean hidden) {
			this.emptyHidden = hidden;
		}

		protected void onCallLogChanged() {
			reloadCallLog();
		}

		protected void onFilterChanged() {
			reloadCallLog();
		}

		/**
		 * Closes and drops the cursor even if it is null, then invalidates the list so no view
		 * reads it.
		 */
		public void clearCursor() {
			if (cursor != null) {
				cursor.close();
			}

			cursor = null;
			notifyDataSetInvalidated();
		}

		public void clearContactCache() {
			synchronized (contactCache) {
				contactCache.clear();
			}
		}

		/**
		 * Creates a new thread on every call. At Thread.MIN_PRIORITY, lookups yield to the UI.
		 */
		public void startWorker() {
			// stopped is reset before starting so that the new thread's loop runs.
			stopped = false;
			workerThread = new Thread(this);
			workerThread.setPriority(Thread.MIN_PRIORITY);
			workerThread.start();
		}

		/**
		 * The interrupt wakes the worker from its timed wait. The loop then exits when it next
		 * checks stopped.
		 */
		public void stopWorker() {
			stopped = true;
			if (workerThread != null) {
				workerThread.interrupt();
			}

		}

		public int getCount() {
			return cursor == null ? 0 : cursor.getCount();
		}

		/**
		 * Returns the shared cursor moved to this position. Callers must read its columns before
		 * another getItem or getView call moves it.
		 */
		public Object getItem(int position) {
			if (cursor == null) {
				return null;
			} else {
				cursor.moveToPosition(position);
				return cursor;
			}
		}

		/**
		 * Returns the position, not the record id; the record id lives in ViewHolder.recordId.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = newView(context, parent);
			}

			cursor.moveToPosition(position);
			bindView(context, convertView, cursor, position);
			return convertView;
		}

		public Cursor getCursor() {
			return cursor;
		}

		/**
		 * ListView uses isEmpty to decide whether to show its empty view, so returning false hides
		 * that view while a load is running.
		 */
		public boolean isEmpty() {
			return emptyHidden ? false : super.isEmpty();
		}

		public void onClick(View v) {
			String number = (String)v.getTag();
			if (!TextUtils.isEmpty(number)) {
				dialNumber(number);
			}

		}

		/**
		 * Returns true so drawing continues. The worker start is delayed by 1000 ms.
		 */
		public boolean onPreDraw() {
			if (needsPreDrawUpdate) {
				handler.sendEmptyMessageDelayed(2, 1000L);
				needsPreDrawUpdate = false;
			}

			return true;
		}

		/**
		 * Takes queued entries one at a time and resolves them outside the lock. When the queue is
		 * empty after at least one hit, it posts a single reload message. Example: three entries
		 * with two hits produce one reload once the queue drains. The 1000 ms wait makes the loop
		 * recheck stopped even without a notify.
		 */
		public void run() {
			boolean updated = false;

			while (!stopped) {
				CallLogEntry entry;
				synchronized (pendingLookups) {
					if (!pendingLookups.isEmpty()) {
						entry = pendingLookups.removeFirst();
					} else {
						entry = null;
						if (updated) {
							updated = false;
							handler.sendEmptyMessage(1);
						}

						try {
							pendingLookups.wait(1000L);
						} catch (InterruptedException e) {
						}
						continue;
					}
				}

				if (entry != null && resolveContact(entry)) {
					updated = true;
				}
			}

		}
	}

	/**
	 * Reloads only for the custom call-log-changed action that onStart registers.
	 */
	private class CallLogChangeReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("welvelix.intent.action.CALL_LOG_CHANGED")) {
				reloadCallLog();
			}

		}
	}

	/**
	 * Maps list positions to call log ids for delete mode. select keeps the first id stored for a
	 * position. writeToParcel writes only this map.
	 */
	public static class CalllogSelectionHandler implements Parcelable {
		public static final Parcelable.Creator<ContactSelectActivity.SelectedPhonesHandler> CREATOR =
				new Parcelable.Creator() {
					public ContactSelectActivity.SelectedPhonesHandler parseHandler(Parcel source) {
						ContactSelectActivity.SelectedPhonesHandler handler =
								new ContactSelectActivity.SelectedPhonesHandler();
						handler.readFromParcel(source);
						return handler;
					}

					public ContactSelectActivity.SelectedPhonesHandler[] newHandlerArray(int count) {
						return null;
					}

					public Object createFromParcel(Parcel source) {
						return parseHandler(source);
					}

					public Object[] newArray(int size) {
						return newHandlerArray(size);
					}
				};
		private Map<Integer, Long> selectedIds = new HashMap();

		public int selectedCount() {
			return this.selectedIds.size();
		}

		public void select(int position, long callId) {
			if (!this.selectedIds.containsKey(position)) {
				this.selectedIds.put(position, callId);
			}

		}

		public boolean isSelected(int position) {
			return this.selectedIds.containsKey(position);
		}

		public void clear() {
			this.selectedIds.clear();
		}

		public void deselect(int position) {
			this.selectedIds.remove(Integer.valueOf(position));
		}

		/**
		 * The id order follows HashMap iteration, not list position. deleteCallLogs receives the
		 * ids as a set of records to remove.
		 */
		public long[] toIdArray() {
			long[] ids = new long[selectedCount()];

			int i = 0;
			for (Long id : selectedIds.values()) {
				ids[i] = id;
				i++;
			}

			return ids;
		}

		public int describeContents() {
			return 0;
		}

		public void writeToParcel(Parcel dest, int flags) {
			dest.writeMap(this.selectedIds);
		}
	}
}
