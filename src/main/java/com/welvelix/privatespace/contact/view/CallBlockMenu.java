/*
 * Builds a dialog in code that lists call-block choices as icon-and-label rows, with an optional
 * tip below. setBlockTypeItems rebuilds the rows from the item array. A tap on a row reports that
 * item and its position to the current listener through onBlockTypeSelected. The listener and the
 * tip can be set before or after the items, because the click handler reads the listener and the
 * items array only when tapped. The dialog stays open after a tap unless the listener closes it.
 */
package com.welvelix.privatespace.contact.view;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A popup that lists call-block choices (icon and label), with an optional tip text under them,
 * and reports the tapped choice and its position.
 */
public class CallBlockMenu extends Dialog {

    public static class BlockTypeItem {
        public final int iconResId;
        /** The label string resource; titleRes and textResId hold the same id. */
        public final int labelResId;
        public final int titleRes;
        public final int textResId;

        /**
         * All three label fields get the same id, so code reading any of them sees the same
         * string.
         */
        public BlockTypeItem(int iconResId, int labelResId) {
            this.iconResId = iconResId;
            this.labelResId = labelResId;
            this.titleRes = labelResId;
            this.textResId = labelResId;
        }
    }

    /** The menu calls onBlockTypeSelected, which passes on to onItemSelected unless overridden. */
    public interface BlockTypeListener {
        /**
         * Empty by default, so a listener that overrides neither method ignores taps.
         */
        default void onItemSelected(BlockTypeItem item, int position) {
        }

        default void onBlockTypeSelected(BlockTypeItem item, int position) {
            onItemSelected(item, position);
        }
    }

    /**
     * Holds only the rows; setBlockTypeItems clears it and fills it again.
     */
    private final LinearLayout itemsView;
    private final TextView tipView;
    /**
     * Starts empty, so a menu shown before setBlockTypeItems has no rows.
     */
    private BlockTypeItem[] items = new BlockTypeItem[0];
    private BlockTypeListener listener;

    public CallBlockMenu(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        itemsView = new LinearLayout(context);
        itemsView.setOrientation(LinearLayout.VERTICAL);
        content.addView(itemsView);
        tipView = new TextView(context);
        tipView.setPadding(dip(16), dip(8), dip(16), dip(16));
        // Hidden until setTipText gets non-empty text.
        tipView.setVisibility(View.GONE);
        content.addView(tipView);
        setContentView(content);
    }

    private int dip(int value) {
        // Converts dp to pixels for this screen and truncates, e.g. 16 dp at density 2.0 gives 32
        // px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    public void setBlockTypeItems(BlockTypeItem[] items) {
        // The click handler reads this field at tap time rather than an array captured when the
        // row was built, so it must stay in step with the rows.
        this.items = items;
        // Old rows are removed first, so repeated calls replace the rows instead of appending to
        // them.
        itemsView.removeAllViews();
        for (int i = 0; i < items.length; i++) {
            // Copied into a final local so the anonymous listener can capture it; each row keeps
            // its own index.
            final int position = i;
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dip(16), dip(12), dip(16), dip(12));
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(items[i].iconResId);
            row.addView(icon);
            TextView label = new TextView(getContext());
            label.setText(items[i].labelResId);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            label.setPadding(dip(16), 0, 0, 0);
            row.addView(label);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at tap time, so a listener set after the rows are built still receives
                    // taps.
                    if (listener != null) {
                        listener.onBlockTypeSelected(CallBlockMenu.this.items[position], position);
                    }
                }
            });
            itemsView.addView(row);
        }
    }

    public void setBlockTypes(BlockTypeItem[] items) {
        setBlockTypeItems(items);
    }

    public void setItems(BlockTypeItem[] items) {
        setBlockTypeItems(items);
    }

    public void setBlockTypeListener(BlockTypeListener listener) {
        this.listener = listener;
    }

    public void setOnBlockTypeListener(BlockTypeListener listener) {
        setBlockTypeListener(listener);
    }

    public void setListener(BlockTypeListener listener) {
        setBlockTypeListener(listener);
    }

    public void setTipText(CharSequence tip) {
        tipView.setText(tip);
        // Both null and "" hide the tip, so no empty padded line is shown.
        tipView.setVisibility(tip == null || tip.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
