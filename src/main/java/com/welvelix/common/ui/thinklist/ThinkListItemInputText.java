package com.welvelix.common.ui.thinklist;

import android.content.Context;

import com.welvelix.privatespacefree.R;

/**
 * ThinkListItemInputText 列表文本输入项，继承自ThinkListItemInput
 *
 */
public class ThinkListItemInputText extends ThinkListItemInput {

    /**
     * 构造ThinkList输入框。初始文本为空
     *
     * @param context 全局上下文对象
     * @param hint 输入框中的初始化提示信息
     */
    public ThinkListItemInputText(Context context, String hint) {
        // Null text leaves the field empty, so only the hint shows.
        this(context, hint, null);
    }

    /**
     * @param context 全局上下文对象
     * @param hint 输入框中的初始化提示信息
     * @param text 输入框中的初始化文本
     */
    public ThinkListItemInputText(Context context, String hint, String text) {
        super(context, hint, text);
    }

    /**
     * 获得当前列表输入项布局id
     *
     * @return 当前列表输入项布局id
     */
    @Override
    protected final int getLayoutId() {
        // Returned from the base constructor before any field here is set, so it must stay a
        // constant.
        return R.layout.thinklist_item_input_text;
    }

}
