// Stands in for com.android.mms.ui.MessageUtils of the Android Mms app, bound to this app's
// WorkingMessage and SlideshowModel: media pickers, image resizing, attachment viewing, error
// dialogs and MMS address and text decoding.
package com.android.mms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.b.a.a.a.p;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.welvelix.privatespace.message.mms.MmsConfig;
import com.welvelix.privatespace.message.mms.data.WorkingMessage;
import com.welvelix.privatespace.message.mms.model.SlideshowModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class MessageUtils {

    public interface ResizeImageResultCallback {
        /** part is null when the image could not be made small enough. */
        void onResizeResult(p part, boolean append);
    }

    /** Scales the image down on a worker thread until it fits in an MMS, and reports through the handler. */
    public static void resizeImageAsync(final Context context, final Uri imageUri, final Handler handler,
                                        final ResizeImageResultCallback callback, final boolean append) {
        new Thread(new Runnable() {
            public void run() {
                byte[] jpeg;
                try {
                    jpeg = resize(context, imageUri, MmsConfig.getMaxMessageSize() - 1024);
                } catch (IOException e) {
                    jpeg = null;
                }
                final p part = jpeg == null ? null : new p("image/jpeg", imageUri.getLastPathSegment(), jpeg, null);
                handler.post(new Runnable() {
                    public void run() {
                        callback.onResizeResult(part, append);
                    }
                });
            }
        }).start();
    }

    private static byte[] resize(Context context, Uri uri, int limit) throws IOException {
        for (int sampleSize = 1; sampleSize <= 64; sampleSize *= 2) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            bitmap.recycle();
            if (out.size() <= limit) {
                return out.toByteArray();
            }
        }
        return null;
    }

    public static void selectImage(Activity activity, int requestCode) {
        selectMedia(activity, "image/*", requestCode);
    }

    public static void selectVideo(Activity activity, int requestCode) {
        selectMedia(activity, "video/*", requestCode);
    }

    private static void selectMedia(Activity activity, String contentType, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(contentType);
        activity.startActivityForResult(intent, requestCode);
    }

    /** The ringtone picker; its choice comes back as RingtoneManager.EXTRA_RINGTONE_PICKED_URI. */
    public static void selectAudio(Activity activity, int requestCode) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void recordSound(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), requestCode);
    }

    public static void showErrorDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
                .setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static void viewMmsMessageAttachment(Context context, WorkingMessage message) {
        viewMmsMessageAttachment(context, message.getSlideshow());
    }

    /** Opens the first picture, video or sound of the slideshow in a viewer. */
    public static void viewMmsMessageAttachment(Context context, SlideshowModel slideshow) {
        if (slideshow == null || slideshow.getMedia().isEmpty()) {
            return;
        }
        // Only the first slide's media is opened, even when the slideshow has several slides. The
        // Mms app plays a slideshow that is not simple in its own slideshow activity.
        SlideshowModel.Slide slide = slideshow.getMedia().get(0);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(slide.getUri(), slide.getContentType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no viewer for this type
        }
    }

    /** A number without separators, or an e-mail address; null when it is neither. */
    public static String parseMmsAddress(String address) {
        if (Telephony.Mms.isEmailAddress(address)) {
            return address;
        }
        String number = PhoneNumberUtils.stripSeparators(address);
        return PhoneNumberUtils.isWellFormedSmsAddress(number) ? number : null;
    }

    /**
     * Decodes a text that the MMS store keeps as ISO-8859-1 bytes, in the charset given by its MIME
     * number (e.g. 106 UTF-8); 0 means the text is stored as it is.
     */
    public static String extractEncStr(String raw, int charset) {
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        String name = charsetName(charset);
        if (name == null || !Charset.isSupported(name)) {
            return raw;
        }
        return new String(raw.getBytes(StandardCharsets.ISO_8859_1), Charset.forName(name));
    }

    private static String charsetName(int mibEnum) {
        if (mibEnum >= 4 && mibEnum <= 12) {
            return "ISO-8859-" + (mibEnum - 3);
        }
        switch (mibEnum) {
            case 3:
                return "US-ASCII";
            case 17:
                return "Shift_JIS";
            case 106:
                return "UTF-8";
            case 1000:
            case 1013:
                return "UTF-16BE";
            case 1014:
                return "UTF-16LE";
            case 1015:
                return "UTF-16";
            case 2025:
                return "GB2312";
            case 2026:
                return "Big5";
            default:
                return null;
        }
    }
}
