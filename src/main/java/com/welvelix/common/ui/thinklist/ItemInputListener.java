/*
 * ThinkListEditAdapter implements this to drop the row at the given position.
 */
package com.welvelix.common.ui.thinklist;

/**
 * Told when the remove button of an input row is clicked.
 */
public interface ItemInputListener {
    void onRemoveClick(int position);
}
