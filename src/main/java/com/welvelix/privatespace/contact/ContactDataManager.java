/*
 * Fronts four stores: ContactDb serves list queries and number lookups, ContactDetailDb serves
 * full records, ContactPhotoDb serves photos, and ExternalContactDb serves the system address
 * book. Each list loader builds a cursor wrapper and swaps a fresh query cursor into it. Section
 * data is then filled in, by ContactDb or by the wrapper itself, before the wrapper is returned as
 * ContactListData. Static helpers map integer block types to strings and drawables, and supply
 * default names for empty ones. Deleting a contact clears its photo first, and restoring one
 * combines the detail record with the photo stored under the same id.
 */
package com.welvelix.privatespace.contact;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import com.welvelix.common.CommonUtils;
import com.welvelix.privatespace.contact.db.ContactDb;
import com.welvelix.privatespace.contact.db.ContactDetailDb;
import com.welvelix.privatespace.contact.db.ContactListCursor;
import com.welvelix.privatespace.contact.db.ContactPhotoDb;
import com.welvelix.privatespace.contact.db.ExternalContactDb;
import com.welvelix.privatespace.contact.db.ExternalContactListCursor;
import com.welvelix.privatespace.contact.model.Contact;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.contact.model.ContactPhoto;
import com.welvelix.privatespacefree.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * detailDb holds the private contacts' records, photoDb their photos, and systemContactDb is the
 * phone's address book (the system contacts).
 */
