/*
 * Wraps one of two row kinds behind one element: a ThinkListItem made from an id and title, or a
 * ThinkListItemInputText made from a hint and optional text. Every public constructor funnels into
 * the private one. That constructor hands the row to the parent and keeps it in row. bindView(),
 * getText(), setTitleText() and the click listener are forwarded to that row, each cast to the
 * type the call needs.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.view.View;

/**
 * Either an action row (id and title) or a text entry row (hint and text), shown through the
 * first-commit row it holds.
 */
public class ThinkListTextItem extends ThinkListElement implements ThinkListTextElement, ThinkListClickable {

    private final ThinkListElement row;

    public ThinkListTextItem(Context context, int id, String title) {
        this(context, id, title, true);
    }

    public ThinkListTextItem(Context context, int id, String title, boolean showIcon) {
        this(context, new ThinkListItem(context, id, title, showIcon));
        // Only the action-row form sets an id; the entry-row constructors never call setId.
        setId(id);
    }

    public ThinkListTextItem(Context context, String hint) {
        this(context, hint, null);
    }

    public ThinkListTextItem(Context context, String hint, String text) {
        this(context, new ThinkListItemInputText(context, hint, text));
    }

    private ThinkListTextItem(Context context, ThinkListElement row) {
        // The same row object goes to the parent and into row, so forwarding and the parent act on
        // one view.
        super(context, row);
        this.row = row;
    }

    @Override
    protected int getLayoutId() {
        // Returns 0 because binding is delegated to the held row rather than done through a layout
        // of this element.
        return 0;
    }

    @Override
    protected void bindView() {
        row.bindView();
    }

    @Override
    public String getText() {
        // The held row must implement ThinkListTextElement, or this cast throws
        // ClassCastException.
        return ((ThinkListTextElement) row).getText();
    }

    /**
     * Only for items made with an id and title; on an entry row the cast throws
     * ClassCastException.
     */
    public void setTitleText(String title) {
        ((ThinkListItem) row).setTitleText(title);
    }

    /**
     * Clicks on the held row are reported with this item and its position.
     */
    @Override
    public void setThinkItemClickListener(final ThinkItemClickListener listener) {
        ((ThinkListItem) row).setThinkItemClickListener(listener == null ? null : new ThinkItemClickListener() {
            // A null listener is passed straight to the inner row, which clears its listener
            // instead of wrapping null.
            @Override
            public void onThinkItemClick(View view, int position, int id) {
                // The wrapper is reported as the view, and its own getPosition() replaces the
                // position the inner row passed.
                listener.onThinkItemClick(ThinkListTextItem.this, getPosition(), id);
            }

            @Override
            public void onItemClick(View view, int position, int id) {
                listener.onItemClick(ThinkListTextItem.this, getPosition(), id);
            }
        });
    }
}
