/*
 * Declares the callback the photo editor uses to report clicks, with one event code.
 */
package com.welvelix.privatespace.contact.model;

/**
 * Events of the contact photo editor (PhotoEditorView) to its owner.
 */
public class PhotoEditorContract {

    public interface PhotoEditorListener {
        /** The photo was clicked. */
        int EVENT_PHOTO_CLICKED = 1;

        void onPhotoEditorEvent(int type);
    }
}
