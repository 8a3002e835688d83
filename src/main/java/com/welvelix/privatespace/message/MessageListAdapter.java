/*
 * Shows a conversation's messages as chat bubbles built in code, each a row holding a selection
 * check box and a vertical block of image, text and info line. setCursor hands over the rows and
 * calls refreshItems, which turns each row into a MessageModel keyed by transport and id, reusing
 * the models of the previous pass so that unchanged rows are not parsed again. getView binds a
 * model to a Bubble kept in the row view's tag. The selection set and the edit flag are shared
 * between onItemClick and bind, and every change to them calls notifyDataSetChanged so the check
 * boxes are redrawn.
 */
package com.welvelix.privatespace.message;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.Telephony;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.ui.MessageUtils;
import com.welvelix.privatespace.message.db.model.MessageModelList;
import com.welvelix.privatespace.message.mms.data.MessageModel;
import com.welvelix.privatespace.message.mms.model.SlideshowModel;
import com.welvelix.privatespace.message.model.Conversation;
import com.welvelix.privatespace.message.model.Recipient;
import com.welvelix.privatespacefree.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The messages of a conversation as bubbles, an MMS with its picture. In list mode 1 received
 * messages sit on the left and the others on the right. In edit mode a tap selects or unselects a
 * message; otherwise a tap on an MMS opens its attachment. Models are built from the rows of
 * MessageManager.queryMessages and reused on refresh until resetItems.
 */
