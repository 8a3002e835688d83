/*
 * Keeps a caller-supplied list of rows and, when notified, rebuilds the linked ThinkList from
 * scratch. Insert and remove calls only edit the list, and nothing shows until
 * notifyDataSetChanged() or refresh(). Selection, divider, clickability and tip-listener settings
 * reach the rows only then, and each row's bound flag decides whether its bindView() runs.
 */
package com.welvelix.common.ui.thinklist;

import java.util.List;

/**
 * Holds the rows of a ThinkList. Changes to the rows show after notifyDataSetChanged(), which lays
 * the rows out again in order, tells each its position and binds rows not bound yet.
 */
public class ThinkListAdapter {

    public interface TipClickListener {
        void onItemTipClick(ThinkListElement item, int position, String title);
    }

    protected final List<ThinkListElement> items;

    /** Index of the checked row, or -1 when the list shows no selection. */
    private int selectedIndex;

    private boolean dividerVisible = true;

    private boolean selectable = true;

    private TipClickListener tipClickListener;

    /**
     * Set by ThinkList.setAdapter(); while it is null, notifyDataSetChanged() does nothing.
     */
    ThinkList list;

    public ThinkListAdapter(List<ThinkListElement> items) {
        this(items, -1);
    }

    public ThinkListAdapter(List<ThinkListElement> items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    public int getCount() {
        return items.size();
    }

    public ThinkListElement getItem(int position) {
        return items.get(position);
    }

    /** Returns null when no row has the id. */
    public ThinkListElement getItemById(int id) {
        int position = getItemPosition(id);
        return position < 0 ? null : items.get(position);
    }

    /** Returns -1 when no row has the id. */
    public int getItemPosition(int id) {
        // A linear scan that stops at the first match, so with duplicate ids the later rows are
        // never found.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The list passed to the constructor is the adapter's own storage, so edits here also change
     * the caller's list.
     */
    public void insertItem(int position, ThinkListElement item) {
        items.add(position, item);
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    public void removeItemById(int id) {
        int position = getItemPosition(id);
        if (position >= 0) {
            items.remove(position);
        }
    }

    /**
     * The next notifyDataSetChanged() binds every row again, so each shows its stored state.
     */
    public void beginUpdate() {
        for (ThinkListElement item : items) {
            item.bound = false;
        }
    }

    public void notifyDataSetChanged() {
        if (list == null) {
            return;
        }
        // Every row is detached and re-added in list order, so inserts and removals show up with
        // correct positions.
        list.removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            ThinkListElement item = items.get(i);
            item.setPosition(i);
            item.tipClickListener = tipClickListener;
            // A row bound once keeps its views as they are, and later style changes wait for
            // beginUpdate().
            if (!item.bound) {
                item.bindView();
                item.bound = true;
            }
            // Clickability is only ever switched off here, never back on, even if
            // setSelectable(true) follows.
            if (!selectable) {
                item.setClickable(false);
            }
            // Example: with selectedIndex 1 and three rows, only row 1 gets setChecked(true) and
            // the others get false.
            if (selectedIndex >= 0) {
                item.setChecked(i == selectedIndex);
            }
            // The last row never gets a divider: with three rows, only positions 0 and 1 show one.
            item.setDividerVisible(dividerVisible && i < items.size() - 1);
            list.addView(item);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setDividerVisible(boolean dividerVisible) {
        this.dividerVisible = dividerVisible;
    }

    /** Rows of a list that is not selectable do not react to clicks as a whole. */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setTipClickListener(TipClickListener tipClickListener) {
        this.tipClickListener = tipClickListener;
    }
}
