/*
 * Defines the listener hook that clickable rows accept, with a listener class whose two callbacks
 * are empty.
 */
package com.welvelix.common.ui.thinklist;

import android.view.View;

/**
 * A row that reports clicks. A click calls both methods of the listener, so a listener overrides
 * the one it uses.
 */
public interface ThinkListClickable {

    void setThinkItemClickListener(ThinkItemClickListener listener);

    abstract class ThinkItemClickListener {
        public void onThinkItemClick(View view, int position, int id) {
        }

        public void onItemClick(View view, int position, int id) {
        }
    }

    /**
     * Adds nothing to ThinkItemClickListener; it is the same listener under another name.
     */
    abstract class ItemClickListener extends ThinkItemClickListener {
    }
}
