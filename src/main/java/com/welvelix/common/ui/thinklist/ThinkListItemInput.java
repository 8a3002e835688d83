package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.welvelix.privatespacefree.R;

/**
 * ThinkListItemInput 列表输入项基类，继承自ThinkListItem
 *
 */
public abstract class ThinkListItemInput extends ThinkListElement implements View.OnClickListener, ThinkListTextElement {

    /**
     * 输入项右边移除按钮
     */
    protected ImageButton removeButton;

    /**
     * 输入框
     */
    protected EditText editText;

    /**
     * 输入框提示信息
     */
    private String hint;

    /**
     * 输入项中的文本
     */
    private String text;

    /**
     * 输入项中的事件监听器
     */
    protected ItemInputListener itemListener = null;

    /**
     * @param context 全局上下文对象
     * @param hint 输入框提示信息
     * @param text 输入项中的文本
     */
    public ThinkListItemInput(Context context, String hint, String text) {
        super(context);
        this.hint = hint;
        this.text = text;
        // The base constructor already inflated the layout, so these lookups find the views. Hint
        // and text are only applied later in bindView().
        removeButton = (ImageButton) findViewById(R.id.btn_remove);
        editText = (EditText) findViewById(R.id.et_list_item_text);
        // Every row's field has the same id, so saved view state would give all rows one text.
        editText.setSaveEnabled(false);
    }

    /**
     * 设置输入项中的事件监听器
     *
     * @param itemListener 输入项中的事件监听器
     */
    protected final void setItemListener(ItemInputListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * 绑定移除按钮监听事件并设置提示信息
     *
     */
    @Override
    protected void bindView() {
        // Until this runs, the stored hint and text are not shown and the remove button has no
        // listener.
        removeButton.setOnClickListener(this);
        editText.setHint(hint);
        editText.setText(text);
    }

    /**
     * 获得输入框中的输入信息
     *
     * @return 输入框中的输入信息
     */
    public final String getText() {
        // Reads the live field, so the user's edits are returned, not the text passed to the
        // constructor.
        return editText.getText().toString();
    }

    /**
     * Keeps the text typed so far, so the next bindView() shows it instead of the first text.
     */
    final void commitText() {
        text = getText();
    }

    /**
     * 移除按钮点击事件，回调监听事件哪个的移除方法ItemInputListener.onRemoveClick()
     *
     */
    @Override
    public void onClick(View v) {
        // Only the remove button is handled here. Subclasses that listen on other views call super
        // first.
        if (v == removeButton) {
            if (itemListener != null) {
                // With no listener set, the click is ignored.
                itemListener.onRemoveClick(getPosition());
            }
        }
    }

    /**
     * 设置输入框的输入格式
     *
     * @param inputType 输入格式
     */
    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    /**
     * 设置移除按钮的可视属性
     *
     * @param visibility 移除按钮的可视属性
     */
    public void setRemoveButtonVisibility(int visibility) {
        removeButton.setVisibility(visibility);
        invalidate();
    }

}
