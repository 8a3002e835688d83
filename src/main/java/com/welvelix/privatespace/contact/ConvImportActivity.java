/*
 * Lists SMS/MMS conversations so that one can be imported as a private contact. LoadCursorTask
 * runs SmsPduParser.queryConversations off the UI thread. It then passes the cursor to
 * ConvListAdapter.swapCursor, which closes any previous cursor and resolves the column indices.
 * Tapping a single-recipient conversation opens ContactEditActivity: if the recipient has a
 * contact id it imports that contact, otherwise it inserts a new one from the phone number.
 * onActivityResult forwards a successful edit as RESULT_OK and closes this screen, and the back
 * button returns RESULT_CANCELED.
 */
package com.welvelix.privatespace.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mms.ui.MessageUtils;
import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.privatespace.message.SmsPduParser;
import com.welvelix.privatespace.message.mms.data.RecipientContact;
import com.welvelix.privatespace.message.mms.data.RecipientList;
import com.welvelix.privatespacefree.R;

public class ConvImportActivity extends ThinkActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener
	{
	private static final Logger LOG = new Logger(ConvImportActivity.class.getSimpleName());

	private ConvListAdapter adapter;

	private ListView convListView;

	private ImageButton backButton;

	/**
	 * The application context goes both to the adapter and to the conversation query.
	 */
	private Context appContext;

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		appContext = this.getApplicationContext();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_conv_import_select);

		initTitleBar();
		initListView();
		loadConversations();
		}

	private void loadConversations()
		{
		// Loading mode makes the adapter report that it is not empty, so the list's empty view
		// stays hidden until the query returns.
		adapter.setLoadingMode(true);
		new LoadCursorTask().execute();
		}

	private void initListView()
		{
		convListView = (ListView) findViewById(R.id.lv_convs);
		convListView.setEmptyView(findViewById(R.id.list_empty_view));
		convListView.setOnCreateContextMenuListener(this);

		adapter = new ConvListAdapter(appContext);

		convListView.setAdapter(adapter);
		convListView.setOnScrollListener(adapter);
		convListView.setOnItemClickListener(this);
		convListView.setSaveEnabled(false);
		}

	@Override
	protected void onDestroy()
		{
		// Swapping in null closes the current cursor and invalidates the adapter before the
		// activity is torn down.
		adapter.swapCursor(null);
		super.onDestroy();
		}

	private void initTitleBar()
		{
		Button cancelButton = (Button) findViewById(R.id.btn_title_left_button_txt);
		// The text cancel button is hidden here, and the image back button is shown in its place.
		cancelButton.setVisibility(View.INVISIBLE);

		backButton = (ImageButton) findViewById(R.id.btn_title_left_button);
		backButton.setImageResource(R.drawable.title_button_back_select);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);

		TextView titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText(R.string.title_import_conversation);
		}

	@Override
	public void onClick(View v)
		{
		if (backButton == v)
			{
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
			}
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
			{
			// This is the result of the edit screen started from onItemClick. RESULT_OK is passed
			// back with an empty intent, and this screen closes whatever the outcome.
			case ContactDetailActivity.REQUEST_EDIT_CONTACT:
				{
				if (resultCode == Activity.RESULT_OK)
					{
					setResult(Activity.RESULT_OK, new Intent());
					}

				finish();
				break;
				}
			default:
				{
				break;
				}
			}
		}

	/**
	 * Adapter backed by the conversation cursor, one row per conversation; its column indices are
	 * valid only after a non-null swapCursor.
	 */
	public class ConvListAdapter extends BaseAdapter implements AbsListView.OnScrollListener
		{
		private Cursor cursor;

		private boolean scrollControlEnabled = false;

		/**
		 * The column index fields are set by initColumnIndices each time a non-null cursor is
		 * swapped in.
		 */
		public int dateColumn;

		public int recipientIdsColumn;

		public int messageCountColumn;

		public int snippetColumn;

		public int snippetCsColumn;

		public int idColumn;

		private ContactHeadLoader scrollController = null;

		private Context context;

		private boolean loadingMode = true;

		public ConvListAdapter(Context context)
			{
			this.context = context;
			}

		private View newView(Context context, ViewGroup viewGroup)
			{
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.conv_select_list_item, viewGroup, false);
			ViewHolder holder = new ViewHolder();
			holder.dateView = (TextView) view.findViewById(R.id.date);
			holder.fromView = (TextView) view.findViewById(R.id.from);
			holder.msgCountView = (TextView) view.findViewById(R.id.msgs_count);
			holder.subjectView = (TextView) view.findViewById(R.id.subject);
			view.setTag(holder);
			return view;
			}

		/**
		 * getColumnIndexOrThrow throws IllegalArgumentException for a missing column. The catch
		 * logs it and leaves that index and all later ones at their previous values, which start
		 * at 0.
		 */
		private void initColumnIndices()
			{
			try
				{
				idColumn = cursor.getColumnIndexOrThrow("_id");
				messageCountColumn = cursor.getColumnIndexOrThrow("message_count");
				dateColumn = cursor.getColumnIndexOrThrow("date");
				snippetColumn = cursor.getColumnIndexOrThrow("snippet");
				snippetCsColumn = cursor.getColumnIndexOrThrow("snippet_cs");
				recipientIdsColumn = cursor.getColumnIndexOrThrow("recipient_ids");
				}
			catch (IllegalArgumentException e)
				{
				LOG.error("column not exist in the cusor, " + e.getMessage());
				}
			}

		/**
		 * Holds the row's child views in the view tag, so recycled rows skip the findViewById
		 * calls.
		 */
		private class ViewHolder
			{
			public TextView dateView;

			public TextView fromView;

			public TextView msgCountView;

			public TextView subjectView;
			}

		/**
		 * The caller must have moved the cursor to the row first; getView does this just before
		 * binding.
		 */
		private void bindView(View view, Context context, Cursor cursor, int position)
			{
			ViewHolder holder = (ViewHolder) view.getTag();
			String recipientIds = cursor.getString(recipientIdsColumn);

			int msgCount = cursor.getInt(messageCountColumn);
			String snippet = cursor.getString(snippetColumn);
			long date = cursor.getLong(dateColumn);
			int snippetCs = cursor.getInt(snippetCsColumn);

			TextView dateView = holder.dateView;
			dateView.setVisibility(View.VISIBLE);
			// Each bind resets the date width to wrap content.
			ViewGroup.LayoutParams lp = dateView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			dateView.setLayoutParams(lp);

			TextView fromView = holder.fromView;
			// The sender line shows only the first recipient's name, so a group conversation shows
			// one name; an empty or unparsable list leaves the line blank.
			RecipientList recipientIdSet = RecipientList.fromRecipientIds(recipientIds, true);

			if (recipientIdSet != null && recipientIdSet.size() > 0)
				{
				RecipientContact contact = RecipientContact.get(recipientIdSet.getEntries()[0], false);
				fromView.setText(contact.getName());
				}
			else
				{
				fromView.setText("");
				}

			// Example: a count of 12 is shown as "(12)".
			holder.msgCountView.setText("(" + msgCount + ")");

			TextView subjectView = holder.subjectView;
			// The snippet is decoded with its stored charset; an empty result falls back to the
			// no-subject string.
			String subject = MessageUtils.extractEncStr(snippet, snippetCs);
			if (TextUtils.isEmpty(subject))
				{
				subject = context.getString(R.string.no_subject_view);
				}

			subjectView.setText(subject);

			// Messages dated today show the time; older ones show the date.
			String dateText =
					DateUtils.isToday(date) ? CommonUtils.formatTime(date) : CommonUtils.formatDate(date);
			dateView.setText(dateText);
			}

		/**
		 * Moves the shared cursor to the position. It returns a contact only when there is exactly
		 * one recipient, and null when there is no cursor, several recipients, or an unparsable
		 * list.
		 */
		public RecipientContact getConversationAt(int position)
			{
			RecipientContact conv = null;
			if (cursor != null)
				{
				cursor.moveToPosition(position);
				RecipientList recipientIdSet =
						RecipientList.fromRecipientIds(cursor.getString(recipientIdsColumn), true);

				if (recipientIdSet != null && recipientIdSet.size() == 1)
					{
					conv = RecipientContact.get(recipientIdSet.getEntries()[0], false);
					}
				}
			return conv;
			}

		void setLoadingMode(boolean loadingMode)
			{
			this.loadingMode = loadingMode;
			}

		public int getCount()
			{
			return cursor == null ? 0 : cursor.getCount();
			}

		public Object getItem(int position)
			{
			return getConversationAt(position);
			}

		public long getItemId(int position)
			{
			// The row position serves as the item id.
			return position;
			}

		public View getView(int position, View convertView, ViewGroup viewGroup)
			{
			View view = convertView;
			// A recycled view is reused only if it carries a ViewHolder tag.
			if (view == null || view.getTag() == null)
				{
				view = newView(ConvImportActivity.this, viewGroup);
				}

			cursor.moveToPosition(position);
			bindView(view, ConvImportActivity.this, cursor, position);
			return view;
			}

		public boolean isEmpty()
			{
			// While loading, the adapter never reports empty; afterwards the real count decides.
			return loadingMode ? false : super.isEmpty();
			}

		/**
		 * Swapping in the same cursor does nothing. Otherwise the old cursor is closed; a new
		 * non-null cursor gets fresh indices and a data-changed notice, while null invalidates the
		 * list.
		 */
		public void swapCursor(Cursor cursor)
			{
			if (cursor != this.cursor)
				{
				if (this.cursor != null)
					{
					this.cursor.close();
					}
				this.cursor = cursor;
				if (cursor != null)
					{
					initColumnIndices();
					notifyDataSetChanged();
					}
				else
					{
					notifyDataSetInvalidated();
					}
				}
			}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount)
			{
			}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			// When scroll control is on, head loading is paused during a fling and resumed on any
			// other scroll state.
			if (scrollControlEnabled)
				{
				switch (scrollState)
					{
					case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						{
						scrollController.pause();
						break;
						}
					default:
						{
						scrollController.resume();
						}
					}
				}
			}
		}

	private class LoadCursorTask extends AsyncTask<Void, Void, Cursor>
		{
		@Override
		protected Cursor doInBackground(Void... args)
			{
			return SmsPduParser.queryConversations(appContext);
			}

		@Override
		protected void onPostExecute(Cursor cursor)
			{
			// Loading mode is turned off before the swap, so an empty result can show the empty
			// view.
			adapter.setLoadingMode(false);
			adapter.swapCursor(cursor);
			}
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		// Guards against a position beyond the cursor's rows.
		if (adapter.getCount() > position)
			{
			RecipientContact conv = adapter.getConversationAt(position);
			if (conv != null)
				{
				Intent i = new Intent(this, ContactEditActivity.class);
				// A positive contact id means an existing contact is imported by id; otherwise the
				// conversation's number starts a new insert.
				if (conv.getContactId() > 0)
					{
					long contactId = conv.getContactId();
					i.setAction("ActionImport");
					i.putExtra("ContactId", contactId);
					}
				else
					{
					String number = conv.getNumber();
					i.setAction(Intent.ACTION_INSERT);
					i.putExtra("PhoneNumber", number);
					}

				startActivityForResult(i, ContactDetailActivity.REQUEST_EDIT_CONTACT);
				}
			}
		}
	}
