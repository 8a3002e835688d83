package com.welvelix.common.ui.thinklist;

import java.util.List;

/**
 * An adapter for rows of text entry that the user can add to.
 */
public class ThinkListEditAdapter extends ThinkListAdapter {

    public ThinkListEditAdapter(List<ThinkListElement> items) {
        super(items);
    }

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
}
