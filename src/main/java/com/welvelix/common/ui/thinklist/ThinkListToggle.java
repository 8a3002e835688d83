/*
 * A toggle row that adapts the package-level ToggleButtonClickListener to ToggleClickListener,
 * adding the row view and position to each callback. onToggleRequested gets the pre-flip state
 * unchanged. onToggleChanged gets the state the parent reports after the flip.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;

/**
 * A toggle row whose listener gets the row and its position.
 */
public class ThinkListToggle extends ThinkListItemViewToggle {

    public interface ToggleClickListener {
        /** Asked with the state before the flip; false keeps the state. */
        boolean onToggleRequested(View view, int position, int id, boolean checked);

        void onToggleChanged(View view, int position, int id, boolean checked);
    }

    public ThinkListToggle(Context context, int id, String title, boolean checked) {
        super(context, id, title, checked);
    }

    public void setToggleButtonClickListener(final ToggleClickListener l) {
        setToggleButtonClickListener(new ToggleButtonClickListener() {
            @Override
            public boolean shouldToggle(int id, boolean checked) {
                // shouldToggle carries no position, so getPosition() supplies it; the state is
                // passed on without change.
                return l.onToggleRequested(ThinkListToggle.this, getPosition(), id, checked);
            }

            @Override
            public void onToggleButtonClick(int position, int id, boolean checked) {
                // Uses the position the parent passes, not getPosition().
                l.onToggleChanged(ThinkListToggle.this, position, id, checked);
            }
        });
    }
}
