/*
 * Draws a section header over the top of the list, after the rows. The header view is not a child:
 * onMeasure and onLayout measure and place it by hand, and configureHeaderView positions it from
 * the adapter's state for the first visible position. dispatchDraw draws it last so it sits above
 * the rows. headerVisible carries the last decision of configureHeaderView to dispatchDraw.
 */
package com.welvelix.privatespace.contact.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the current section pinned at its top. The next section's
 * first row pushes it up. The adapter says what to show through PinnedHeaderAdapter; the adapter's
 * scroll listener calls configureHeaderView with the first visible position.
 */
public class PinnedHeaderListView extends ListView {

    public interface PinnedHeaderAdapter {
        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position);

        /** Puts the title of the section of position into the header view. */
        void configurePinnedHeader(View header, int position);
    }

    private View headerView;
    /**
     * Set only by configureHeaderView and false until then, so nothing is drawn before the first
     * layout.
     */
    private boolean headerVisible;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        // The header is drawn over the rows, so the fading edge would show through it.
        if (view != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // Measured with the list's own specs because it never goes through the normal child
            // pass.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView != null) {
            // The default position at the top, before configureHeaderView may move it up.
            headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
            // Placed again after every layout, so the header stays matched to the rows after data
            // or size changes.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    public void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        // With any other adapter type the call does nothing.
        if (headerView == null || !(adapter instanceof PinnedHeaderAdapter)) {
            return;
        }
        PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) adapter;
        int state = pinned.getPinnedHeaderState(position);
        // Any state other than gone shows the header; visible and pushed up differ only in the
        // offset.
        headerVisible = state != PinnedHeaderAdapter.PINNED_HEADER_GONE;
        if (headerVisible) {
            pinned.configurePinnedHeader(headerView, position);
            int y = 0;
            View first = getChildAt(0);
            int height = headerView.getMeasuredHeight();
            // Example: a 40 px header with the first row's bottom at 25 px gives y = -15, so the
            // header slides up and its bottom meets that row's bottom.
            if (state == PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP && first != null && first.getBottom() < height) {
                y = first.getBottom() - height;
            }
            headerView.layout(0, y, headerView.getMeasuredWidth(), height + y);
        }
        // Redraw so that dispatchDraw uses the new position or visibility.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the rows, so it covers them.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
