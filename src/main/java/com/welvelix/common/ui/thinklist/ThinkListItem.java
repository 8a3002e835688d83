/*
 * A clickable list row showing a title, an optional icon and an optional comment line. The
 * constructor keeps the title and icon flag and looks up the title and comment text views.
 * bindView() then keeps the parent's click registration, writes the title, sets the selectable
 * background and hides the icon when asked. setTitleText() and setComment() change the shown text
 * afterwards.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvelix.privatespacefree.R;

/**
 * ThinkListItem 列表视图操作项，继承自ThinkListItemView
 *
 */
public class ThinkListItem extends ThinkListItemView {

    /**
     * 操作标题文本
     */
    private String title;

    /**
     * 是否显示图标
     */
    private boolean showIcon;

    private TextView titleView;
    private TextView commentView;

    /**
     * @param context 全局上下文对象
     * @param id 列表项id
     * @param title 操作标题文本
     */
    public ThinkListItem(Context context, int id, String title) {
        // The icon is shown by default.
        this(context, id, title, true);
    }

    /**
     * @param context 全局上下文对象
     * @param id 列表项id
     * @param title 操作标题文本
     * @param showIcon 是否显示图标
     */
    public ThinkListItem(Context context, int id, String title, boolean showIcon) {
        super(context, id);
        this.title = title;
        this.showIcon = showIcon;
        titleView = (TextView) findViewById(R.id.tv_list_item_text);
        commentView = (TextView) findViewById(R.id.tv_list_item_comment);
    }

    /**
     * 获得当前列表视图操作项的布局id
     *
     * @return 当前列表视图操作项的布局id
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.thinklist_item_view_text_operation;
    }

    /**
     * 将操作标题绑定到列表项
     *
     */
    @Override
    protected final void bindView() {
        // Keeps the parent's click registration, without which taps on the row would not reach the
        // listener.
        super.bindView();
        titleView.setText(title);
        setBackgroundResource(R.drawable.list_item_select);
        // The icon stays as laid out unless showIcon is false; it is then GONE, so it takes no
        // space in the row.
        if (!showIcon) {
            findViewById(R.id.iv_icon).setVisibility(View.GONE);
        }
    }


    public void setComment(String comment){
        // findViewById gives null when the layout has no such view, and the comment is then
        // dropped.
        if(commentView != null){
            commentView.setText(comment);
            commentView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleText(String text){
        // Also stores the title, so a later bindView() shows the new text rather than the first
        // one.
        this.title = text;
        titleView.setText(title);
    }

}
