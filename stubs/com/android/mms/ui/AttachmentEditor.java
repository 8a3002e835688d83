// Stands in for com.android.mms.ui.AttachmentEditor of the Android Mms app, bound to this app's
// WorkingMessage: the preview of the message's attachment below the text editor. Its buttons post
// the Mms app's codes to the handler: 2 send the slideshow, 3 play it, 4/5/6 replace the picture,
// video or sound, 7 play the video, 8 play the sound, 9 view the picture, 10 remove.
package com.android.mms.ui;

import android.content.Context;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.privatespace.message.mms.data.WorkingMessage;
import com.welvelix.privatespace.message.mms.model.SlideshowModel;
import com.welvelix.privatespacefree.R;

import java.util.List;

public class AttachmentEditor extends LinearLayout {
    private static final int[] VIEW_CODES = {3, 9, 7, 8};
    /**
     * For a slideshow (type 0) the edit button posts nothing, since post drops code 0. The Mms
     * app's editor sends code 1 there to edit the slideshow.
     */
    private static final int[] REPLACE_CODES = {0, 4, 5, 6};
    private static final int[] TYPE_NAMES = {0, R.string.type_picture, R.string.type_video, R.string.type_audio};
    private final ImageView preview;
    private final TextView label;
    private final ImageButton sendButton;
    private Handler handler;
    private int type;
    private boolean canSend;

    public AttachmentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        preview = new ImageView(context);
        addView(preview, new LayoutParams(160, 160));
        label = new TextView(context);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        preview.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                post(VIEW_CODES[type]);
            }
        });
        addButton(android.R.drawable.ic_menu_edit).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                post(REPLACE_CODES[type]);
            }
        });
        addButton(android.R.drawable.ic_delete).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                post(10);
            }
        });
        sendButton = addButton(android.R.drawable.ic_menu_send);
        sendButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                post(2);
            }
        });
        hideView();
    }

    private ImageButton addButton(int icon) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        addView(button);
        return button;
    }

    private void post(int what) {
        if (handler != null && what != 0) {
            handler.obtainMessage(what).sendToTarget();
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** The send button shows for a slideshow that can be sent. */
    public void setCanSend(boolean canSend) {
        this.canSend = canSend;
        sendButton.setVisibility(canSend && type == 0 ? View.VISIBLE : View.GONE);
    }

    public void hideView() {
        setVisibility(View.GONE);
    }

    /** Shows the message's attachment; returns false, hidden, when it has none. */
    public boolean update(WorkingMessage message) {
        if (!message.hasAttachment()) {
            hideView();
            return false;
        }
        SlideshowModel slideshow = message.getSlideshow();
        List<SlideshowModel.Slide> media = slideshow.getMedia();
        SlideshowModel.Slide first = media.get(0);
        type = message.hasSlideshow() ? 0 : first.getType();
        if (first.getType() == 1) {
            preview.setImageBitmap(first.getThumbnail(160));
        } else {
            preview.setImageResource(android.R.drawable.ic_media_play);
        }
        String name = type == 0 ? "" : getResources().getString(TYPE_NAMES[type]) + " ";
        label.setText(name + Formatter.formatShortFileSize(getContext(), slideshow.getTotalSize()));
        setCanSend(canSend);
        setVisibility(View.VISIBLE);
        return true;
    }
}
