/*
 * Hides and shows the tab bar for edit modes; Tab.Descriptor is an abstract TabInfo subtype inside
 * a holder class that cannot be instantiated.
 */
package com.welvelix.common.activity;

import android.app.TabActivity;
import android.view.View;

import com.welvelix.common.activity.tab.model.TabInfo;

/**
 * A screen of tabs. Its tab children call enterEditMode()/exitEditMode() through getParent() to
 * hide the tab bar while they edit.
 */
public abstract class TabHostActivity extends TabActivity {

    public static final class Tab {
        private Tab() {
        }

        public abstract static class Descriptor extends TabInfo {
        }
    }

    public void enterEditMode() {
        // GONE rather than INVISIBLE, so the tab content takes the freed space.
        getTabWidget().setVisibility(View.GONE);
    }

    public void exitEditMode() {
        getTabWidget().setVisibility(View.VISIBLE);
    }
}
