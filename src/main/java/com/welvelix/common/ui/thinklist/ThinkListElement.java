/*
 * Each row inflates its subclass's layout into itself and can later gain two extras: a divider
 * view appended below the content, and a horizontal prefix row that wraps the content so icons can
 * sit in front of it. ThinkListAdapter sets position, bound and tipClickListener on every rebuild,
 * and calls bindView() only when bound is false. The help icon reads that listener and the row's
 * title text when it is clicked, not when it is created.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelix.common.Logger;
import com.welvelix.privatespacefree.R;

/**
 * ThinkList 自定义列表项基类，自身继承线性布局，抽象了初始化布局的方法，并根据用户选择添加分割线。
 *
 */
public abstract class ThinkListElement extends LinearLayout {

    private static final Logger logger = new Logger(ThinkListElement.class.getSimpleName());

    /**
     * 列表项底部分隔线
     */
    private View dividerView;

    /**
     * 当前列表项在列表中的位置
     */
    private int position;

    /**
     * Stored and returned only; nothing in this class displays it.
     */
    private String itemTipComment;

    /**
     * Created on the first setHasPrefixIcon(true) and kept afterwards; later calls only show or
     * hide it.
     */
    private ImageView tipIcon;

    /** Horizontal row holding prefix views and the content, made on the first prefix view. */
    private LinearLayout prefixRow;

    /** Set by the adapter that shows this element; bindView() runs again only after beginUpdate(). */
    boolean bound;

    /**
     * Copied from the adapter on each rebuild; while it is null, clicks on the help icon are
     * ignored.
     */
    ThinkListAdapter.TipClickListener tipClickListener;

    /**
     *
     * @param context 全局上下文对象
     */
    public ThinkListElement(Context context) {
        super(context);
        // Vertical, so the divider added later stacks below the inflated content.
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This runs inside the base constructor, before any subclass field is assigned, so
        // getLayoutId() must return a constant and never read fields.
        mInflater.inflate(getLayoutId(), this);
    }

    /**
     * Same steps as the one-argument constructor, for rows inflated from XML.
     */
    public ThinkListElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(getLayoutId(), this);
    }

    /**
     * Shows an element built elsewhere as the content, instead of inflating getLayoutId().
     */
    ThinkListElement(Context context, View content) {
        // getLayoutId() is never called on this path, so the given view becomes child 0 in place
        // of an inflated layout.
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        addView(content);
    }

    /**
     * 获得列表项布局id
     *
     * @return 列表项布局id
     */
    protected abstract int getLayoutId();

    /**
     * 绑定视图中的组件及视图事件
     *
     */
    protected abstract void bindView();

    /**
     * 设置当前列表项位置
     *
     * @param position 当前列表项在列表中的位置
     */
    final void setPosition(int position) {
        // Defaults to 0 until set. Click callbacks report this stored value.
        this.position = position;
    }

    /**
     * 获得列表项位置
     *
     * @return 列表项所在位置
     */
    final int getPosition() {
        return position;
    }

    /**
     * 设置是否显示列表项底部分隔线
     *
     * @param dividerVisible 是否显示列表项底部分隔线
     */
    public void setDividerVisible(boolean dividerVisible) {
        // Example: in a three-row list, positions 0 and 1 get true and position 2 gets false, so
        // only a row that is not last ever creates the divider view.
        if (dividerVisible) {
            // Created once on first request and added last, so it sits under the inflated layout.
            // Later calls only change its visibility.
            if (dividerView == null) {
                dividerView = new View(getContext());
                dividerView.setBackgroundColor(getContext().getResources().getColor(R.color.thinklist_divider));
                // Full width and 1 pixel high (pixels, not dp), so the line stays one pixel thick
                // on every density.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
                dividerView.setLayoutParams(layoutParams);
                addView(dividerView);
            }
            dividerView.setVisibility(View.VISIBLE);
        } else if (dividerView != null) {
            // Hidden with GONE rather than removed, so the view is reused and its 1 px of height
            // is freed.
            dividerView.setVisibility(View.GONE);
        }
        // A relayout is requested even when nothing changed, as with false and no divider.
        requestLayout();
        invalidate();
    }

    /**
     * Rows that show a selection (selector adapters) override this.
     */
    public void setChecked(boolean checked) {
    }

    public void setItemTipComment(String itemTipComment) {
        this.itemTipComment = itemTipComment;
    }

    public String getItemTipComment() {
        return itemTipComment;
    }

    /**
     * Shows or hides the help icon in front of the row. A click on it reports this element, its
     * position and its title to the adapter's TipClickListener.
     */
    public void setHasPrefixIcon(boolean hasPrefixIcon) {
        // true creates the icon once, and later calls only switch it between VISIBLE and GONE, so
        // false before any true does nothing.
        if (hasPrefixIcon && tipIcon == null) {
            tipIcon = new ImageView(getContext());
            tipIcon.setImageResource(R.drawable.title_button_help);
            tipIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tipClickListener != null) {
                        // The title is read at click time, so it reflects whatever text the row
                        // shows then.
                        TextView titleView = (TextView) findViewById(R.id.tv_list_item_text);
                        tipClickListener.onItemTipClick(ThinkListElement.this, getPosition(), titleView.getText().toString());
                    }
                }
            });
            addPrefixView(tipIcon);
        }
        if (tipIcon != null) {
            tipIcon.setVisibility(hasPrefixIcon ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Puts a view in front of the content: the content moves into a horizontal row the first time.
     */
    final void addPrefixView(View view) {
        if (prefixRow == null) {
            // Child 0 is the inflated or supplied content, because the divider is only ever
            // appended after it.
            View content = getChildAt(0);
            removeViewAt(0);
            prefixRow = new LinearLayout(getContext());
            prefixRow.setGravity(Gravity.CENTER_VERTICAL);
            // Width 0 with weight 1 lets the content fill whatever width the prefix views leave.
            prefixRow.addView(content, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // Put back at index 0, so a divider that is already there stays below the row.
            addView(prefixRow, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // 12 dp converted to pixels and truncated: 18 px at density 1.5, 24 px at 2.0.
        params.leftMargin = (int) (12 * getResources().getDisplayMetrics().density);
        // Each new prefix is inserted at index 0 and so goes leftmost: adding an item icon and
        // then the help icon gives help icon, item icon, content.
        prefixRow.addView(view, 0, params);
    }
}
