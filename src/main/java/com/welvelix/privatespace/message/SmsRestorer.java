package com.welvelix.privatespace.message;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.message.model.Conversation;
import com.welvelix.privatespacefree.R;

import java.util.List;

/**
 * Restores private SMS to the phone's store through RestoreSmsTask, with a progress dialog (unless
 * turned off) and a closing toast; the restore counterpart of SmsImportDialog.
 */
public class SmsRestorer {
    private final Context context;
    private boolean showProgress = true;

    /** context must be an Activity, the dialogs' owner. */
    public SmsRestorer(Context context) {
        this.context = context;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public void restore(Conversation conversation) {
        start(new RestoreSmsTask(context, conversation.getThreadId()));
    }

    public void restore(List<String> numbers) {
        start(new RestoreSmsTask(context, numbers));
    }

    private void start(final RestoreSmsTask task) {
        if (task.getRestoreCount() == 0) {
            new DialogBuilder(context).setMessage(R.string.text_no_msg_to_restore).setPositiveButton(R.string.btn_ok, null)
                    .create().show();
            return;
        }
        task.setCallback(new RestoreSmsTask.RestoreCallback() {
            private ProgressDialog progressDialog;
            private int progress;

            @Override
            public void onRestoreStart(int total) {
                if (showProgress) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setTitle(R.string.dialog_title_restore_sys_sms);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setCancelable(false);
                    progressDialog.setMax(total);
                    progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    task.cancel(true);
                                }
                            });
                    progressDialog.show();
                }
            }

            @Override
            public void onRestoreProgress(int count) {
                progress = count;
                if (progressDialog != null) {
                    progressDialog.setProgress(count);
                }
            }

            @Override
            public void onRestoreDone(int count) {
                onRestoreFinish();
            }

            @Override
            public void onRestoreFinish() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (progress > 0) {
                    CommonUtils.showToast(context, context.getString(R.string.toast_restore_sys_msg_done, progress));
                }
            }
        });
        task.execute();
    }
}
