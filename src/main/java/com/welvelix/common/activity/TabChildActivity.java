/*
 * Gives a tab screen a controller that forwards badge show and hide requests to its parent
 * activity.
 */
package com.welvelix.common.activity;

/**
 * A screen shown as a tab; all hooks are in ThinkActivity. tabController sets the flags of the hosting tab bar.
 */
public class TabChildActivity extends ThinkActivity {

    protected final TabController tabController = new TabController();

    public class TabController {
        public void showTabFlag(String tag) {
            // When the screen is not hosted by a BaseTabActivity, the request is ignored without
            // notice.
            if (getParent() instanceof BaseTabActivity) {
                ((BaseTabActivity) getParent()).showTabIndicator(tag);
            }
        }

        public void hideTabFlag(String tag) {
            if (getParent() instanceof BaseTabActivity) {
                ((BaseTabActivity) getParent()).hideTabIndicator(tag);
            }
        }
    }
}
