package com.welvelix.common.tab;

import com.welvelix.common.activity.ThinkActivity;

/**
 * A screen shown as a tab; all hooks are in ThinkActivity.
 */
public class TabContentActivity extends ThinkActivity {
}
