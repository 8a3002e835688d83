/*
 * A key/value row that only hands the key and value to ThinkListIconItem.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;

/**
 * A key/value row: the key as prompt, the value as text.
 */
public class ThinkListItemKeyValue extends ThinkListIconItem {
    public ThinkListItemKeyValue(Context context, int id, String key, String value) {
        super(context, id, key, value);
    }
}
