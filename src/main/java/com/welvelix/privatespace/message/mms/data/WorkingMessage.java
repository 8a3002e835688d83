/*
 * Holds the compose screen's message and decides between SMS and MMS. requiresMms combines
 * forceMms, attachment, subject and hasEmail, and each setter that can change it records the old
 * value and reports a flip to the listener through stateChanged. Attachments are read fully into
 * memory and checked against MmsConfig's size limit. saveDraft keeps the message for its thread:
 * an MMS goes through storeMms into the stored draft at messageUri, reusing parts already stored,
 * and plain text goes to the sms_drafts preferences under the thread id. Each kind of draft
 * removes the other, and loadDraft reads them back, MMS first.
 */
package com.welvelix.privatespace.message.mms.data;

import android.app.Activity;
import android.b.a.a.a.h;
import android.b.a.a.a.p;
import android.b.a.a.a.v;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welvelix.common.FileUtils;
import com.welvelix.common.Logger;
import com.welvelix.privatespace.message.MessageManager;
import com.welvelix.privatespace.message.mms.MmsConfig;
import com.welvelix.privatespace.message.mms.model.SlideshowModel;
import com.welvelix.privatespace.message.model.Conversation;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The message being written on the compose screen: text, subject and attachment. It is an MMS
 * while it has an attachment, a subject or an e-mail recipient, or after saveAsMms. A draft is
 * kept per thread: an MMS in the draft box of the private MMS store, a text in private preferences.
 * It is never sent from here.
 */
public class WorkingMessage {
    private static final Logger log = new Logger(WorkingMessage.class.getSimpleName());
    private static final String DRAFTS = "sms_drafts";

    public interface MessageStatusListener {
        void onProtocolChanged(boolean mms);

        void onAttachmentChanged();

        void onPreMessageSent();

        void onMessageSent();

        void onPendingLimitReached();

        void onAttachmentError(int error);
    }

    private final Context context;
    /**
     * Null when the activity does not implement MessageStatusListener; every callback is then
     * skipped.
     */
    private final MessageStatusListener listener;
    private CharSequence text;
    private String subject;
    private SlideshowModel slideshow;
    private Conversation conversation;
    private List<String> recipients = new ArrayList<String>();
    private boolean hasEmail;
    private boolean forceMms;
    private boolean discarded;
    /** The stored draft MMS, if any, and the thread its draft is kept for. */
    private Uri messageUri;
    /**
     * Also the preferences key. It is 0 until loadDraft or saveDraft sets it, so discarding a
     * fresh message removes the "0" entry.
     */
    private long draftThreadId;

    private WorkingMessage(Activity activity) {
        context = activity;
        listener = activity instanceof MessageStatusListener ? (MessageStatusListener) activity : null;
    }

    public static WorkingMessage createEmpty(Activity activity) {
        return new WorkingMessage(activity);
    }

    /** A stored MMS (a forwarded copy) as a working message; an empty one when it cannot be read. */
    public static WorkingMessage load(Activity activity, Uri msgUri) {
        WorkingMessage message = new WorkingMessage(activity);
        try {
            v pdu = h.getPduPersister(activity).load(msgUri);
            SlideshowModel parts = SlideshowModel.fromParts(activity, pdu.getBody());
            // messageUri is set only after the body has been read, so a failed load leaves an
            // empty message that later saves as a new draft.
            message.messageUri = msgUri;
            message.subject = pdu.getSubject() == null ? null : pdu.getSubject().getString();
            message.text = parts.getText();
            // The slideshow gets only the media, and the text part becomes text, so storeMms can
            // rewrite the text separately.
            message.slideshow = new SlideshowModel();
            message.slideshow.addAll(parts.getMedia());
        } catch (android.b.a.a.c ex) {
            log.warn("cannot load " + msgUri + ": " + ex.getMessage());
        }
        return message;
    }

    /** The thread's draft, MMS or text; an empty message when there is none. */
    public static WorkingMessage loadDraft(Activity activity, Conversation conversation) {
        long threadId = conversation == null ? 0 : conversation.getThreadId();
        WorkingMessage message = new WorkingMessage(activity);
        // A stored MMS draft wins over a text draft for the same thread. With no conversation,
        // thread id 0 is searched.
        Uri draft = findDraftMms(activity, threadId);
        if (draft != null) {
            // load returns a new object, so conversation and draftThreadId are set after it.
            message = load(activity, draft);
        } else {
            message.text = drafts(activity).getString(String.valueOf(threadId), null);
        }
        message.conversation = conversation;
        message.draftThreadId = threadId;
        return message;
    }

    private static Uri findDraftMms(Context context, long threadId) {
        try (Cursor cursor = context.getContentResolver().query(h.MMS_URI, new String[]{"_id"},
                "thread_id=? AND msg_box=3", new String[]{String.valueOf(threadId)}, "date DESC")) {
            return cursor != null && cursor.moveToFirst() ? Uri.withAppendedPath(h.MMS_URI, cursor.getString(0)) : null;
        }
    }

