/*
 * Fills a prompt-and-text layout on bind and can show an operation icon on the right and, through
 * the prefix row, an item icon in front. Constructors that take an id set it on the view after the
 * base constructor has inflated the layout; the others leave id 0. setChecked() reuses the
 * operation image view for a check mark, so in a selector list the checks replace any operation
 * icon on each rebuild.
 */
package com.welvelix.common.ui.thinklist;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.privatespacefree.R;

/**
 * A row with a prompt, a styled text and an optional operation icon. The style setters only store
 * values, which take effect on the next bindView().
 */
public class ThinkListIconItem extends ThinkListItemView {

    private String promptText;

    private String text;

    private Drawable operationIcon;

    /**
     * ARGB with an ff alpha, so fully opaque.
     */
    private int textColor = 0xff666666;

    /**
     * Scaled by density: at density 2.0, 16 dip becomes 32 px.
     */
    private float textSizeInDip = 16;

    private boolean textBold = false;

    /**
     * Cached on each bind; null until bindView() has run once.
     */
    private TextView textView;

    private ImageView itemIconView;

    public ThinkListIconItem(Context context, String promptText, String text) {
        this(context, promptText, text, null);
    }

    public ThinkListIconItem(Context context, String promptText, String text, Drawable operationIcon) {
        // Id 0 is passed, so onThinkItemClick() always reports 0 as the id for these rows.
        super(context, 0);
        this.promptText = promptText;
        this.text = text;
        this.operationIcon = operationIcon;
    }

    /**
     * A title row with an item icon, used as a choice in a selector list.
     */
    public ThinkListIconItem(Context context, int id, String title) {
        // The title goes in the prompt slot, and text stays null, so the text view shows nothing.
        this(context, id, title, null, null, null);
    }

    public ThinkListIconItem(Context context, int id, String promptText, String text) {
        this(context, id, promptText, text, null, null);
    }

    public ThinkListIconItem(Context context, int id, String promptText, String text, Drawable operationIcon) {
        this(context, id, promptText, text, null, operationIcon);
    }

    public ThinkListIconItem(Context context, int id, String promptText, String text, Drawable itemIcon, Drawable operationIcon) {
        this(context, promptText, text, operationIcon);
        // Replaces the 0 that the four-argument constructor passed up.
        setId(id);
        // With no item icon, no prefix row is made and the content keeps its original place.
        if (itemIcon != null) {
            setItemIcon(itemIcon);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.thinklist_item_view_prompt_text;
    }

    @Override
    protected final void bindView() {
        super.bindView();

        TextView promptView = (TextView) findViewById(R.id.tv_list_item_prompt);
        promptView.setText(promptText);

        textView = (TextView) findViewById(R.id.tv_list_item_text);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeInDip);
        if (textBold) {
            // This only adds bold. Setting textBold back to false does not undo an earlier bind.
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }

        // With no icon, the operation view keeps whatever visibility the layout gives it.
        if (operationIcon != null) {
            ImageView operationView = (ImageView) findViewById(R.id.iv_operation);
            operationView.setVisibility(View.VISIBLE);
            operationView.setImageDrawable(operationIcon);
        }
    }

    /**
     * Once shown, the divider stays visible, since nothing here hides it; nothing happens if the
     * layout has no operation_divider.
     */
    public final void showOperationDivider() {
        View operationDivider = findViewById(R.id.operation_divider);
        if (operationDivider != null) {
            operationDivider.setVisibility(View.VISIBLE);
        }
    }

    public final LinearLayout getOperationPanel() {
        // Returns null if the layout has no view with this id.
        return (LinearLayout) findViewById(R.id.operation_panel);
    }

    public final LinearLayout getPromptTextPanel() {
        return (LinearLayout) findViewById(R.id.prompt_text_panel);
    }

    public void setTextBold(boolean b) {
        this.textBold = b;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextSizeInDip(float sizeInDip) {
        this.textSizeInDip = sizeInDip;
    }

    /**
     * The first call creates the image view and puts it in front of the content; later calls only
     * swap the drawable.
     */
    public void setItemIcon(Drawable icon) {
        if (itemIconView == null) {
            itemIconView = new ImageView(getContext());
            addPrefixView(itemIconView);
        }
        itemIconView.setImageDrawable(icon);
    }

    /**
     * Null until setItemIcon() has been called.
     */
    public ImageView getItemIcon() {
        return itemIconView;
    }

    /**
     * Returns the stored text, which is what bindView() displays.
     */
    public String getContent() {
        return text;
    }

    /**
     * Calls bindView() directly, ignoring the adapter's bound flag, so stored style values take
     * effect at once.
     */
    public void refresh() {
        bindView();
    }

    /**
     * Marks the chosen row with a check mark in the operation icon's place.
     */
    @Override
    public void setChecked(boolean checked) {
        // When selectedIndex is 0 or more, the adapter calls this after any bind, so the
        // check-mark image replaces an operation icon on every rebuild.
        ImageView operationView = (ImageView) findViewById(R.id.iv_operation);
        operationView.setImageResource(android.R.drawable.checkbox_on_background);
        // INVISIBLE rather than GONE keeps the space, so checked and unchecked rows stay aligned.
        operationView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }
}
