/*
 * The callback pair each toggle subclass wraps its own listener in; the parent consults
 * shouldToggle and then reports through onToggleButtonClick.
 */
package com.welvelix.common.ui.thinklist;

/**
 * Asked before a toggle row flips (with the state before the flip) and told after it flipped.
 */
public interface ToggleButtonClickListener {
    boolean shouldToggle(int id, boolean checked);

    void onToggleButtonClick(int position, int id, boolean checked);
}
