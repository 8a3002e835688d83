/*
 * Imports system SMS for a list of numbers. startImport builds an ImportSmsTask and shows either a
 * nothing-to-import notice or a confirmation dialog, and on confirmation it attaches an
 * ImportProgressListener and executes the task. The listener owns a horizontal progress dialog,
 * updates it as the task reports, toasts the count and passes start and end notifications to the
 * optional ImportCallback. A delete-original checkbox in the confirmation dialog only stays
 * checked when DefaultSmsHelper finds the companion messaging package ready.
 */
package com.welvelix.privatespace.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespacefree.R;

import java.util.List;

public class SmsImportDialog {
	/**
	 * Replaced on each startImport call; the confirm button reads whichever task it holds at the
	 * moment it is pressed.
	 */
	private ImportSmsTask importTask;
	private FragmentActivity activity;
	private Context context;
	private ImportCallback callback;

	public SmsImportDialog(FragmentActivity activity) {
		this.activity = activity;
		this.context = activity;
	}

	public void setCallback(ImportCallback callback) {
		this.callback = callback;
	}

	/**
	 * Created per confirmed import, it keeps its own task reference so the progress dialog's
	 * button cancels that task.
	 */
	class ImportProgressListener implements ImportSmsTask.ImportSmsListener {
		private int progress = 0;
		private ProgressDialog progressDialog;
		private ImportSmsTask importTask;

		public ImportProgressListener(ImportSmsTask importTask) {
			this.importTask = importTask;
		}

		@Override
		public void onImportBegin(int totalCount) {
			// Not cancelable, so back can't close it, and setMax(totalCount) means later progress
			// values are in the same units as totalCount.
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.dialog_title_import_sys_msg);
			progressDialog.setIcon(0);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(false);
			progressDialog.setMax(totalCount);
			// The positive slot carries the cancel label and calls cancel(true) on the task.
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					context.getText(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int i) {
							if (importTask != null) {
								importTask.cancel(true);
							}
						}
					});
			progressDialog.setProgress(0);
			progressDialog.setOwnerActivity(activity);
			progressDialog.show();
			if (callback != null) {
				callback.onImportStarted();
			}
		}

		@Override
		public void onImportProgress(int currentProgress) {
			// Kept so onImportEnd can report the last count reached; after progress 37,
			// onImportEnd toasts 37.
			this.progress = currentProgress;
			if (progressDialog != null) {
				progressDialog.setProgress(currentProgress);
			}
		}

		@Override
		public void onImportResult(int result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// A result of 0 or below closes the dialog without a toast but still notifies
			// onImportEnded.
			if (result > 0) {
				String toastText = context.getString(R.string.toast_text_import_sys_msg_done,
						result);
				CommonUtils.showToast(context, toastText);
			}
			if (callback != null) {
				callback.onImportEnded();
			}
		}

		@Override
		public void onImportEnd() {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (progress > 0) {
				String msg = context.getString(R.string.toast_text_import_sys_msg_done, progress);
				CommonUtils.showToast(context, msg);
			}
			if (callback != null) {
				callback.onImportFinished();
			}
		}
	}

	/**
	 * A new task is built on every call; a getCount() of 0 shows only a notice and nothing is
	 * executed.
	 */
	public void startImport(List<String> existedNumberList) {
		importTask = new ImportSmsTask(context, existedNumberList);
		if (importTask.getCount() == 0) {
			Dialog noMsgDialog = new DialogBuilder(context)
					.setMessage(R.string.dialog_text_no_msg_to_import)
					.setPositiveButton(R.string.btn_ok, null).create();
			noMsgDialog.setOwnerActivity(activity);
			noMsgDialog.show();
		} else {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			final View view = layoutInflater.inflate(R.layout.dialog_content_import_sms, null, false);
			TextView content = (TextView) view.findViewById(R.id.tv_dialog_content);
			content.setText(R.string.text_import_sys_msg);
            final CheckBox deleteCheckBox = (CheckBox)view.findViewById(R.id.delete_sys_sms_checkBox);
            // Checking the box runs the readiness check, and if it returns false a tip dialog is
            // shown and the box is unchecked again. That uncheck triggers this listener with
            // false, which runs no check.
            deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String featureName = context.getString(R.string.dialog_Key_default_sms_featue_delete_sms);
                    if (isChecked && !DefaultSmsHelper.showDefaultSmsTipIfNeeded(activity, featureName)) {
                        deleteCheckBox.setChecked(false);
                    }
                }
            });

			ListView listView = (ListView) view.findViewById(R.id.lv_list);
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
					R.layout.list_item_existed_phone);
			for (String phone : existedNumberList) {
				arrayAdapter.add(phone);
			}
			listView.setAdapter(arrayAdapter);
			AlertDialog importConfirmDialog = new DialogBuilder(context)
					.setTitle(R.string.dialog_title_import_sys_msg)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The checkbox is read at click time, so its value after any gating
							// decides deleteOriginal. Flag and listener are set before execute.
							ImportProgressListener listener = new ImportProgressListener(importTask);
                            CheckBox cb = (CheckBox) view.findViewById(R.id.delete_sys_sms_checkBox);
                            boolean deleteOriginal = cb.isChecked();
                            importTask.setDeleteOriginal(deleteOriginal);
							importTask.setListener(listener);
							importTask.execute();
						}
					}).setView(view).setNegativeButton(R.string.btn_no, null).create();
			importConfirmDialog.setOwnerActivity(activity);
			importConfirmDialog.show();
		}
	}

	public void importMessages(List<String> numbers) {
		startImport(numbers);
	}

	/** ImportCallback under the compose screen's names: an ended import succeeded, a finished one was cancelled. */
	public interface Callback extends ImportCallback {
		void onImportSucceeded();

		void onImportFailed();

		void onImportCancelled();

		default void onImportStarted() {
		}

		default void onImportEnded() {
			onImportSucceeded();
		}

		default void onImportFinished() {
			onImportCancelled();
		}
	}

	/**
	 * Notifications from ImportProgressListener: onImportStarted after the progress dialog shows,
	 * onImportEnded after onImportResult and onImportFinished after onImportEnd.
	 */
	public interface ImportCallback {
		public void onImportStarted();

		public void onImportEnded();

		public void onImportFinished();

	}
}
