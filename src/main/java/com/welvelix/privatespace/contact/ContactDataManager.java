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
 * Each field holds the store named by its type: blockRuleDb is a ContactDetailDb, callLogDb is a
 * ContactPhotoDb, and ruleDb is an ExternalContactDb.
 */
public class ContactDataManager implements ContactFinder
	{
	private ContactDb contactDb;

	private ContactDetailDb blockRuleDb;

	private ContactPhotoDb callLogDb;

	private ExternalContactDb ruleDb;

	/**
	 * Position-indexed view over a contacts cursor, with section titles and their start positions
	 * for index display.
	 */
	public interface ContactListData
		{
		ConciseContact getContactAt(Context context, int position);

		long getContactId();

		String[] getSectionTitles();

		int getCount();

		int getSelectedCount();

		int[] getSectionPositions();

		void swapCursor(Cursor cursor);

		void copyDisplayName(Context context, CharArrayBuffer buffer);

		void copyNumber(Context context, CharArrayBuffer buffer);

		void copyName(CharArrayBuffer buffer);

		boolean isSelected(int position);
		}

	public ContactDataManager(Context context)
		{
		contactDb = new ContactDb(context);
		blockRuleDb = new ContactDetailDb(context);
		callLogDb = new ContactPhotoDb(context);
		ruleDb = new ExternalContactDb(context);
		}

	/**
	 * The cursor has to be swapped in before fillSections, which builds the sections from the list
	 * data.
	 */
	public ContactListData loadAllContacts()
		{
		ContactListCursor listData = new ContactListCursor();
		listData.swapCursor(contactDb.queryContacts());
		contactDb.fillSections(listData);
		return listData;
		}

	/**
	 * 1 gives the block-incoming label; any other value gives the allow-incoming label.
	 */
	public static String getCallBlockTypeLabel(Context context, int callBlockType)
		{
		return callBlockType == 1 ? context
				.getString(R.string.call_block_type_block_incoming) : context
				.getString(R.string.call_block_type_allow_incoming);
		}

	/**
	 * A name that CommonUtils.isEmpty treats as empty is replaced by the default string resource.
	 */
	public static String getFromNameOrDefault(Context context, String displayName)
		{
		return CommonUtils.isEmpty(displayName) ? context
				.getString(R.string.default_notification_from_name) : displayName;
		}

	public static String getMessagesNameOrDefault(Context context, String displayName)
		{
		return CommonUtils.isEmpty(displayName) ? context
				.getString(R.string.default_notification_messages) : displayName;
		}

	/**
	 * Same rule as the label: 1 selects the block icon, anything else the allow icon.
	 */
	public static Drawable getBlockIcon(Context context, int blockType)
		{
		Drawable iconIncoming =
				context.getResources().getDrawable(R.drawable.ic_callblock_allow_incoming);
		Drawable icon =
				blockType == 1 ? context
						.getResources().getDrawable(R.drawable.ic_callblock_block_incoming)
						: context.getResources().getDrawable(R.drawable.ic_callblock_allow_incoming);
		return icon;
		}

	// 1 blocks all, 2 allows all, anything else is the normal rule
	public static Drawable getGlobalRuleIcon(Context context, int blockType)
		{
		Drawable iconIncoming =
				context.getResources().getDrawable(R.drawable.ic_global_callblock_normal_rule);
		Drawable icon =
				blockType == 1 ? context
						.getResources().getDrawable(R.drawable.ic_title_global_call_block_block_all_select)
						: blockType == 2 ? context
								.getResources()
								.getDrawable(R.drawable.ic_title_global_call_block_allow_all_select)
								: context.getResources().getDrawable(
										R.drawable.ic_title_global_call_block_normal_select);
		return icon;
		}

	public static Drawable getGrayBlockIcon(Context context, int blockType)
		{
		Drawable iconIncoming =
				context.getResources().getDrawable(R.drawable.ic_callblock_allow_incoming_gray);
		Drawable icon =
				blockType == 1 ? context
						.getResources().getDrawable(R.drawable.ic_callblock_block_incoming_gray)
						: context.getResources()
								.getDrawable(R.drawable.ic_callblock_allow_incoming_gray);
		return icon;
		}

	public Set<String> getAllNumbers()
		{
		return contactDb.getAllNumbers();
		}

	public Contact getBlockRuleById(long id)
		{
		return blockRuleDb.get(id);
		}

	/**
	 * Returns null rather than an empty list when the rule is null or has no items, so callers
	 * must check.
	 */
	public List<Pair<String, String>> getBlockRuleItems(Contact rule)
		{
		if (rule != null && rule.getItems() != null && rule.getItems().size() > 0)
			{
			return blockRuleDb.getItemPairs(rule);
			}
		return null;
		}

	/**
	 * Same order as loadAllContacts: swap the cursor in, then fill sections from it.
	 */
	public ContactListData loadFilteredContacts()
		{
		ContactListCursor contactListData = new ContactListCursor();
		contactListData.swapCursor(contactDb.queryFilteredContacts());
		contactDb.fillFilteredSections(contactListData);
		return contactListData;
		}

	public long insertBlockRule(Contact rule)
		{
		long ruleId = blockRuleDb.insert(rule);
		return ruleId;
		}

	public boolean updateBlockRule(com.welvelix.privatespace.contact.model.Contact rule)
		{
		return blockRuleDb.update(rule);
		}

	public boolean hasBlockRule(long id)
		{
		callLogDb.delete(callLogDb.get(id));
		return blockRuleDb.delete(id);
		}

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
	 * False when ContactDetailDb has no record for the id. Otherwise the result is ruleDb.save,
	 * given that record and the ContactPhotoDb entry with the same id.
	 */
	public boolean isRuleApplicable(long contactId)
		{
		boolean applicable = false;
		Contact contactRule = blockRuleDb.get(contactId);
		if (contactRule == null)
			{
			applicable = false;
			}
		else
			{
			applicable = ruleDb.save(contactRule,callLogDb.get(contactId));
			}
		return applicable;
		}

	/**
	 * A photo object without a photo is deleted, and this counts as success. Otherwise an update
	 * is tried first. Insert is used only when update returns false, and it succeeds on a positive
	 * row id.
	 */
	public boolean saveContactRule(ContactPhoto contactPhoto)
		{
		boolean result = false;
		if (!contactPhoto.hasPhoto())
			{
			callLogDb.delete(contactPhoto);
			result = true;
			}
		else
			{
			boolean exists = callLogDb.update(contactPhoto);
			if (exists)
				{
				result = true;
				}
			else
				{
				result = callLogDb.insert(contactPhoto) > 0;
				}
			}
		return result;
		}

	public ContactPhoto loadContactRuleById(long id)
		{
		return ruleDb.getPhoto(id);
		}

	/**
	 * prepare runs after the cursor is swapped in, since it works on the list data.
	 */
	public ContactListData loadAllRules()
		{
		ExternalContactListCursor listData = new ExternalContactListCursor();
		listData.swapCursor(ruleDb.queryContacts());
		listData.prepare();
		return listData;
		}

	@Override
	public ContactPhoto getContactRule(long id)
		{
		return callLogDb.get(id);
		}

	public ArrayList<ContactPhoto> getRulesByIds(ArrayList<Long> ids)
		{
		return callLogDb.getByIds(ids);
		}

	public boolean removeBlockRule(long id)
		{
		return ruleDb.delete(id);
		}

	public long insertContactRule(ContactPhoto photo)
		{
		long rtn = callLogDb.insert(photo);
		return rtn;
		}

	public Contact loadBlockRule(long id)
		{
		return ruleDb.getContact(id);
		}
	}
