/*
 * Adds a clickable prompt label beside the inherited text field. The prompt view is found in the
 * constructor, while its text and click listener are set in bindView(), so the label stays empty
 * until the adapter binds the row. Clicks on the prompt reach the optional PromptClickListener
 * together with the item's stored position.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welvelix.privatespacefree.R;

/**
 * ThinkListEditItem 列表输入项，继承自ThinkListItemInput，增加了提示信息
 *
 */
public class ThinkListEditItem extends ThinkListItemInput {

    /**
     * 提示信息textview
     */
    private TextView promptView;

    /**
     * 提示信息
     */
    private String prompt;

    /**
     * Null until set, and prompt clicks are ignored while it is null.
     */
    private PromptClickListener promptClickListener;

    public ThinkListEditItem(Context context, String prompt, String hint) {
        // No initial text, so the field starts with only the hint.
        this(context, prompt, hint, null);
    }

    public ThinkListEditItem(Context context, String prompt, String hint, String text) {
        super(context, hint, text);
        this.prompt = prompt;
        // Found right after super() returns, because the base constructor has already inflated the
        // prompt layout.
        promptView = (TextView) findViewById(R.id.tv_list_item_prompt);
    }

    /**
     * 获得当前列表输入项布局id
     *
     * @return 当前列表输入项布局id
     */
    @Override
    protected final int getLayoutId() {
        // Called from the base constructor before prompt is assigned, so this must stay a
        // constant.
        return R.layout.thinklist_item_input_prompt_text;
    }

    /**
     * 绑定父类ThinkListItemInput的元素并设置子类中的提示信息元素
     *
     */
    @Override
    protected final void bindView() {
        super.bindView();
        // A null prompt shows as empty text.
        promptView.setText(prompt);
        // The item is the listener for both the prompt and the remove button, and onClick() tells
        // them apart by view.
        promptView.setOnClickListener(this);
    }

    /**
     * 获得提示信息
     *
     * @return 提示信息
     */
    public final CharSequence getPrompt() {
        // Reads the view rather than the field, so before the first bind it returns the layout's
        // own text.
        return promptView.getText();
    }

    /**
     * 提示信息中的点击监听事件
     *
     * @param v 执行监听事件的view
     */
    @Override
    public void onClick(View v) {
        // Calling super first keeps remove-button clicks working. The prompt check below is
        // independent of it.
        super.onClick(v);
        if (v == promptView) {
            if (promptClickListener != null) {
                // The listener gets the item, the prompt view and the position.
                promptClickListener.onPromptClick(this, (TextView) v, getPosition());
            }
        }
    }

    /**
     * Can be set before or after binding, since onClick() reads the field at click time.
     */
    public void setPromptClickListener(PromptClickListener promptClickListener) {
        this.promptClickListener = promptClickListener;
    }

    public interface PromptClickListener {
        void onPromptClick(View item, TextView promptView, int position);
    }
}
