/*
 * A list row with a title and a two-state switch, drawn as a background on a layout. checked holds
 * the state, and updateToggleView() turns it into the on or off background with a white or light
 * gray label. Taps on the switch flip the state in onClick(); when a listener is set, its
 * shouldToggle() can refuse the flip. setToggleButtonEnabled() sets the state directly without
 * calling the listener.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.privatespacefree.R;

/**
 * ThinkListItemViewToggle 开关选择项，包括标题和开关按钮
 *
 */
public class ThinkListItemViewToggle extends ThinkListItemView {

    /**
     * 开关选择项的标题
     */
    private String title;

    /**
     * 开关选择监听事件
     */
    private ToggleButtonClickListener toggleListener;

    /**
     * 开关选择按钮
     */
    private LinearLayout toggleButton;

    /**
     * 开关选择按钮的选项
     */
    private TextView leftLabel;

    /**
     * 开关是否选择
     */
    private boolean checked;

    /**
     * @param context 全局上下文对象
     * @param id 开关选择项id
     * @param title 开关选择项标题
     * @param checked 开关是否选择
     */
    public ThinkListItemViewToggle(Context context, int id, String title, boolean checked) {
        super(context, id);
        this.title = title;
        this.checked = checked;
        toggleButton = (LinearLayout) findViewById(R.id.ll_toggle);
        // Only the switch is wired to onClick(). bindView() here does not call the parent's, so
        // the row itself gets no click listener.
        toggleButton.setOnClickListener(this);
        leftLabel = (TextView) findViewById(R.id.tv_toggle_left);
    }

    /**
     * 更新开关选择项的按钮外观和按钮选择文本信息
     *
     */
    private void updateToggleView() {
        if (checked) {
            toggleButton.setBackgroundResource(R.drawable.button_switch_on);
            leftLabel.setTextColor(Color.WHITE);
        } else {
            toggleButton.setBackgroundResource(R.drawable.button_switch_off);
            leftLabel.setTextColor(Color.LTGRAY);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.thinklist_item_view_text_toggle;
    }

    @Override
    protected final void bindView() {
        TextView titleView = ((TextView) findViewById(R.id.tv_list_item_text));
        titleView.setText(title);
        updateToggleView();
    }

    /**
     * 点击事件回调监听事件onToggleButtonClick()方法
     *
     */
    @Override
    public void onClick(View v) {
        if (v == toggleButton) {
            // Without a listener the switch flips on every tap.
            if (toggleListener == null) {
                checked = !checked;
                updateToggleView();
            } else {
                // shouldToggle() gets the id and the state before the flip, and if it returns
                // false nothing changes. onToggleButtonClick() then gets the new state, for
                // example true when going from off to on.
                if (toggleListener.shouldToggle(getId(), checked)) {
                    checked = !checked;
                    updateToggleView();
                    toggleListener.onToggleButtonClick(getPosition(), getId(), this.checked);
                }
            }
        }
    }

    /**
     * 设置开关选择按钮监听事件
     *
     * @param l 开关选择按钮监听事件
     */
    public void setToggleButtonClickListener(ToggleButtonClickListener l) {
        this.toggleListener = l;
    }

    /**
     * 设置开关按钮的选择状态
     *
     * @param checked 开关按钮的选择状态
     */
    public void setToggleButtonEnabled(boolean checked) {
        this.checked = checked;
        updateToggleView();
    }
}
