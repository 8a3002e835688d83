/*
 * A toggle row with the same adapter shape as ThinkListToggle, except that canToggle is asked with
 * the proposed new state rather than the current one.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;

/**
 * A toggle row; its listener is asked and told with the state after the flip.
 */
public class ThinkListToggleItem extends ThinkListItemViewToggle {

    public interface ToggleClickListener {
        boolean canToggle(View view, int position, int id, boolean newState);

        void onToggleChanged(View view, int position, int id, boolean newState);
    }

    public ThinkListToggleItem(Context context, int id, String title, boolean checked) {
        super(context, id, title, checked);
    }

    public void setToggleButtonClickListener(final ToggleClickListener l) {
        setToggleButtonClickListener(new ToggleButtonClickListener() {
            @Override
            public boolean shouldToggle(int id, boolean checked) {
                // The negation turns the pre-flip state into the state after the flip: for a row
                // that is on (true), canToggle is asked with false.
                return l.canToggle(ThinkListToggleItem.this, getPosition(), id, !checked);
            }

            @Override
            public void onToggleButtonClick(int position, int id, boolean checked) {
                // No negation here, because the parent already passes the state after the flip.
                l.onToggleChanged(ThinkListToggleItem.this, position, id, checked);
            }
        });
    }
}
