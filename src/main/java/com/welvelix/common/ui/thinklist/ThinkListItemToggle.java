/*
 * A toggle row that adapts the package-level ToggleButtonClickListener to its own nested listener,
 * which also receives the row view and its position. Before a flip, onToggleButtonClicking decides
 * whether it may happen. Afterwards, onToggleButtonClicked reports it.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;

/**
 * A toggle row; its listener is asked with the current state and told the new one.
 */
public class ThinkListItemToggle extends ThinkListItemViewToggle {

    public interface ToggleButtonClickListener {
        boolean onToggleButtonClicking(View view, int position, int id, boolean isOn);

        void onToggleButtonClicked(View view, int position, int id, boolean isOn);
    }

    public ThinkListItemToggle(Context context, int id, String title, boolean checked) {
        super(context, id, title, checked);
    }

    public void setToggleButtonClickListener(final ToggleButtonClickListener l) {
        // The fully qualified name is needed because the nested interface of the same name hides
        // the package-level one inside this class.
        setToggleButtonClickListener(new com.welvelix.common.ui.thinklist.ToggleButtonClickListener() {
            @Override
            public boolean shouldToggle(int id, boolean checked) {
                // shouldToggle carries no position, so the row's own getPosition() supplies it.
                return l.onToggleButtonClicking(ThinkListItemToggle.this, getPosition(), id, checked);
            }

            @Override
            public void onToggleButtonClick(int position, int id, boolean checked) {
                // Here the position is the one the parent passes in, not getPosition().
                l.onToggleButtonClicked(ThinkListItemToggle.this, position, id, checked);
            }
        });
    }
}
