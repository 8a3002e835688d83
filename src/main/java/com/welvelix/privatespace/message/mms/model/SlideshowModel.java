/*
 * Turns stored MMS parts into typed slides and back into parts for a message body. fromParts keeps
 * only parts whose content type starts with one of TYPE_PREFIXES, and the prefix index becomes the
 * slide type. For parts whose bytes are not in memory it looks up a file path. Each Slide is
 * immutable and reads its bytes from data or from path, so size and thumbnail work for both kinds.
 * The list itself sums sizes, joins the text slides and picks out the media slides.
 */
package com.welvelix.privatespace.message.mms.model;

import android.b.a.a.a.p;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.welvelix.common.FileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The parts of an MMS as slides: its text (type 0) and its pictures (1), videos (2) and sounds (3),
 * the types WorkingMessage.setAttachment takes. A slide holds its data in memory, or the file of a
 * stored part; its Uri is where the data came from or where it is stored.
 */
public class SlideshowModel extends ArrayList<SlideshowModel.Slide> {
    /**
     * The index of a prefix is the slide type, so this order must match the type numbers that
     * getText, getMedia and callers test.
     */
    public static final String[] TYPE_PREFIXES = {"text/", "image/", "video/", "audio/"};

    public static class Slide {
        private final int type;
        private final String contentType;
        private final String name;
        private final byte[] data;
        private final Uri uri;
        private final String path;

        public Slide(int type, String contentType, String name, byte[] data, Uri uri, String path) {
            this.type = type;
            this.contentType = contentType;
            this.name = name;
            this.data = data;
            this.uri = uri;
            this.path = path;
        }

        public int getType() {
            return type;
        }

        public String getContentType() {
            return contentType;
        }

        public Uri getUri() {
            return uri;
        }

        public int getSize() {
            // In-memory bytes win; otherwise the file at path is measured on every call and its
            // length cast to int.
            return data != null ? data.length : (int) new File(path).length();
        }

        /** A picture scaled down to about maxSide pixels, or null. */
        public Bitmap getThumbnail(int maxSide) {
            // Two decodes are needed: the first, with inJustDecodeBounds set, only fills outWidth
            // and outHeight, and the second uses them for the sample size. For 1600x1200 and
            // maxSide 400, inSampleSize is 1600 / 400 = 4, giving about 400x300; a picture smaller
            // than maxSide gets 1 and keeps its full size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / maxSide);
            return decode(options);
        }

        private Bitmap decode(BitmapFactory.Options options) {
            return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options)
                    : BitmapFactory.decodeFile(path, options);
        }

        public p toPart() {
            return new p(contentType, name, data, uri);
        }

        /** The same slide, now stored as the part partUri. */
        public Slide storedAs(Uri partUri) {
            return new Slide(type, contentType, name, data, partUri, path);
        }
    }

    /** Slides from stored parts; parts of other types (a SMIL layout, say) are left out. */
    public static SlideshowModel fromParts(Context context, List<p> parts) {
        SlideshowModel slideshow = new SlideshowModel();
        for (p part : parts) {
            int type = typeOf(part.getContentType());
            if (type >= 0) {
                // A path is looked up only when the part has no bytes in memory, which is the only
                // case in which Slide reads the file.
                String path = part.getData() == null ? FileUtils.getPath(context, part.getDataUri()) : null;
                slideshow.add(new Slide(type, part.getContentType(), part.getName(), part.getData(), part.getDataUri(), path));
            }
        }
        return slideshow;
    }

    /** The slide type of a content type, or -1. */
    public static int typeOf(String contentType) {
        // A null content type ends the loop at once and gives -1; "image/png" matches index 1.
        for (int type = 0; contentType != null && type < TYPE_PREFIXES.length; type++) {
            if (contentType.startsWith(TYPE_PREFIXES[type])) {
                return type;
            }
        }
        return -1;
    }

    public int getTotalSize() {
        int total = 0;
        for (Slide slide : this) {
            total += slide.getSize();
        }
        return total;
    }

    /** The texts of the text slides, one a line. */
    public String getText() {
        StringBuilder text = new StringBuilder();
        for (Slide slide : this) {
            // The separator goes before every text but the first, so two texts "a" and "b" give
            // "a\nb".
            if (slide.type == 0) {
                text.append(text.length() > 0 ? "\n" : "").append(new String(slide.data, StandardCharsets.UTF_8));
            }
        }
        return text.toString();
    }

    /** The picture, video and sound slides. */
    public List<Slide> getMedia() {
        List<Slide> media = new ArrayList<Slide>();
        for (Slide slide : this) {
            if (slide.type > 0) {
                media.add(slide);
            }
        }
        return media;
    }

    /** The slides as the parts of a message body. */
    public List<p> toPduBody(Context context) {
        List<p> body = new ArrayList<p>();
        for (Slide slide : this) {
            // Parts come out in slide order.
            body.add(slide.toPart());
        }
        return body;
    }
}
