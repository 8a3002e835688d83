/*
 * Builds a contact list row in code: a section header inflated from a layout, then a horizontal
 * row of photo, name and number, block icon and check box. The checked state lives only in the
 * check box. The box cannot be clicked or focused, so taps reach the row and the list drives
 * checking through Checkable. The views are public fields for the adapter to fill, and this class
 * never hides the header.
 */
package com.welvelix.privatespace.contact.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.privatespacefree.R;

/**
 * A contact row: an optional section header (R.layout.list_section) above the head photo, name
 * and number, the call-block icon and a check box that shows the checked state.
 */
public class CheckableContactItemView extends LinearLayout implements Checkable {

    public final View sectionHeader;
    public final TextView sectionTitle;
    public final ImageView headView;
    public final TextView nameView;
    public final TextView numberView;
    public final ImageView blockView;
    public final CheckBox checkBox;

    public CheckableContactItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // Inflated with this as the parent so its layout params fit, but not attached, and then
        // added explicitly.
        sectionHeader = LayoutInflater.from(context).inflate(R.layout.list_section, this, false);
        // May be null when the layout holds no TextView.
        sectionTitle = findTextView(sectionHeader);
        addView(sectionHeader);

        int pad = dip(8);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        headView = new ImageView(context);
        headView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // A fixed 48 dp square; CENTER_CROP fills it without distortion.
        LayoutParams headParams = new LayoutParams(dip(48), dip(48));
        headParams.rightMargin = pad;
        row.addView(headView, headParams);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Zero width with weight 1 gives the texts all the space left after the photo, block icon
        // and check box.
        row.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // A single line, so long names or numbers do not make the row taller.
        nameView.setSingleLine();
        texts.addView(nameView);
        numberView = new TextView(context);
        numberView.setSingleLine();
        texts.addView(numberView);

        blockView = new ImageView(context);
        blockView.setPadding(pad, pad, pad, pad);
        row.addView(blockView);

        checkBox = new CheckBox(context);
        // Not clickable or focusable, so a tap goes to the row, the box does not toggle by itself,
        // and the list's item clicks still fire.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        row.addView(checkBox);
    }

    private int dip(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** The header itself when it is a TextView, else its first TextView. */
    public static TextView findTextView(View view) {
        // Depth-first, so the first TextView in child order wins; an icon followed by a title
        // gives the title.
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no TextView exists anywhere below the view.
        return null;
    }

    @Override
    public void setChecked(boolean checked) {
        // The check box is the only place the checked state is stored.
        checkBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
