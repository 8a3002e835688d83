package com.welvelix.privatespace.message;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Telephony;

import com.welvelix.privatespace.message.model.MessageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies private SMS (of a thread, or with the given numbers) back into the phone's SMS store.
 * MMS are not restored. The count is taken when the task is made.
 */
public class RestoreSmsTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * Callers name the same events three ways; the task calls onRestoreStart/Progress/Done/Finish,
     * and each default passes the event on to the next spelling.
     */
    public interface RestoreCallback {
        default void onRestoreStart(int total) {
            onRestoreStarted(total);
        }

        default void onRestoreStarted(int total) {
            onStart(total);
        }

        default void onStart(int total) {
        }

        default void onRestoreProgress(int count) {
            onProgress(count);
        }

        default void onProgress(int count) {
        }

        default void onRestoreDone(int count) {
            onRestoreFinished(count);
        }

        default void onRestoreFinished(int count) {
            onFinished(count);
        }

        default void onFinished(int count) {
        }

        /** The restore was cancelled. */
        default void onRestoreFinish() {
            onRestoreCancelled();
        }

        default void onRestoreCancelled() {
            onCancelled();
        }

        default void onCancelled() {
        }
    }

    private final Context context;
    private final List<MessageItem> items;
    private RestoreCallback callback;

    public RestoreSmsTask(Context context, long threadId) {
        this.context = context.getApplicationContext();
        this.items = MessageManager.getInstance(context).querySms("thread_id = ?", new String[] {String.valueOf(threadId)});
    }

    public RestoreSmsTask(Context context, List<String> numbers) {
        this.context = context.getApplicationContext();
        this.items = new ArrayList<MessageItem>();
        for (MessageItem item : MessageManager.getInstance(context).querySms(null, null)) {
            for (String number : numbers) {
                if (item.getAddress() != null && MessageManager.isSameAddress(number, item.getAddress())) {
                    items.add(item);
                    break;
                }
            }
        }
    }

    public int getRestoreCount() {
        return items.size();
    }

    public void setCallback(RestoreCallback callback) {
        this.callback = callback;
    }

    public void setListener(RestoreCallback listener) {
        setCallback(listener);
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onRestoreStart(items.size());
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int count = 0;
        for (MessageItem item : items) {
            if (isCancelled()) {
                break;
            }
            ContentValues values = new ContentValues();
            values.put(Telephony.Sms.ADDRESS, item.getAddress());
            values.put(Telephony.Sms.BODY, item.getBody());
            values.put(Telephony.Sms.DATE, item.getDate());
            values.put(Telephony.Sms.READ, 1);
            values.put(Telephony.Sms.TYPE, item.getType());
            context.getContentResolver().insert(SmsPduParser.SMS_URI, values);
            publishProgress(++count);
        }
        return count;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (callback != null) {
            callback.onRestoreProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
        if (callback != null) {
            callback.onRestoreDone(count);
        }
    }

    @Override
    protected void onCancelled() {
        if (callback != null) {
            callback.onRestoreFinish();
        }
    }
}