    private static SharedPreferences drafts(Context context) {
        return context.getSharedPreferences(DRAFTS, Context.MODE_PRIVATE);
    }

    /**
     * Type 0 removes the attachment; 1, 2 and 3 set (or, with append, add) a picture, video or
     * sound. Returns 0 when done, -1 when the data cannot be read, -2 when the message would be too
     * big, -3 when the data is not of that type.
     */
    public int setAttachment(int type, Uri uri, boolean append) {
        boolean wasMms = requiresMms();
        if (type == 0) {
            slideshow = null;
        } else {
            // The content type comes from loadPart for URIs under h.PART_URI, otherwise from the
            // resolver, and last from the file name.
            String contentType = uri.toString().startsWith(h.PART_URI.toString())
                    ? h.getPduPersister(context).loadPart(uri).getContentType() : context.getContentResolver().getType(uri);
            if (contentType == null) {
                contentType = URLConnection.guessContentTypeFromName(uri.getPath());
            }
            // A type that does not match is refused before any data is read.
            if (SlideshowModel.typeOf(contentType) != type) {
                return -3;
            }
            byte[] data;
            try {
                data = read(uri);
            } catch (IOException ex) {
                log.warn("cannot read " + uri + ": " + ex.getMessage());
                return -1;
            }
            // The new list is built aside and assigned only after the size check, so a -1, -2 or
            // -3 result leaves the attachment as it was.
            SlideshowModel next = new SlideshowModel();
            if (append && slideshow != null) {
                next.addAll(slideshow);
            }
            next.add(new SlideshowModel.Slide(type, contentType, uri.getLastPathSegment(), data, uri, null));
            // Text counts as UTF-8 bytes: with the default 307200 limit, 300000 bytes of slides
            // plus 8000 bytes of text make 308000 and return -2.
            if (next.getTotalSize() + textBytes().length > MmsConfig.getMaxMessageSize()) {
                return -2;
            }
            slideshow = next;
        }
        // Notifying is always on here, unlike the setters that take a notify flag.
        stateChanged(wasMms, true);
        if (listener != null) {
            listener.onAttachmentChanged();
        }
        return 0;
    }

