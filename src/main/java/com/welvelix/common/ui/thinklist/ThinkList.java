/*
 * Adds every row as a child view of a vertical LinearLayout; the adapter does the rebuilding.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A vertical list of rows, shown from a ThinkListAdapter. It is no ListView, so it can sit in a
 * scroll view with other content.
 */
public class ThinkList extends LinearLayout {

    private ThinkListAdapter adapter;

    public ThinkList(Context context) {
        this(context, null);
    }

    public ThinkList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setAdapter(ThinkListAdapter adapter) {
        this.adapter = adapter;
        // Links the adapter back to this list, which its notifyDataSetChanged() needs in order to
        // add rows; without the link that method returns at once.
        adapter.list = this;
        adapter.notifyDataSetChanged();
    }

    public ThinkListAdapter getAdapter() {
        return adapter;
    }
}
