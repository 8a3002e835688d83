/*
 * A ThinkListItem subclass that only forwards the id and title to its parent.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;

/**
 * Another name for the action row ThinkListItem.
 */
public class ThinkTextItem extends ThinkListItem {
    public ThinkTextItem(Context context, int id, String title) {
        super(context, id, title);
    }
}
