/*
 * Base for list rows that react to a tap. The constructor sets the view id from the given id, and
 * bindView() makes the row its own click listener. onClick() then passes the row, its position and
 * its id to the listener set through setThinkItemClickListener().
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;

/**
 * ThinkListItemView 列表视图项基类，继承自ThinkListItem
 *
 */
public abstract class ThinkListItemView extends ThinkListElement implements View.OnClickListener, ThinkListClickable {

    /**
     * 对当前列表视图项的点击监听事件
     */
    protected ThinkItemClickListener itemClickListener = null;

    /**
     * @param context 全局上下文对象
     * @param id 当前列表视图项id
     */
    public ThinkListItemView(Context context, int id) {
        super(context);
        setId(id);
    }

    /**
     * 将当前列表视图项注册点击事件
     */
    @Override
    protected void bindView() {
        setOnClickListener(this);
    }

    /**
     * 将点击监听事件转发到itemClickListener对象的onThinkItemClick()方法
     */
    @Override
    public void onClick(View v) {
        // Both callbacks get the same row, position and id; with no listener set, a tap does
        // nothing.
        if (v == this) {
            if (itemClickListener != null) {
                itemClickListener.onThinkItemClick(this, getPosition(), getId());
                itemClickListener.onItemClick(this, getPosition(), getId());
            }
        }
    }

    /**
     * 设置列表视图项的点击监听事件
     *
     * @param itemClickListener 列表视图项的点击监听事件
     */
    public void setThinkItemClickListener(ThinkItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

}
