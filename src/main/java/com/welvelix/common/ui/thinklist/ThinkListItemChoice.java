/*
 * A selectable list row that shows a title and a check icon, built on ThinkListItemView. The
 * constructor stores the title and looks up the two child views. bindView() writes the title and
 * the selection background. setChecked() and setTitleText() then change the row in place. The
 * icon's visibility is the row's only checked state; no boolean is kept.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.privatespacefree.R;

/**
 * ThinkListItemChoice 列表视图选择项，继承自ThinkListItemView
 *
 */
public class ThinkListItemChoice extends ThinkListItemView {

    /**
     * 选择框标题
     */
    private String title;

    private TextView titleView;
    private ImageView checkedIcon;

    /**
     * @param context 全局上下文对象
     * @param id 选择框id
     * @param title 选择框内容
     */
    public ThinkListItemChoice(Context context, int id, String title) {
        // The base constructor must run before the view lookups below, and the title field is set
        // before any bindView() call can read it.
        super(context, id);
        this.title = title;
        // Found in the layout inflated by the base constructor. The title is applied only in
        // bindView().
        titleView = (TextView) findViewById(R.id.th_tv_list_item_text);
        checkedIcon = (ImageView) findViewById(R.id.th_iv_checked);
    }

    /**
     * 获得当前列表视图选择项在布局中的id
     *
     * @return 当前列表视图选择项在布局中的id
     */
    @Override
    protected final int getLayoutId() {
        // Final, so a subclass cannot swap in a layout that lacks the two view ids the constructor
        // looks up.
        return R.layout.thinklist_item_view_text_selection;
    }

    @Override
    protected final void bindView() {
        // The base binding runs first, so the title and background set here are applied on top of
        // it.
        super.bindView();
        titleView.setText(title);
        setBackgroundResource(R.drawable.list_item_select);
    }

    /**
     * 设置选择框是否选择
     *
     * @param checked 选择框是否选择
     */
    public void setChecked(boolean checked) {
        // INVISIBLE rather than GONE keeps the icon's space, so the title does not shift.
        checkedIcon.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 设置选择框的文本信息
     *
     * @param title 选择框的文本信息
     */
    public void setTitleText(String title){
        this.title = title;
        // The title is stored too, so a later bindView() does not bring back the old one.
        titleView.setText(title);
    }

}
