package com.welvelix.common;

import com.welvelix.common.activity.ThinkActivity;

/**
 * Another name for ThinkActivity.
 */
public class BaseActivity extends ThinkActivity {
}
