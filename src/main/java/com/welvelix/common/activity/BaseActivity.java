package com.welvelix.common.activity;

/**
 * Another name for ThinkActivity.
 */
public class BaseActivity extends ThinkActivity {
}
