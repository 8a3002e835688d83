/*
 * Builds the tab screen from the th_tab_host layout, lets the subclass add its tabs, then selects
 * the initial tab; setCurrentTab needs the tabs to exist, so this order matters. Each added tab
 * gets an indicator view holding an icon that swaps with selection, a title and a badge. The view
 * is kept by tag so the badge can be shown or hidden later.
 */
package com.welvelix.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.common.activity.tab.model.TabInfo;
import com.welvelix.privatespacefree.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The tab screen: subclasses add their tabs in setupTabs(), and the tab of getInitialTabIndex()
 * opens first. Each tab's indicator has a badge shown by showTabIndicator(tag).
 */
public abstract class BaseTabActivity extends TabHostActivity {

    /**
     * Keyed by tab tag; when a tag is added twice, only the later indicator is kept here.
     */
    private final Map<String, View> indicators = new HashMap<String, View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.th_tab_host);
        setupTabs();
        getTabHost().setCurrentTab(getInitialTabIndex());
    }

    protected abstract void setupTabs();

    protected int getInitialTabIndex() {
        return 0;
    }

    protected void addTab(String tag, TabInfo tabInfo, Class<? extends Activity> activityClass) {
        View indicator = getLayoutInflater().inflate(R.layout.th_tab_indicator, null);
        StateListDrawable icon = new StateListDrawable();
        // The selected state goes first because a state list uses the first matching entry; the
        // empty state set matches anything, so it must come last.
        icon.addState(new int[]{android.R.attr.state_selected},
                getResources().getDrawable(tabInfo.getSelectedIconResId()));
        icon.addState(new int[0], getResources().getDrawable(tabInfo.getIconResId()));
        ((ImageView) indicator.findViewById(R.id.th_iv_tab_icon)).setImageDrawable(icon);
        ((TextView) indicator.findViewById(R.id.th_tv_tab_title)).setText(tabInfo.getTitleResId());
        indicators.put(tag, indicator);
        getTabHost().addTab(getTabHost().newTabSpec(tag).setIndicator(indicator)
                .setContent(new Intent(this, activityClass)));
    }

    /** Shows the badge on the tab, telling of new items. */
    public void showTabIndicator(String tag) {
        // The tag must have been added through addTab; an unknown tag has no indicator to look up.
        indicators.get(tag).findViewById(R.id.th_iv_tab_badge).setVisibility(View.VISIBLE);
    }

    public void hideTabIndicator(String tag) {
        indicators.get(tag).findViewById(R.id.th_iv_tab_badge).setVisibility(View.GONE);
    }
}
