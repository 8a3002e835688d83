/*
 * Inflates a single-text layout and, on bind, copies the stored text and style values into its
 * text view. The constructor stores only the text; colour, size and bold are changed by setters
 * and applied by bindView().
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import com.welvelix.privatespacefree.R;

/**
 * ThinkLabelItem 列表视图项信息显示文本区，继承自ThinkListItemView
 *
 */
public class ThinkLabelItem extends ThinkListItemView {

    /**
     * 列表中的显示文本
     */
    private String text;

    /**
     * ARGB with an ff alpha, so fully opaque.
     */
    private int textColor = 0xff666666;

    /**
     * Read as dip in bindView(). For example, 16 dip is 24 px at density 1.5.
     */
    private float textSize = 16;

    /**
     * Off by default, so bindView() leaves the layout's typeface as it is.
     */
    private boolean textBold = false;

    /**
     * @param context 全局上下文对象
     * @param id 视图id
     * @param text 列表中的显示文本
     */
    public ThinkLabelItem(Context context, int id, String text) {
        // Assigned after super() returns, because the base constructor inflates the layout before
        // this class's fields are set.
        super(context, id);
        this.text = text;
    }

    /**
     * 获得ThinkListItemViewText在布局中的值
     *
     * @return ThinkListItemViewText在布局中的值
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.thinklist_item_view_text;
    }

    /**
     * 将布局中的text赋值
     *
     */
    @Override
    protected final void bindView() {
        // Style values are read only here. Setters called after binding change nothing on screen
        // until bindView() runs again.
        super.bindView();
        TextView textView = (TextView) findViewById(R.id.tv_list_item_text);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // Bold is only ever added by this step, never removed.
        if (textBold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
    }

    /**
     * To show a change on a row that is already bound, call the adapter's beginUpdate() and then
     * notifyDataSetChanged().
     */
    public void setTextBold(boolean b) {
        this.textBold = b;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextSizeInDip(float sizeInDip) {
        textSize = sizeInDip;
    }
}
