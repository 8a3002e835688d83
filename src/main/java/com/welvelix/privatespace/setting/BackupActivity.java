/*
 * Screen that shows when data was last backed up and offers a guide for restoring on a new phone.
 * onCreate creates a BackupHelper, builds the title bar and views, and then calls
 * refreshLastBackupTime(). That method shows the stored backup time, first starting BackupService
 * and running a backup when none has been recorded. The help button opens the restore guide
 * through showDialog and onCreateDialog.
 */
package com.welvelix.privatespace.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.BackupHelper;
import com.welvelix.privatespace.service.BackupService;
import com.welvelix.privatespacefree.R;

public class BackupActivity extends ThinkActivity {

	@SuppressWarnings("unused")
	private static final Logger logger = new Logger(BackupActivity.class.getName());

	// 对话框标识
	private static final int DIALOG_RESTORE_GUIDE = 3;
	
	private Context context;
	
	/**
	 * A new helper is created for each activity instance in onCreate. It must exist before
	 * refreshLastBackupTime runs.
	 */
	BackupHelper backupManager;

	// 最新备份时间
	private long lastBackupTime;
	
	// UI 部件
	private TextView lastBackupTimeView;
	/**
	 * Its click opens DIALOG_RESTORE_GUIDE through helpClickListener.
	 */
	private Button restoreHelpButton;

	View.OnClickListener helpClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showDialog(DIALOG_RESTORE_GUIDE);
		}
	};

	/* 初始化标题栏 */
	private void initTitleBar() {
		// 返回按钮
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_title_left_button);
		btnBack.setImageResource(R.drawable.title_button_back_select);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 返回
				finish();
			}
		});

		// 标题
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.title_backup_data);
	}

	private void initViews() {
		// 标题栏
		initTitleBar();

		// 最新备份时间
		lastBackupTimeView = (TextView) findViewById(R.id.text_item_last_backup_time);
		// 换机恢复帮助按钮
		restoreHelpButton = (Button) findViewById(R.id.btn_restore_new_phone_help);
		restoreHelpButton.setOnClickListener(helpClickListener);
	}


	/* 刷新最新备份时间 */
	private void refreshLastBackupTime() {
		lastBackupTime = backupManager.getLastBackupTime();
		
		// A time of 0 means no backup has been recorded. In that case the service is started,
		// backupNow() is run, and the time is read again so the view shows the new value.
		if (lastBackupTime == 0) {
			Intent serviceIntent = new Intent(context, BackupService.class);
			context.startService(serviceIntent);
			backupManager.backupNow();
			lastBackupTime =  backupManager.getLastBackupTime();
		}
		
		// The view shows whatever time is held after the optional backup, formatted by
		// CommonUtils.formatDateTime.
		String lastBackupTimeStr = CommonUtils.formatDateTime(lastBackupTime);		
		lastBackupTimeView.setText(lastBackupTimeStr);

	}

	/**
	 * Static guide layout with a single OK button that just dismisses.
	 */
	AlertDialog createRestoreGuideDialog() {

		LayoutInflater factory = LayoutInflater.from(this);
		View content = factory.inflate(R.layout.dialog_restore_data_guide, null);

		return new DialogBuilder(BackupActivity.this)
				.setTitle(getString(R.string.dialog_title_restore_guide))
				.setPositiveButton(R.string.btn_ok, null)
				.setView(content).create();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		backupManager = new BackupHelper(getApplicationContext());
		
		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 创建内容视图
		setContentView(R.layout.activity_backup_view);
		// 初始化UI
		initViews();		
		// 刷新最新备份时间
		refreshLastBackupTime();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
		case DIALOG_RESTORE_GUIDE:
			dlg = createRestoreGuideDialog();
			break;
		default:
			dlg = null;
			break;
		}

		return dlg;
	}

	/**
	 * Nothing extra is saved: the backup time is read again from BackupHelper whenever onCreate
	 * runs.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
