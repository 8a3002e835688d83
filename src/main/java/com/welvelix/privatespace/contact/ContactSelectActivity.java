/*
 * Multi-select picker over the filtered contact list. onCreate builds the data manager and title
 * bar, restores or creates the selection holder, sets up the list, and then starts a background
 * load. Selections are kept by list position in SelectedPhonesHandler, which travels through saved
 * state so they survive recreation. OK returns the chosen ConciseContact array under
 * "bundleSelectedPhones" with RESULT_OK, while Cancel returns RESULT_CANCELED. The title shows the
 * selected count and the loaded contact count, and it is refreshed after each load and each
 * toggle.
 */
package com.welvelix.privatespace.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.privatespace.contact.ContactDataManager.ContactListData;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.contact.view.CheckableContactItemView;
import com.welvelix.privatespacefree.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the adapter's SelectionChecker, so the adapter asks this activity which positions to
 * draw as checked.
 */
public class ContactSelectActivity extends ThinkActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ContactAdapter.SelectionChecker
	{
	private ContactAdapter contactAdapter;

	private ContactDataManager dataManager;

	private TextView titleView;

	private Button okButton;

	private Button cancelButton;

	private SelectedPhonesHandler selectedHandler;

	/**
	 * Assigned on the background thread in LoadContactsTask and read on item clicks to fetch the
	 * contact at a position.
	 */
	private ContactListData contactListData;

	/**
	 * Stays 0 until loading finishes; after that it holds data.getCount() for the title.
	 */
	private int contactCount;

	/**
	 * Parcelable selection set keyed by position; it is written with writeMap and read back with
	 * readHashMap using ConciseContact's class loader.
	 */
	public static class SelectedPhonesHandler implements Parcelable
		{

		public int size()
			{
			return selectedContacts.size();
			}

		// Selected contacts keyed by their list position
		private Map<Integer, ConciseContact> selectedContacts = new HashMap<Integer, ConciseContact>();

		@Override
		public int describeContents()
			{
			return 0;
			}

		@Override
		public void writeToParcel(Parcel dest, int flags)
			{
			dest.writeMap(selectedContacts);
			}

		public static final Parcelable.Creator<SelectedPhonesHandler> CREATOR = new Parcelable.Creator<SelectedPhonesHandler>()
		{
			@Override
			public SelectedPhonesHandler[] newArray(int size)
				{
				return null;
				}

			@Override
			public SelectedPhonesHandler createFromParcel(Parcel source)
				{
				// A new handler is filled from the parcel, replacing its empty map.
				SelectedPhonesHandler handler = new SelectedPhonesHandler();
				handler.readFromParcel(source);
				return handler;
				}
		};

		public void readFromParcel(Parcel source)
			{
			selectedContacts = source.readHashMap(ConciseContact.class.getClassLoader());
			}

		public boolean isSelected(int position)
			{
			return selectedContacts.containsKey(position);
			}

		/**
		 * The first contact stored at a position wins, so adding the same position again keeps the
		 * existing entry.
		 */
		public void addContact(int position, ConciseContact contact)
			{
			if (!selectedContacts.containsKey(position))
				{
				selectedContacts.put(position, contact);
				}
			}

		public void removeContact(int position)
			{
			selectedContacts.remove(position);
			}

		/**
		 * The array follows HashMap iteration order, not list order; for example, picks at
		 * positions 5 and 2 may come back in either order.
		 */
		public ConciseContact[] getSelectedContacts()
			{
			ConciseContact[] contacts = new ConciseContact[this.size()];
			int i = 0;
			for (ConciseContact contact : selectedContacts.values())
				{
				contacts[i] = contact;
				i++;
				}
			return contacts;
			}
		}

	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		dataManager = new ContactDataManager(this);
		setContentView(R.layout.activity_contact_select);

		initTitleBar();

		// The key here matches the one written in onSaveInstanceState, so selections made before
		// recreation are kept.
		if (savedInstanceState != null)
			{
			selectedHandler = savedInstanceState.getParcelable("bundleSelectedPhonesHandler");
			}
		else
			{
			selectedHandler = new SelectedPhonesHandler();
			}

		// initListView creates contactAdapter, which loadContacts uses immediately, so these two
		// calls must stay in this order.
		initListView();
		loadContacts();
		}

	private void loadContacts()
		{
		contactAdapter.setLoadingMode(true);
		new LoadContactsTask().execute();
		}

	@Override
	public boolean isContactSelected(int position)
		{
		return selectedHandler.isSelected(position);
		}

	private class LoadContactsTask extends AsyncTask<Void, Void, ContactListData>
		{
		@Override
		protected ContactListData doInBackground(Void... args)
			{
			// Also stores the result in the field that click handling reads.
			contactListData = dataManager.loadFilteredContacts();
			return contactListData;
			}

		@Override
		protected void onPostExecute(ContactListData data)
			{
			contactAdapter.setListData(data);
			contactCount = data.getCount();
			// Example: with nothing selected and 25 contacts loaded, the title is formatted with 0
			// and 25.
			titleView.setText(getString(R.string.title_select_contact, selectedHandler.size(),
					contactCount));
			}
		}

	private void initListView()
		{
		ListView listView = (ListView) findViewById(R.id.contactlistview);
		listView.setDividerHeight(0);
		listView.setOnCreateContextMenuListener(this);

		contactAdapter = new ContactAdapter(this);
		contactAdapter.setSelectionChecker(this);
		listView.setAdapter(contactAdapter);
		listView.setOnScrollListener(contactAdapter);
		listView.setOnItemClickListener(this);
		listView.setSaveEnabled(false);
		}

	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		// Closes the adapter when the activity goes away.
		contactAdapter.close();
		}

	private void initTitleBar()
		{
		ImageButton backButton = (ImageButton) findViewById(R.id.btn_title_left_button);
		// The image back button is hidden; the text Cancel and OK buttons take its place.
		backButton.setVisibility(View.INVISIBLE);

		cancelButton = (Button) findViewById(R.id.btn_title_left_button_txt);
		cancelButton.setText(R.string.btn_cancel);
		cancelButton.setOnClickListener(this);
		cancelButton.setVisibility(Button.VISIBLE);

		okButton = (Button) findViewById(R.id.btn_title_right_button_txt);
		okButton.setVisibility(Button.VISIBLE);
		okButton.setText(R.string.btn_ok);
		okButton.setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.tv_title);
		}

	@Override
	public void onClick(View v)
		{
		// The title buttons are matched by view identity against the stored references.
		if (cancelButton == v)
			{
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
			}
		else if (okButton == v)
			{
			Bundle data = new Bundle();
			data.putParcelableArray("bundleSelectedPhones", selectedHandler.getSelectedContacts());
			Intent result = new Intent();
			result.putExtras(data);
			setResult(Activity.RESULT_OK, result);
			finish();
			return;
			}
		}

	@Override
	protected void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		outState.putParcelable("bundleSelectedPhonesHandler", selectedHandler);
		}

	private void setContactSelected(int position, boolean selected)
		{
		if (selected)
			{
			// Selecting fetches the ConciseContact from the loaded list data at click time;
			// deselecting only drops the position key.
			selectedHandler.addContact(position, contactListData.getContactAt(this, position));
			}
		else
			{
			selectedHandler.removeContact(position);
			}
		// Example: after the third pick out of 25 contacts, the title receives 3 and 25.
		titleView.setText(getString(R.string.title_select_contact, selectedHandler.size(),
				contactCount));
		}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
		// Flips the current state. The clicked row's checkbox is updated directly, so the whole
		// list does not need a refresh.
		boolean selected = isContactSelected(position);
		setContactSelected(position, !selected);

		if (view instanceof CheckableContactItemView)
			{
			((CheckableContactItemView) view).setChecked(!selected);
			}
		}
	}
