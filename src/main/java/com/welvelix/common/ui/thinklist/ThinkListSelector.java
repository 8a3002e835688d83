/*
 * An adapter over ThinkListElement rows that starts with a given selected index; select(int) is a
 * public entry to setSelectedIndex.
 */
package com.welvelix.common.ui.thinklist;

import java.util.List;

/**
 * An adapter that checks one row.
 */
public class ThinkListSelector extends ThinkListAdapter {

    public ThinkListSelector(List<ThinkListElement> items, int selectedIndex) {
        super(items, selectedIndex);
    }

    public void select(int index) {
        setSelectedIndex(index);
    }
}