    private byte[] read(Uri uri) throws IOException {
        String path = FileUtils.getPath(context, uri);
        // A file path is read directly when FileUtils finds one; otherwise the resolver stream is
        // used, and a null stream becomes an IOException. The whole attachment is held in memory.
        try (InputStream in = path != null ? new FileInputStream(path) : context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("no data");
            }
            return in.readAllBytes();
        }
    }

    private byte[] textBytes() {
        return text == null ? new byte[0] : text.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Stores the message as a draft MMS, replacing the one stored before, and keeps it an MMS until removeDraftMms. */
    public Uri saveAsMms(boolean notify) {
        boolean wasMms = requiresMms();
        // forceMms is set before stateChanged so the listener sees the message turn into an MMS.
        // The returned URI is null when the first store fails.
        forceMms = true;
        stateChanged(wasMms, notify);
        return storeMms();
    }

    /**
     * Writes the message into its draft in the MMS store, made on the first call: the text part is
     * written anew, a part that no slide keeps is dropped, and a slide not stored yet is added.
     */
    private Uri storeMms() {
        h persister = h.getPduPersister(context);
        try {
            if (messageUri == null) {
                // The first store creates the draft message. Later calls update that same draft
                // until deleteDraftMms clears messageUri.
                messageUri = persister.persist(new v(), android.c.a.c.a_2.CONTENT_URI);
            }
            ContentValues values = new ContentValues();
            // This may create a thread from the recipients, and it gives 0 when there are none.
            values.put("thread_id", getThreadId());
            values.put("sub", subject);
            values.put("date", System.currentTimeMillis());
            context.getContentResolver().update(messageUri, values, null, null);
            Set<Uri> kept = new HashSet<Uri>();
            for (int i = 0; slideshow != null && i < slideshow.size(); i++) {
                kept.add(slideshow.get(i).getUri());
            }
            Set<Uri> stored = new HashSet<Uri>();
            for (p part : persister.load(messageUri).getBody()) {
                // A part is kept only if getData is null and a slide still holds its data URI. Say
                // the stored parts are text, A and C, and the slides are A (stored) and B (new):
                // text and C are deleted, A stays, the text is written again and B is added.
                if (part.getData() == null && kept.contains(part.getDataUri())) {
                    stored.add(part.getDataUri());
                } else {
                    context.getContentResolver().delete(part.getDataUri(), null, null);
                }
            }
            long id = ContentUris.parseId(messageUri);
            if (hasText()) {
                persister.persistPart(new p("text/plain", "text.txt", textBytes(), null), id);
            }
            for (int i = 0; slideshow != null && i < slideshow.size(); i++) {
                SlideshowModel.Slide slide = slideshow.get(i);
                if (!stored.contains(slide.getUri())) {
                    // Replacing the slide with storedAs lets the next storeMms find its URI among
                    // the stored parts instead of writing it twice.
                    slideshow.set(i, slide.storedAs(persister.persistPart(slide.toPart(), id)));
                }
            }
        } catch (android.b.a.a.c ex) {
            // An error keeps whatever was written before it, and messageUri may already be set.
            log.warn("cannot save the draft: " + ex.getMessage());
        }
        return messageUri;
    }

    private void deleteDraftMms() {
        if (messageUri != null) {
            // Clearing messageUri makes the next storeMms create a new draft.
            context.getContentResolver().delete(messageUri, null, null);
            messageUri = null;
        }
    }

    /** The thread of the conversation, created from the recipients when there is none yet; 0 without recipients. */
    private long getThreadId() {
        long threadId = conversation == null ? 0 : conversation.getThreadId();
        if (threadId <= 0 && !recipients.isEmpty()) {
            // The recipients are deduplicated before MessageManager finds or creates the thread.
            threadId = MessageManager.getInstance(context).getOrCreateThreadId(new HashSet<String>(recipients));
        }
        return threadId;
    }

    public boolean hasDraftMms() {
        // Reports the forceMms flag, not whether a draft is stored.
        return forceMms;
    }

    /** Lets the message fall back to SMS when nothing else makes it an MMS. */
    public void removeDraftMms() {
        boolean wasMms = requiresMms();
        forceMms = false;
        stateChanged(wasMms, false);
    }

    private void stateChanged(boolean wasMms, boolean notify) {
        // Callers read requiresMms before changing a field and pass it here. Nothing fires unless
        // notify is set and the result actually flipped.
        if (notify && listener != null && wasMms != requiresMms()) {
            listener.onProtocolChanged(requiresMms());
        }
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public void setWorkingRecipients(List<String> numbers) {
        recipients = new ArrayList<String>(numbers);
    }

    /** The recipients, comma-joined, as the compose screen sets them before a draft MMS is kept. */
    public void setRecipientsText(String numbers) {
        // Entries are not trimmed ("a, b" gives "a" and " b"), and an empty string gives no
        // recipients.
        recipients = new ArrayList<String>(Arrays.asList(TextUtils.split(numbers, ",")));
    }

    public void setHasEmail(boolean hasEmail, boolean notify) {
        boolean wasMms = requiresMms();
        this.hasEmail = hasEmail;
        stateChanged(wasMms, notify);
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        // There is no protocol check here, because text alone never makes a message an MMS.
        this.text = text;
    }

    public void setSubject(String subject, boolean notify) {
        boolean wasMms = requiresMms();
        this.subject = subject;
        stateChanged(wasMms, notify);
    }

    public boolean hasText() {
        // Text that is only whitespace counts as none, so it is neither saved nor stored as a
        // part.
        return text != null && TextUtils.getTrimmedLength(text) > 0;
    }

    public boolean hasSubject() {
        return !TextUtils.isEmpty(subject);
    }

    public boolean hasAttachment() {
        return slideshow != null && !slideshow.isEmpty();
    }

    /** More than one slide: it is sent from the attachment editor, not the send button. */
    public boolean hasSlideshow() {
        return slideshow != null && slideshow.size() > 1;
    }

    public boolean requiresMms() {
        return forceMms || hasAttachment() || hasSubject() || hasEmail;
    }

    public SlideshowModel getSlideshow() {
        return slideshow;
    }

    public boolean isWorthSaving() {
        return hasText() || hasSubject() || hasAttachment() || forceMms;
    }

    /** Keeps the draft for the thread: an MMS in the draft box, a text in the preferences. */
    public void saveDraft() {
        // The thread is read again on every save, so a draft moves to the thread the current
        // recipients lead to.
        draftThreadId = getThreadId();
        if (draftThreadId <= 0) {
            log.info("no recipients, the draft is not kept");
            return;
        }
        // The text draft is removed first so a message that has become an MMS leaves no stale
        // text. The SMS branch drops the stored MMS draft for the same reason.
        drafts(context).edit().remove(String.valueOf(draftThreadId)).apply();
        if (requiresMms()) {
            storeMms();
        } else {
            deleteDraftMms();
            if (hasText()) {
                drafts(context).edit().putString(String.valueOf(draftThreadId), text.toString()).apply();
            }
        }
    }

    /** Drops the message and its stored draft. */
    public void discard() {
        deleteDraftMms();
        // Uses the thread of the last load or save; apply writes the preferences asynchronously.
        drafts(context).edit().remove(String.valueOf(draftThreadId)).apply();
        discarded = true;
    }

    public boolean isDiscarded() {
        return discarded;
    }
}
