/*
 * Each getter returns whatever its next fallback returns, and every chain ends in a method that
 * returns 0, so a subclass that overrides nothing reports 0 for all three. For example, overriding
 * only getNameResId() to return 7 makes getTitleResId() return 7 through getTitleRes().
 */
package com.welvelix.common.activity.tab.model;

/**
 * What a tab shows: icon, selected icon and title. Subclasses override the getters under whichever
 * names they use; each name falls back to the next one, so the host reads only getIconResId(),
 * getSelectedIconResId() and getTitleResId().
 */
public abstract class TabInfo {

    public int getIconResId() {
        return getIconRes();
    }

    public int getIconRes() {
        return 0;
    }

    public int getSelectedIconResId() {
        return getSelectedIconRes();
    }

    public int getSelectedIconRes() {
        return getHighlightIconResId();
    }

    public int getHighlightIconResId() {
        return 0;
    }

    public int getTitleResId() {
        return getTitleRes();
    }

    public int getTitleRes() {
        return getNameResId();
    }

    public int getNameResId() {
        return 0;
    }
}
