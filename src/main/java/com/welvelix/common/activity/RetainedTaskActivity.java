package com.welvelix.common.activity;

/**
 * A screen that keeps a task across configuration changes; see ThinkActivity.getRetainedTask().
 */
public class RetainedTaskActivity extends ThinkActivity {
}
