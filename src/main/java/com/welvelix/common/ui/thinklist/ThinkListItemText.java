/*
 * A ThinkListItem subclass that adds nothing; it only forwards the id and title.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;

/**
 * Another name for the action row ThinkListItem.
 */
public class ThinkListItemText extends ThinkListItem {
    public ThinkListItemText(Context context, int id, String title) {
        super(context, id, title);
    }
}
