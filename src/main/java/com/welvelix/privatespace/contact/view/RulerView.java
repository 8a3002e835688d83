/*
 * Draws the contact adapter's section titles in an evenly divided vertical strip and turns touches
 * into jumps in the list. attachTo must be called first: it stores the list and adapter and copies
 * the sections once, so later section changes show only after another attachTo. Each touch
 * position maps to a section index. The list jumps to that section's position, and the optional
 * overlay shows the title until the gesture ends.
 */
package com.welvelix.privatespace.contact.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.privatespace.contact.ContactAdapter;

/**
 * The alphabet index strip beside the contact list: it shows the adapter's section titles top to
 * bottom. Touching a title scrolls the list to that section and shows the title in the overlay
 * view until the finger lifts.
 */
public class RulerView extends View {

    private ListView listView;
    private ContactAdapter adapter;
    private TextView overlayView;
    /**
     * Empty until attachTo, which keeps drawing and touch handling off.
     */
    private Object[] sections = new Object[0];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RulerView(Context context) {
        this(context, null);
    }

    public RulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOverlayView(TextView overlayView) {
        this.overlayView = overlayView;
    }

    public void attachTo(ListView listView, ContactAdapter adapter) {
        this.listView = listView;
        this.adapter = adapter;
        sections = adapter.getSections();
        invalidate();
    }

    public void bindTo(ListView listView, ContactAdapter adapter) {
        attachTo(listView, adapter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sections.length == 0) {
            return;
        }
        // Each title gets an equal slice of the height.
        float cell = (float) getHeight() / sections.length;
        // 80% of the smaller of slice height and strip width, so the letters fit both ways.
        paint.setTextSize(Math.min(cell * 0.8f, getWidth() * 0.8f));
        for (int i = 0; i < sections.length; i++) {
            // The baseline sits at the slice top plus half of slice and text size; a slice of 20
            // with text size 16 gives 20*i + 18.
            canvas.drawText(sections[i].toString(), getWidth() / 2f, cell * i + (cell + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sections.length == 0 || listView == null) {
            // Returning false lets touches pass on while no list or sections are attached.
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (overlayView != null) {
                overlayView.setVisibility(INVISIBLE);
            }
            return true;
        }
        // Example: height 520, 26 sections and y = 130 give index 6; touches above or below the
        // strip clamp to the first or last section.
        int index = Math.max(0, Math.min(sections.length - 1, (int) (event.getY() * sections.length / getHeight())));
        // Every down and move event jumps the list, so dragging scrubs through the sections.
        listView.setSelection(adapter.getPositionForSection(index));
        if (overlayView != null) {
            overlayView.setText(sections[index].toString());
            overlayView.setVisibility(VISIBLE);
        }
        return true;
    }
}
