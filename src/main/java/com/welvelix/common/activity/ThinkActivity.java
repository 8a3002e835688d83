/*
 * Sets the screen layout in onCreate when a subclass names one, runs the title hooks, and later
 * calls onContentReady from onPostCreate. It also tracks whether the screen is paused, passes
 * getRetainedTask through a configuration change, and creates a Tracker on first request.
 */
package com.welvelix.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.analytics.tracking.android.Tracker;
import com.welvelix.privatespacefree.R;

/**
 * Base of the app's screens. A screen that names its layout (getLayoutResId() or getLayoutId())
 * gets it set as content, with the title bar handed to the title hooks and its two buttons wired
 * to the click hooks. A screen that names none sets its content itself.
 */
public class ThinkActivity extends FragmentActivity {

    /** True between onPause() and onResume(). */
    protected boolean paused;

    protected ImageButton titleLeftButton;
    protected TextView titleTextView;
    protected ImageButton titleRightButton;

    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutResId wins when it is nonzero, and getLayoutId is used only when it returns 0;
        // with both at 0 nothing is inflated and the title fields stay null.
        int layoutResId = getLayoutResId() != 0 ? getLayoutResId() : getLayoutId();
        if (layoutResId != 0) {
            setContentView(layoutResId);
            // The layout must contain both title buttons, because the listeners below are set
            // without a null check.
            titleLeftButton = (ImageButton) findViewById(R.id.btn_title_left_button);
            titleTextView = (TextView) findViewById(R.id.tv_title);
            titleRightButton = (ImageButton) findViewById(R.id.btn_title_right_button);
            titleLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLeftButtonClick();
                }
            });
            titleRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All three right-button hooks run on every click, in this order, so a screen
                    // that overrides more than one gets each of them called.
                    onRightButtonClick();
                    onTitleButtonClick();
                    onShareButtonClicked();
                }
            });
            // This runs inside super.onCreate, so a subclass's title hooks are called before the
            // rest of its own onCreate, while fields it sets there are still unset.
            refreshTitleBar();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate follows onStart and onRestoreInstanceState, so the hook sees the finished
        // content and any restored state.
        onContentReady();
    }

    @Override
    protected void onPause() {
        // The flag is set before super.onPause and cleared after super.onResume, so it stays true
        // over the whole transition.
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    protected int getLayoutResId() {
        return 0;
    }

    protected int getLayoutId() {
        return 0;
    }

    /** Title hooks: a screen overrides the one it uses to set up its title bar. */
    protected void setupTitleBar(ImageButton leftButton, TextView titleView, ImageButton rightButton) {
    }

    protected void setTitleViews(ImageButton leftButton, TextView titleView, ImageButton rightButton) {
    }

    protected void configureTitleBar(ImageButton leftButton, TextView titleView, ImageButton rightButton) {
    }

    /** Sets the title bar up again, for example after an edit mode changed it. */
    public void refreshTitleBar() {
        // Each hook gets the same three views, which are null when no layout was named.
        setupTitleBar(titleLeftButton, titleTextView, titleRightButton);
        setTitleViews(titleLeftButton, titleTextView, titleRightButton);
        configureTitleBar(titleLeftButton, titleTextView, titleRightButton);
    }

    public void restoreTitleBar() {
        refreshTitleBar();
    }

    protected void onLeftButtonClick() {
    }

    /** Right title button hooks: a screen overrides the one it uses. */
    protected void onRightButtonClick() {
    }

    public void onTitleButtonClick() {
    }

    protected void onShareButtonClicked() {
    }

    /** Runs after onCreate() of the screen has finished. */
    protected void onContentReady() {
    }

    /** The object to keep across a configuration change; see getLastRetainedTask(). */
    public Object getRetainedTask() {
        return null;
    }

    public Object getLastRetainedTask() {
        // Gives the object that getRetainedTask returned before the last configuration change, or
        // null on a fresh start.
        return getLastCustomNonConfigurationInstance();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return getRetainedTask();
    }

    public Tracker getTracker() {
        if (tracker == null) {
            // Created lazily, once per activity, and reused afterward.
            tracker = new Tracker();
        }
        return tracker;
    }
}
