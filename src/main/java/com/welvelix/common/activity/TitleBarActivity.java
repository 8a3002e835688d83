package com.welvelix.common.activity;

/**
 * A screen with a title bar; all hooks are in ThinkActivity.
 */
public class TitleBarActivity extends ThinkActivity {
}