public class MessageListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private final Context context;
    /**
     * Models in cursor order; getView, getItem and getItemId index it directly, while onItemClick
     * first subtracts the header row.
     */
    private final MessageModelList modelList = new MessageModelList();
    /**
     * Models of the last refresh under keys such as "sms12" or "mms12", the transport name joined
     * to the row id, so an SMS and an MMS with the same id stay apart.
     */
    private final Map<String, MessageModel> cache = new HashMap<String, MessageModel>();
    /**
     * Selected models, compared as MessageModel defines equality; refreshItems keeps only those
     * still listed.
     */
    private final Set<MessageModel> selected = new HashSet<MessageModel>();
    private MessageManager messageManager;
    /**
     * 1 puts received messages on the left and the rest on the right; any other value puts every
     * bubble on the left.
     */
    private int listMode;
    private Cursor cursor;
    private Conversation conversation;
    private boolean editMode;

    public MessageListAdapter(Context context) {
        this.context = context;
    }

    public void setMessageManager(MessageManager messageManager) {
        this.messageManager = messageManager;
    }

    public void setListMode(int listMode) {
        this.listMode = listMode;
    }

    /** Takes the rows, closing the ones before, and rebuilds the list. */
    public void setCursor(Cursor cursor) {
        // Passing the same cursor again keeps it open; only a replaced cursor is closed.
        if (this.cursor != null && this.cursor != cursor) {
            this.cursor.close();
        }
        this.cursor = cursor;
        refreshItems();
    }

    public MessageModelList getModelList() {
        return modelList;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    /** Rebuilds the list from the rows, reusing the models built before. */
    public void refreshItems() {
        modelList.clear();
        Map<String, MessageModel> built = new HashMap<String, MessageModel>();
        // Walks the rows by position until moveToPosition fails; a null cursor yields an empty
        // list.
        for (int i = 0; cursor != null && cursor.moveToPosition(i); i++) {
            int transport = cursor.getColumnIndex("transport_type");
            // Without a transport_type column every row counts as an SMS, so the key becomes "sms"
            // followed by the _id.
            String key = (transport < 0 ? "sms" : cursor.getString(transport)) + cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            MessageModel model = cache.get(key);
            // A cached model is reused as it is, so a row whose content changed keeps its old
            // model until resetItems empties the cache.
            built.put(key, model != null ? model : MessageModel.fromCursor(context, cursor));
            modelList.add(built.get(key));
        }
        // Replacing the cache with only this pass's models drops those of rows that are gone.
        cache.clear();
        cache.putAll(built);
        // Selections of messages no longer listed are dropped, so getSelectedModels returns only
        // shown messages.
        selected.retainAll(modelList);
    }

    /** Drops the models built before, so that the next refresh reads every row anew. */
    public void resetItems() {
        cache.clear();
    }

    public void toggleEditMode() {
        setEditMode(!editMode);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        // Leaving edit mode forgets the selection; entering it keeps whatever is already selected.
        if (!editMode) {
            selected.clear();
        }
        notifyDataSetChanged();
    }

    public Set<MessageModel> getSelectedModels() {
        // A copy, so the caller can iterate over it while further taps change the selection.
        return new HashSet<MessageModel>(selected);
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    /** The one header row, "earlier messages", that the compose screen puts above the messages. */
    public int getHeaderCount() {
        return 1;
    }

    @Override
    public int getCount() {
        return modelList.size();
    }

    @Override
    public Object getItem(int position) {
        return modelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return modelList.get(position).msgId;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the header row, so position 1 is the first message; position 0 and
        // positions past the end are ignored.
        int index = position - getHeaderCount();
        if (index < 0 || index >= modelList.size()) {
            return;
        }
        MessageModel model = modelList.get(index);
        if (editMode) {
            // When remove returns false the message was not selected, so it is added; each tap
            // toggles it.
            if (!selected.remove(model)) {
                selected.add(model);
            }
            notifyDataSetChanged();
        } else if (!model.isSms()) {
            MessageUtils.viewMmsMessageAttachment(context, model.slideshow);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row carries its Bubble in its tag, which the Bubble constructor sets.
        Bubble bubble = convertView == null ? new Bubble() : (Bubble) convertView.getTag();
        bubble.bind(modelList.get(position));
        return bubble.row;
    }

    private class Bubble {
        final LinearLayout row = new LinearLayout(context);
        final CheckBox check = new CheckBox(context);
        final LinearLayout content = new LinearLayout(context);
        final ImageView image = new ImageView(context);
        final TextView body = new TextView(context);
        final TextView info = new TextView(context);

        Bubble() {
            row.setTag(this);
            row.setPadding(8, 4, 8, 4);
            // The check box neither takes focus nor handles clicks, so taps reach the list's item
            // listener.
            check.setFocusable(false);
            check.setClickable(false);
            row.addView(check);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(12, 8, 12, 8);
            content.addView(image);
            content.addView(body);
            content.addView(info);
            row.addView(content);
        }

        void bind(MessageModel model) {
            // E.g. listMode 1 and an outgoing message give left false, so the bubble sits at the
            // end on green; listMode 0 puts it at the start on grey whatever its direction.
            boolean left = listMode != 1 || model.isIncoming();
            row.setGravity(left ? Gravity.START : Gravity.END);
            content.setBackgroundColor(left ? 0xFFEEEEEE : 0xFFDCF8C6);
            check.setVisibility(editMode ? View.VISIBLE : View.GONE);
            check.setChecked(selected.contains(model));
            // Only the first slide is shown: type 1 as a thumbnail of size 240, any other type as
            // a play icon; no media hides the image.
            List<SlideshowModel.Slide> media = model.slideshow == null ? null : model.slideshow.getMedia();
            image.setVisibility(media == null || media.isEmpty() ? View.GONE : View.VISIBLE);
            if (media != null && !media.isEmpty()) {
                if (media.get(0).getType() == 1) {
                    image.setImageBitmap(media.get(0).getThumbnail(240));
                } else {
                    image.setImageResource(android.R.drawable.ic_media_play);
                }
            }
            String text = TextUtils.isEmpty(model.subject) ? "" : model.subject + "\n";
            body.setText(text + (model.body == null ? "" : model.body));
            String when = DateUtils.formatDateTime(context, model.date, DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
            // Outbox and queued messages get the "sending" text after their time.
            if (model.box == Telephony.Sms.MESSAGE_TYPE_OUTBOX || model.box == Telephony.Sms.MESSAGE_TYPE_QUEUED) {
                when += "  " + context.getString(R.string.text_message_sending);
            }
            // The sender's name is added only for received messages in a thread with more than one
            // recipient, which also ensures conversation is set before sender reads it.
            info.setText(model.isIncoming() && conversation != null && conversation.getRecipients().size() > 1
                    ? sender(model.address) + "  " + when : when);
            info.setTextColor(model.isFailed() ? Color.RED : Color.GRAY);
        }

        /**
         * Needs an exact address match; an address not among the recipients is shown as it is.
         */
        String sender(String address) {
            for (Recipient recipient : conversation.getRecipients()) {
                if (recipient.getAddress().equals(address)) {
                    return recipient.getDisplayLabel();
                }
            }
            return address;
        }
    }
}
