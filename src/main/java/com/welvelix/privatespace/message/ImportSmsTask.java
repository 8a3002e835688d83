/*
 * Imports a fixed list of system SMS into the private message store on a background thread. The
 * constructor runs the query for the given numbers on the calling thread, so the count is known
 * before execute. doInBackground stores each message through MessageManager, optionally deletes
 * the original, and publishes a running count. The listener hears begin with the total, then
 * progress per message, then either the stored count or cancellation, all on the UI thread.
 */
package com.welvelix.privatespace.message;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

/**
 * Copies the phone's SMS with the given numbers into the private store, deleting the originals
 * when asked. The count is taken when the task is made.
 */
public class ImportSmsTask extends AsyncTask<Void, Integer, Integer> {
    /**
     * Callers name the same events three ways; the task calls the onImport-Begin/Progress/Result/
     * End names, and each default passes the event on to the next spelling.
     */
    public interface ImportSmsListener {
        /**
         * Overriding an earlier name stops the forwarding, so a listener overriding both
         * onImportBegin and onStart hears only onImportBegin.
         */
        default void onImportBegin(int total) {
            onImportStarted(total);
        }

        default void onImportStarted(int total) {
            onStart(total);
        }

        default void onStart(int total) {
        }

        default void onImportProgress(int count) {
            onProgress(count);
        }

        default void onProgress(int count) {
        }

        default void onImportResult(int count) {
            onImportFinished(count);
        }

        default void onImportFinished(int count) {
            onFinished(count);
        }

        default void onFinished(int count) {
        }

        /** The import was cancelled. */
        default void onImportEnd() {
            onImportCancelled();
        }

        default void onImportCancelled() {
            onCancelled();
        }

        default void onCancelled() {
        }
    }

    private final Context context;
    private final List<SystemSms> messages;
    private boolean deleteOriginal;
    private ImportSmsListener listener;

    /**
     * The query runs here, on the caller's thread, and the list stays fixed after that.
     */
    public ImportSmsTask(Context context, List<String> numbers) {
        // The application context, so the task does not hold an activity while it runs.
        this.context = context.getApplicationContext();
        this.messages = SmsPduParser.querySystemSms(this.context, numbers);
    }

    public int getCount() {
        return messages.size();
    }

    public int countSms() {
        return getCount();
    }

    public int getMessageCount() {
        return getCount();
    }

    public void setDeleteOriginal(boolean deleteOriginal) {
        this.deleteOriginal = deleteOriginal;
    }

    public void setDeleteSysSms(boolean deleteSysSms) {
        setDeleteOriginal(deleteSysSms);
    }

    public void setListener(ImportSmsListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            // The total is the number of queried messages, not the number that will be stored.
            listener.onImportBegin(messages.size());
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        MessageManager messageManager = MessageManager.getInstance(context);
        int count = 0;
        int stored = 0;
        for (SystemSms sms : messages) {
            if (isCancelled()) {
                // Checked before each message, so a cancel stops between messages; messages
                // already handled stay imported.
                break;
            }
            // Only a positive result counts as stored; any other result is passed over without
            // stopping the loop.
            if (messageManager.importSms(sms) > 0) {
                stored++;
            }
            if (deleteOriginal) {
                sms.delete();
            }
            // Progress counts every message handled, stored or not: 3 handled with one failure
            // reports 3 while stored is 2.
            publishProgress(++count);
        }
        // The stored count, which can be below the total.
        return stored;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener != null) {
            listener.onImportProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Integer count) {
        if (listener != null) {
            // Not called after a cancel; AsyncTask calls onCancelled instead.
            listener.onImportResult(count);
        }
    }

    @Override
    protected void onCancelled() {
        if (listener != null) {
            listener.onImportEnd();
        }
    }
}
