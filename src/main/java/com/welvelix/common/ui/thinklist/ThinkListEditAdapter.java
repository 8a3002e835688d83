/*
 * Adds two hooks to ThinkListAdapter: before each rebuild it registers itself as every input row's
 * listener, and its removal callback edits the list and rebuilds at once.
 */
package com.welvelix.common.ui.thinklist;

import java.util.List;

/**
 * An adapter for rows of text entry that the user can add to, and remove through each row's
 * remove button.
 */
public class ThinkListEditAdapter extends ThinkListAdapter implements ItemInputListener {

    public ThinkListEditAdapter(List<ThinkListElement> items) {
        super(items);
    }

    /**
     * Appended at the end and shown only after the next notifyDataSetChanged().
     */
    public void addItem(ThinkListEditItem item) {
        items.add(item);
    }

    /** Stores the text typed so far into each entry row, so binding again keeps it. */
    public void commitEdit() {
        for (ThinkListElement item : items) {
            if (item instanceof ThinkListItemInput) {
                ((ThinkListItemInput) item).commitText();
            }
        }
    }

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Registering on every rebuild covers rows added since the last one.
        for (ThinkListElement item : items) {
            if (item instanceof ThinkListItemInput) {
                ((ThinkListItemInput) item).setItemListener(this);
            }
        }
        super.notifyDataSetChanged();
    }

    /** The last row stays: the callers' add buttons read the type of the last row. */
    @Override
    public void onRemoveClick(int position) {
        // With one row left, the click is ignored: nothing is removed and nothing redraws.
        if (items.size() > 1) {
            removeItem(position);
            notifyDataSetChanged();
        }
    }
}
