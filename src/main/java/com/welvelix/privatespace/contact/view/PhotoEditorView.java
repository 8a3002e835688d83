/*
 * Shows and edits one contact photo. setPhoto binds a ContactPhoto and draws it. setPhotoBitmap
 * encodes a new bitmap as PNG into that same object, creating one when none is bound, so an owner
 * holding the reference sees the change. A click is reported as EVENT_PHOTO_CLICKED.
 */
package com.welvelix.privatespace.contact.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.welvelix.privatespace.contact.model.ContactPhoto;
import com.welvelix.privatespace.contact.model.PhotoEditorContract;
import com.welvelix.privatespacefree.R;

import java.io.ByteArrayOutputStream;

/**
 * The photo of the contact form. It shows the photo of the ContactPhoto it was given (the default
 * head without one), writes a new bitmap into that same ContactPhoto as PNG bytes (null removes
 * them), and reports a click to its listener.
 */
public class PhotoEditorView extends ImageView {

    private ContactPhoto photo;
    private PhotoEditorContract.PhotoEditorListener listener;

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set in the constructor, so every instance reports clicks once a listener is set.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoEditorEvent(PhotoEditorContract.PhotoEditorListener.EVENT_PHOTO_CLICKED);
                }
            }
        });
    }

    public void setEditorListener(PhotoEditorContract.PhotoEditorListener listener) {
        this.listener = listener;
    }

    public void setPhoto(ContactPhoto photo) {
        this.photo = photo;
        showPhoto();
    }

    public void setPhotoBitmap(Bitmap bitmap) {
        if (photo == null) {
            // Created with contact id 0 when no photo was bound.
            photo = new ContactPhoto();
        }
        if (bitmap == null) {
            photo.setData(null);
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            photo.setData(out.toByteArray());
        }
        showPhoto();
    }

    public boolean hasPhoto() {
        return photo != null && photo.hasPhoto();
    }

    private void showPhoto() {
        // hasPhoto treats empty bytes as no photo, so both cases fall back to the default head.
        if (hasPhoto()) {
            setImageBitmap(photo.getBitmap());
        } else {
            setImageResource(R.drawable.default_head);
        }
    }
}