public class ContactDataManager implements ContactFinder
	{
	private ContactDb contactDb;

	private ContactDetailDb detailDb;

	private ContactPhotoDb photoDb;

	private ExternalContactDb systemContactDb;

	/**
	 * Read-only view over a swapped-in cursor plus section index data; ContactListCursor and
	 * ExternalContactListCursor are both returned as this type, and the select screen reads rows
	 * from it through getContactAt.
	 */
	public interface ContactListData
		{
		ConciseContact getContactAt(Context context, int position);

		long getContactId();

		String[] getSectionTitles();

		int getCount();

		int getContactCount();

		int[] getSectionPositions();

		/**
		 * The loaders call this first, before any section data is filled in, so the wrapper
		 * already holds its rows when sections are computed.
		 */
		void swapCursor(Cursor cursor);

		void copyDisplayName(Context context, CharArrayBuffer buffer);

		void copyNumber(Context context, CharArrayBuffer buffer);

		void copyName(CharArrayBuffer buffer);

		boolean moveToPosition(int position);
		}

	/**
	 * Each manager builds its own set of the four database helpers from the given context.
	 */
	public ContactDataManager(Context context)
		{
		contactDb = new ContactDb(context);
		detailDb = new ContactDetailDb(context);
		photoDb = new ContactPhotoDb(context);
		systemContactDb = new ExternalContactDb(context);
		}

	/**
	 * Swaps in the full contact query, then has ContactDb fill sections into the same object, so
	 * the caller receives rows and index together.
	 */
	public ContactListData loadAllContacts()
		{
		ContactListCursor listData = new ContactListCursor();
		listData.swapCursor(contactDb.queryContacts());
		contactDb.fillSections(listData);
		return listData;
		}

	/**
	 * Only the value 1 gives the block-incoming label; 0, 2 or any other value falls through to
	 * allow-incoming.
	 */
	public static String getCallBlockTypeLabel(Context context, int callBlockType)
		{
		return callBlockType == 1 ? context
				.getString(R.string.call_block_type_block_incoming) : context
				.getString(R.string.call_block_type_allow_incoming);
		}

	/**
	 * A displayName that CommonUtils.isEmpty rejects is replaced by the default "from" string;
	 * anything else is returned as given.
	 */
	public static String getFromNameOrDefault(Context context, String displayName)
		{
		return CommonUtils.isEmpty(displayName) ? context
				.getString(R.string.default_notification_from_name) : displayName;
		}

	/**
	 * Same empty-name rule as getFromNameOrDefault, but it falls back to the default messages
	 * string.
	 */
	public static String getMessagesNameOrDefault(Context context, String displayName)
		{
		return CommonUtils.isEmpty(displayName) ? context
				.getString(R.string.default_notification_messages) : displayName;
		}

	/**
	 * Uses the same split as getCallBlockTypeLabel: 1 gives the block icon, and every other value
	 * gives the allow icon.
	 */
	public static Drawable getBlockIcon(Context context, int blockType)
		{
		return blockType == 1 ? context
						.getResources().getDrawable(R.drawable.ic_callblock_block_incoming)
						: context.getResources().getDrawable(R.drawable.ic_callblock_allow_incoming);
		}

	// 1 blocks all, 2 allows all, anything else is the normal rule
	public static Drawable getGlobalRuleIcon(Context context, int blockType)
		{
		return blockType == 1 ? context
						.getResources().getDrawable(R.drawable.ic_title_global_call_block_block_all_select)
						: blockType == 2 ? context
								.getResources()
								.getDrawable(R.drawable.ic_title_global_call_block_allow_all_select)
								: context.getResources().getDrawable(
										R.drawable.ic_title_global_call_block_normal_select);
		}

	/**
	 * Gray variants of getBlockIcon, with the same rule: 1 blocks and anything else allows.
	 */
	public static Drawable getGrayBlockIcon(Context context, int blockType)
		{
		return blockType == 1 ? context
						.getResources().getDrawable(R.drawable.ic_callblock_block_incoming_gray)
						: context.getResources()
								.getDrawable(R.drawable.ic_callblock_allow_incoming_gray);
		}

	public Set<String> getAllNumbers()
		{
		return contactDb.getAllNumbers();
		}

	public Contact getContact(long id)
		{
		return detailDb.get(id);
		}

	/**
	 * Returns null rather than an empty list when the contact is null or has no items, so callers
	 * must check.
	 */
	public List<Pair<String, String>> getDuplicateNumbers(Contact contact)
		{
		if (contact != null && contact.getItems() != null && contact.getItems().size() > 0)
			{
			return detailDb.getItemPairs(contact);
			}
		return null;
		}

	/**
	 * Same steps as loadAllContacts, but with the filtered query and filtered sections;
	 * ContactSelectActivity loads its list through this method.
	 */
	public ContactListData loadFilteredContacts()
		{
		ContactListCursor contactListData = new ContactListCursor();
		contactListData.swapCursor(contactDb.queryFilteredContacts());
		contactDb.fillFilteredSections(contactListData);
		return contactListData;
		}

	public long insertContact(Contact contact)
		{
		return detailDb.insert(contact);
		}

	public boolean updateContact(Contact contact)
		{
		return detailDb.update(contact);
		}

	/**
	 * The photo stored under the same id is looked up and removed before the detail record, and
	 * only the detail deletion decides the return value.
	 */
	public boolean deleteContact(long id)
		{
		photoDb.delete(photoDb.get(id));
		return detailDb.delete(id);
		}

	/**
	 * ContactFinder lookups go to ContactDb; findContactStrict is a separate ContactDb call with
	 * its own matching.
	 */
	@Override
	public ConciseContact findContact(String number)
		{
		return contactDb.findContact(number);
		}

	public ConciseContact findContactStrict(String number)
		{
		return contactDb.findContactStrict(number);
		}

	public boolean containsNumber(String number)
		{
		return contactDb.containsNumber(number);
		}

	/**
	 * False when ContactDetailDb has no record for the id. Otherwise the result is
	 * systemContactDb.save, given that record and the ContactPhotoDb entry with the same id.
	 */
	public boolean restoreToSystemContacts(long contactId)
		{
		boolean restored = false;
		Contact contact = detailDb.get(contactId);
		if (contact == null)
			{
			restored = false;
			}
		else
			{
			restored = systemContactDb.save(contact,photoDb.get(contactId));
			}
		return restored;
		}

	/**
	 * When there is no photo, the row is deleted and true is reported whatever the delete did;
	 * otherwise update is tried first, with insert as the fallback. Example: a new photo makes
	 * update return false, insert then returns row id 7, and the result is true; an insert
	 * returning 0 or less gives false.
	 */
	public boolean savePhoto(ContactPhoto contactPhoto)
		{
		boolean result = false;
		if (!contactPhoto.hasPhoto())
			{
			photoDb.delete(contactPhoto);
			result = true;
			}
		else
			{
			boolean exists = photoDb.update(contactPhoto);
			if (exists)
				{
				result = true;
				}
			else
				{
				result = photoDb.insert(contactPhoto) > 0;
				}
			}
		return result;
		}

	public ContactPhoto loadSystemContactPhoto(long id)
		{
		return systemContactDb.getPhoto(id);
		}

	/**
	 * Unlike the private lists, the system list's index comes from the wrapper's own prepare call,
	 * made after the cursor is swapped in.
	 */
	public ContactListData loadSystemContacts()
		{
		ExternalContactListCursor listData = new ExternalContactListCursor();
		listData.swapCursor(systemContactDb.queryContacts());
		listData.prepare();
		return listData;
		}

	/**
	 * ContactFinder photos come from the private photo store, not from the system contacts.
	 */
	@Override
	public ContactPhoto getPhoto(long id)
		{
		return photoDb.get(id);
		}

	public ArrayList<ContactPhoto> getPhotosByIds(ArrayList<Long> ids)
		{
		return photoDb.getByIds(ids);
		}

	public boolean deleteSystemContact(long id)
		{
		return systemContactDb.delete(id);
		}

	public long insertPhoto(ContactPhoto photo)
		{
		return photoDb.insert(photo);
		}

	public Contact loadSystemContact(long id)
		{
		return systemContactDb.getContact(id);
		}
	}
