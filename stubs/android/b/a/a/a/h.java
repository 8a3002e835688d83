// Stands in for PduPersister of the MMS PDU library the app bundles under short names
// (com.google.android.mms.pdu.PduPersister). It keeps MMS messages in the app's private MMS
// provider: a row of MMS_URI per message (_id, thread_id, date in ms, msg_box, read, sub) and a
// row of PART_URI per part (_id, mid, ct, name, text, _data). A text part keeps its text; any
// other part's data is a file in the app's private storage, named by _data, which the provider
// deletes with its row.
package android.b.a.a.a;

import android.b.a.a.c;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class h {
    public static final Uri MMS_URI = Uri.parse("content://com.welvelix.privatespacefree.mms");
    public static final Uri PART_URI = Uri.withAppendedPath(MMS_URI, "part");
    private static final List<String> BOXES = Arrays.asList("inbox", "sent", "drafts", "outbox");
    private static final String[] PART_COLUMNS = {"_id", "ct", "name", "text", "_data"};
    private static h instance;
    private final Context context;
    private final ContentResolver resolver;

    private h(Context context) {
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
    }

    public static synchronized h getPduPersister(Context context) {
        if (instance == null) {
            instance = new h(context);
        }
        return instance;
    }

    /** Stores the request as a new message of the box (a Uri ending in inbox, sent, drafts or outbox), parts included. */
    public Uri persist(v req, Uri box) throws c {
        ContentValues values = new ContentValues();
        values.put("thread_id", req.getThreadId());
        values.put("date", System.currentTimeMillis());
        // An unknown box still gives a row, with msg_box 0 (drafts gives index 2, so 3); the
        // library's PduPersister.persist throws MmsException for a Uri that is not one of its
        // boxes.
        values.put("msg_box", BOXES.indexOf(box.getLastPathSegment()) + 1);
        values.put("read", 1);
        values.put("sub", req.getSubject() == null ? null : req.getSubject().getString());
        // The row goes to the app's own provider at MMS_URI, not to the system MMS provider that
        // the library's PduPersister writes to.
        Uri uri = resolver.insert(MMS_URI, values);
        if (uri == null) {
            throw new c("cannot store a message in " + box);
        }
        for (p part : req.getBody()) {
            persistPart(part, ContentUris.parseId(uri));
        }
        return uri;
    }

    /** Stores one part under the message msgId and returns the part's Uri. */
    public Uri persistPart(p part, long msgId) throws c {
        ContentValues values = new ContentValues();
        values.put("mid", msgId);
        values.put("ct", part.getContentType());
        values.put("name", part.getName());
        try {
            if ("text/plain".equals(part.getContentType())) {
                values.put("text", new String(readData(part), StandardCharsets.UTF_8));
            } else {
                byte[] data = readData(part);
                // This file is made here and only its path is stored in _data. The library instead
                // writes the data through an output stream that the provider opens for the part
                // Uri, and the provider makes the file.
                File file = File.createTempFile("PART_", "", context.getDir("mms_parts", Context.MODE_PRIVATE));
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                }
                values.put("_data", file.getPath());
            }
        } catch (IOException e) {
            throw new c(e.toString());
        }
        Uri uri = resolver.insert(PART_URI, values);
        if (uri == null) {
            throw new c("cannot store a part of message " + msgId);
        }
        return uri;
    }

    /** Reads a stored message: its thread, subject and parts (each with its Uri, a text part with its text). */
    public v load(Uri msgUri) throws c {
        v req = new v();
        try (Cursor cursor = resolver.query(msgUri, new String[]{"thread_id", "sub"}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new c("no message " + msgUri);
            }
            req.setThreadId(cursor.getLong(0));
            if (cursor.getString(1) != null) {
                req.setSubject(new e(cursor.getString(1)));
            }
        }
        List<p> body = new ArrayList<p>();
        try (Cursor cursor = queryParts(msgUri)) {
            while (cursor != null && cursor.moveToNext()) {
                body.add(toPart(cursor));
            }
        }
        req.setBody(body);
        return req;
    }

    /** Reads one stored part given by its Uri, or null. */
    public p loadPart(Uri partUri) {
        try (Cursor cursor = resolver.query(partUri, PART_COLUMNS, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? toPart(cursor) : null;
        }
    }

    private Cursor queryParts(Uri msgUri) {
        return resolver.query(PART_URI, PART_COLUMNS, "mid=?", new String[]{msgUri.getLastPathSegment()}, "_id");
    }

    private static p toPart(Cursor cursor) {
        String text = cursor.getString(3);
        return new p(cursor.getString(1), cursor.getString(2), text == null ? null : text.getBytes(StandardCharsets.UTF_8),
                ContentUris.withAppendedId(PART_URI, cursor.getLong(0)));
    }

    private byte[] readData(p part) throws IOException {
        if (part.getData() != null) {
            return part.getData();
        }
        try (InputStream in = open(part.getDataUri())) {
            if (in == null) {
                throw new IOException("cannot read " + part.getDataUri());
            }
            return in.readAllBytes();
        }
    }

    /** A stored part is read from its file, any other Uri through the resolver. */
    private InputStream open(Uri uri) throws IOException {
        if (uri.toString().startsWith(PART_URI.toString())) {
            try (Cursor cursor = resolver.query(uri, new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return new FileInputStream(cursor.getString(0));
                }
            }
        }
        return resolver.openInputStream(uri);
    }
}
