/*
 * Binds rows from a ContactDataManager.ContactListData, which it owns: setData closes the previous
 * data's cursor and release closes the current one. getView moves the data to a row's position and
 * copies name and number into reused char buffers. The data's section start positions drive
 * getSectionForPosition, getPositionForSection, the in-row headers and the pinned header. The
 * adapter learns its list only in onScroll, so fast-scroll and pinned-header updates wait for a
 * first scroll callback. onScrollStateChanged pauses photo loading during flings.
 */
package com.welvelix.privatespace.contact;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.welvelix.privatespace.contact.db.ContactListCursor;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.contact.view.CheckableContactItemView;
import com.welvelix.privatespace.contact.view.PinnedHeaderListView;

/**
 * Rows of a contact list (ContactListData): the section header on each section's first row, the
 * head photo (with a head loader), name, number, the call-block icon (with an item click
 * listener; grey while a global call-block mode is on) and a check box (with a selection
 * checker). It is also the list's section index, pinned-header adapter and scroll listener.
 */
public class ContactAdapter extends BaseAdapter implements AbsListView.OnScrollListener, SectionIndexer,
        PinnedHeaderListView.PinnedHeaderAdapter {

    /** The tag of each row. */
    public static class ContactItemHolder {
        public long contactId;
        /**
         * Rewritten on every bind, so a recycled row's icon click reports the row it shows now.
         */
        public int position;
    }

    /** A tap on a row's call-block icon. */
    public interface ContactItemClickListener {
        /**
         * view is the tapped icon; position is the row it was last bound to.
         */
        void onItemClick(View view, int position);
    }

    public interface SelectionChecker {
        /**
         * Asked once per bound row; true shows that row's check box checked.
         */
        boolean isContactSelected(int position);
    }

    private final Context context;
    /**
     * Owned here: its cursor is closed when the data is replaced or released.
     */
    private ContactDataManager.ContactListData data;
    /**
     * True hides the empty view and the pinned header until setData clears it.
     */
    private boolean loading;
    private boolean sectionsEnabled;
    private boolean fastScrollEnabled;
    private ContactHeadLoader headLoader;
    private ContactItemClickListener itemClickListener;
    private SelectionChecker selectionChecker;
    /**
     * 0 means normal rules; any other value greys every block icon.
     */
    private int callBlockFilter;
    /**
     * Null until the first onScroll call supplies the list.
     */
    private AbsListView listView;
    /**
     * Indexed by icon type: 1 when the row's call-block type is 1, 0 for every other type.
     */
    private final Drawable[] blockIcons = new Drawable[2];
    private final Drawable[] grayBlockIcons = new Drawable[2];
    /**
     * Reused for every row; getView turns the copied chars into a new String at once, so the next
     * row can overwrite them.
     */
    private final CharArrayBuffer nameBuffer = new CharArrayBuffer(64);
    private final CharArrayBuffer numberBuffer = new CharArrayBuffer(64);

    public ContactAdapter(Context context) {
        this.context = context;
    }

    /** Loads the call-block icons of the rows (allow and block, normal and grey). */
    public void init() {
        for (int type = 0; type < 2; type++) {
            blockIcons[type] = ContactDataManager.getBlockIcon(context, type);
            grayBlockIcons[type] = ContactDataManager.getGrayBlockIcon(context, type);
        }
    }

    /** Shows the data, ends the loading state and closes the cursor of the data it replaces. */
    public void setData(ContactDataManager.ContactListData data) {
        // Passing the same object again keeps its cursor open; only a different object closes the
        // old one.
        if (this.data != null && this.data != data) {
            this.data.swapCursor(null);
        }
        this.data = data;
        loading = false;
        notifyDataSetChanged();
        // Refreshes the pinned header for the new data once the list is known.
        if (listView instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) listView).configureHeaderView(listView.getFirstVisiblePosition());
        }
    }

    public void setListData(ContactDataManager.ContactListData data) {
        setData(data);
    }

    /** While loading, the list does not count as empty, so its empty view stays hidden. */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setLoadingMode(boolean loading) {
        setLoading(loading);
    }

    public void setSectionsEnabled(boolean enabled) {
        sectionsEnabled = enabled;
    }

    public void setShowHeaders(boolean enabled) {
        setSectionsEnabled(enabled);
    }

    public boolean hasSections() {
        return sectionsEnabled;
    }

    public boolean isPinnedHeaderEnabled() {
        return hasSections();
    }

    public void setFastScrollEnabled(boolean enabled) {
        fastScrollEnabled = enabled;
        // Applied now if the list is known; otherwise onScroll applies it when the list first
        // reports.
        if (listView != null) {
            listView.setFastScrollEnabled(enabled);
        }
    }

    public void setHeadLoader(ContactHeadLoader headLoader) {
        this.headLoader = headLoader;
    }

    public void setItemClickListener(ContactItemClickListener listener) {
        itemClickListener = listener;
    }

    /** The global call-block mode: 0 normal rules; otherwise the rows' icons are grey. */
    public void setCallBlockFilter(int globalMode) {
        callBlockFilter = globalMode;
        // Redraws so every visible icon switches colour at once.
        notifyDataSetChanged();
    }

    public void setSelectionChecker(SelectionChecker checker) {
        selectionChecker = checker;
    }

    public ConciseContact getContactAt(int position) {
        // Null when no data has been set.
        return data == null ? null : data.getContactAt(context, position);
    }

    /** Closes the cursor. */
    public void release() {
        if (data != null) {
            data.swapCursor(null);
        }
    }

    public void close() {
        release();
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.getCount();
    }

    @Override
    public boolean isEmpty() {
        // With super.isEmpty meaning getCount() == 0: 0 rows while loading is not empty, but 0
        // rows after setData is.
        return !loading && super.isEmpty();
    }

    @Override
    public Object getItem(int position) {
        return getContactAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckableContactItemView row;
        // Only rows of this adapter's own type are reused; anything else is replaced.
        if (convertView instanceof CheckableContactItemView) {
            row = (CheckableContactItemView) convertView;
        } else {
            row = new CheckableContactItemView(context);
            row.setTag(new ContactItemHolder());
            // Attached once per new row; the position is read from the holder at click time, so it
            // stays right after recycling.
            row.blockView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(v, ((ContactItemHolder) ((View) v.getTag()).getTag()).position);
                    }
                }
            });
            // The icon points back to its row, whose tag is the holder: icon tag, then row, then
            // holder.
            row.blockView.setTag(row);
        }
        ContactItemHolder holder = (ContactItemHolder) row.getTag();
        holder.position = position;
        // With no data, or a position the data cannot reach, the row is returned with only its
        // position updated.
        if (data == null || !data.moveToPosition(position)) {
            return row;
        }
        holder.contactId = data.getContactId();
        data.copyDisplayName(context, nameBuffer);
        row.nameView.setText(new String(nameBuffer.data, 0, nameBuffer.sizeCopied));
        data.copyNumber(context, numberBuffer);
        row.numberView.setText(new String(numberBuffer.data, 0, numberBuffer.sizeCopied));
        // An empty number hides its line.
        row.numberView.setVisibility(numberBuffer.sizeCopied > 0 ? View.VISIBLE : View.GONE);

        int section = getSectionForPosition(position);
        // A row shows a header only as the first row of its section. Example: with section starts
        // {0, 3, 7}, row 3 is in section 1, which starts at 3, so it shows the header; row 4 does
        // not.
        boolean header = getSections().length > 0 && getPositionForSection(section) == position;
        row.sectionHeader.setVisibility(header ? View.VISIBLE : View.GONE);
        // The title is set only when the row has a title view.
        if (header && row.sectionTitle != null) {
            row.sectionTitle.setText(getSections()[section].toString());
        }

        row.headView.setVisibility(headLoader != null ? View.VISIBLE : View.GONE);
        if (headLoader != null) {
            headLoader.loadContactHead(row.headView, holder.contactId);
        }

        // The icon needs both a click listener and a cursor-backed list that can report the
        // call-block type.
        boolean blockIcon = itemClickListener != null && data instanceof ContactListCursor;
        row.blockView.setVisibility(blockIcon ? View.VISIBLE : View.GONE);
        if (blockIcon) {
            // Loads the icons here if init was never called.
            if (blockIcons[0] == null) {
                init();
            }
            // Call-block type 1 picks icon 1; every other type picks icon 0.
            int type = ((ContactListCursor) data).getCallBlockType() == 1 ? 1 : 0;
            row.blockView.setImageDrawable(callBlockFilter != 0 ? grayBlockIcons[type] : blockIcons[type]);
        }

        row.checkBox.setVisibility(selectionChecker != null ? View.VISIBLE : View.GONE);
        if (selectionChecker != null) {
            row.setChecked(selectionChecker.isContactSelected(position));
        }
        return row;
    }

    @Override
    public Object[] getSections() {
        // With sections off there are none, which also turns off in-row and pinned headers.
        return sectionsEnabled && data != null ? data.getSectionTitles() : new String[0];
    }

    @Override
    public int getPositionForSection(int section) {
        int[] positions = data == null ? new int[0] : data.getSectionPositions();
        // The section is clamped into range: with starts {0, 3, 7}, section 5 maps to 7 and -1 to
        // 0. With no starts the result is 0.
        return positions.length == 0 ? 0 : positions[Math.max(0, Math.min(section, positions.length - 1))];
    }

    @Override
    public int getSectionForPosition(int position) {
        int[] positions = data == null ? new int[0] : data.getSectionPositions();
        int section = 0;
        // Walks to the last section starting at or before position: with {0, 3, 7}, position 5
        // gives 1 and position 9 gives 2.
        while (section + 1 < positions.length && positions[section + 1] <= position) {
            section++;
        }
        return section;
    }

    @Override
    public int getPinnedHeaderState(int position) {
        Object[] sections = getSections();
        // No pinned header while loading, for a negative position, with no rows or with sections
        // off.
        if (loading || position < 0 || getCount() == 0 || sections.length == 0) {
            return PINNED_HEADER_GONE;
        }
        int next = getSectionForPosition(position) + 1;
        // Pushed up when the row below starts the next section. With {0, 3, 7}, position 6 has
        // next section 2 starting at 7, so the header is pushed up; at position 5 it stays
        // visible.
        return next < sections.length && getPositionForSection(next) == position + 1 ? PINNED_HEADER_PUSHED_UP
                : PINNED_HEADER_VISIBLE;
    }

    @Override
    public void configurePinnedHeader(View header, int position) {
        TextView title = CheckableContactItemView.findTextView(header);
        Object[] sections = getSections();
        if (title != null && sections.length > 0) {
            // Shows the title of the section that the given position belongs to.
            title.setText(sections[getSectionForPosition(position)].toString());
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The first scroll callback, or one from a different list, binds the adapter to that list
        // and applies the stored fast-scroll setting.
        if (listView != view) {
            listView = view;
            view.setFastScrollEnabled(fastScrollEnabled);
        }
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (headLoader != null) {
            // A fling pauses photo reads; any other scroll state resumes them, starting the reads
            // queued meanwhile.
            if (scrollState == SCROLL_STATE_FLING) {
                headLoader.pause();
            } else {
                headLoader.resume();
            }
        }
    }
}
