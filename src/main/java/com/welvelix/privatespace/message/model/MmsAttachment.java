/*
 * Pairs a stored part's file path with its content type so that callers can name the file with a
 * matching extension.
 */
package com.welvelix.privatespace.message.model;

import android.webkit.MimeTypeMap;

/** A stored MMS part file: its path on disk and the file extension of its content type. */
public class MmsAttachment {
    private final String path;
    private final String contentType;

    public MmsAttachment(String path, String contentType) {
        this.path = path;
        this.contentType = contentType;
    }

    public String getPath() {
        return path;
    }

    /** The extension without a dot, e.g. "jpg" for image/jpeg; the subtype when the type is unknown. */
    public String getExtension() {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        // When MimeTypeMap has no mapping, the text after the slash is used, so "application/foo"
        // gives "foo"; a type with no slash is returned whole, because indexOf gives -1 and
        // substring starts at 0.
        return extension != null ? extension : contentType.substring(contentType.indexOf('/') + 1);
    }
}
