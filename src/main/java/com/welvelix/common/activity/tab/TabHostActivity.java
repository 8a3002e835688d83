/*
 * Keeps the tab screen reachable under this package and nests a TabInfo that adds nothing to the
 * model type.
 */
package com.welvelix.common.activity.tab;

/**
 * Another name for the tab screen; holds the tab descriptor type under the name its callers use.
 */
public abstract class TabHostActivity extends com.welvelix.common.activity.TabHostActivity {

    public abstract static class TabInfo extends com.welvelix.common.activity.tab.model.TabInfo {
    }
}
