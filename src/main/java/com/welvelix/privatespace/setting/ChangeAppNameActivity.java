/*
 * Lets the user choose which of several app components, each with its own label, stands for the
 * app. onCreate reads the current component from AppSettings and the entry list from
 * AppSettings.getAppNameEntries; initList then builds one choice item per entry, with the current
 * one preselected. Tapping a free entry updates selectedEntry and the adapter, while tapping a
 * pro-only entry shows an upgrade prompt. Saving goes through confirmChange(), then a confirmation
 * dialog whose message onPrepareDialog rebuilds each time, then applyAppName(). When the icon is
 * hidden, applyAppName only records the component. Otherwise it enables the chosen component and
 * disables all the others through PackageManager.
 */
package com.welvelix.privatespace.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.MarketHelper;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListClickable.ItemClickListener;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListItemChoice;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.AppSettings.AppNameEntry;
import com.welvelix.privatespacefree.R;

import java.util.LinkedList;
import java.util.List;

public class ChangeAppNameActivity extends ThinkActivity {
	
	@SuppressWarnings("unused")
	private static final Logger logger = new Logger(ChangeAppNameActivity.class.getName());

	private static final int DIALOG_CONFIRM_APPLY_APPNAME_CHANGE = 0;
	private static final int DIALOG_PRO_FUNC_REMIND = 1;
	
	/**
	 * Shown only when the market page can't be opened; its text comes from errorMessage.
	 */
	private static final int DIALOG_ERROR = 2;
	
	private Context context;

	/* 可选的程序名称列表 */
	private List<AppNameEntry> appList = null;
	
	/**
	 * Set just before showDialog(DIALOG_ERROR); while it is null, that id produces no dialog.
	 */
	private String errorMessage = null;
	
	private ThinkListAdapter listAdapter;
	
	/**
	 * Component name (not label) of the active entry. It is matched against each entry's
	 * componentName.
	 */
	private String currentComponent;
	/**
	 * Stays null until initList finds the current component or the user taps a free entry.
	 */
	private AppNameEntry selectedEntry;
	
	private AppSettings settings;
	
	// 统计
	private Tracker tracker = null;

	private void initTitleBar() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_title_left_button);
		btnBack.setImageResource(R.drawable.title_button_back_select);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.title_choose_app_name);
		
		Button btnSave =  (Button) findViewById(R.id.btn_title_right_button_txt);
		btnSave.setText(R.string.btn_save);
		btnSave.setVisibility(View.VISIBLE);
		btnSave.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				confirmChange();
			}
		});
	}

	private void initViews() {
		// 标题栏
		initTitleBar();
	}

	private void initList() {
		LinkedList<ThinkListElement> elements = new LinkedList<ThinkListElement>();
		
		// Falls back to row 0 when no entry matches currentComponent. In that case selectedEntry
		// stays null, so saving just closes the screen unless the user taps an entry.
		int selectedIndex = 0;
		for(int i = 0; i < appList.size(); i++) {
			AppNameEntry entry = appList.get(i);
			String appName = entry.label;
			String componentName = entry.componentName;
			
			if (entry.isProOnly()) {
				// Pro-only entries get a suffix label but still appear and can be tapped.
				appName += " " + getString(R.string.app_name_pro_end_label);
			}			
			
			// The item id is the entry's index in appList, and itemClickListener relies on this to
			// find the entry.
			ThinkListItemChoice listItem = new ThinkListItemChoice(this, i, appName);
			// currentComponent holds a component name, not a label, so it is compared against
			// componentName.
			if (currentComponent.equals(componentName)) {
				selectedEntry = entry;
				selectedIndex = i;
			}
			
			listItem.setThinkItemClickListener(itemClickListener);
			
			elements.add(listItem);
		}
		
		ThinkList thinkList = (ThinkList) findViewById(R.id.tlv_choose_app_name);
		listAdapter = new ThinkListAdapter(elements, selectedIndex);
		thinkList.setAdapter(listAdapter);
	}
	
	private ItemClickListener itemClickListener = new ItemClickListener() {		
		@Override
		public void onThinkItemClick(View targetView, int position, int itemId) {
			// The item id is used directly as an index into appList, as set up in initList.
			if (itemId < appList.size()) {
				AppNameEntry entry = appList.get(itemId);
				
				if (!entry.isProOnly()) {
					// 免费版
					selectedEntry = entry;
					listAdapter.setSelectedIndex(itemId);
					listAdapter.refresh();
				} else {
					// Pro 版
					showDialog(DIALOG_PRO_FUNC_REMIND);
	                tracker.trackEvent("/ChangeAppNameActivity", "ChangeAppName", "Licenselimit", 0);
	                // Returning here skips the ItemClicked tracking below, and the selection stays
	                // unchanged.
	                return;
				}
			}
			
            tracker.trackEvent("ChangeAppName", "ItemClicked", appList.get(itemId).componentName, 0);
		}
	};
	
	void confirmChange() {
		// If nothing is selected, or the choice equals the current component, the screen closes
		// with no dialog and no result set.
		if (selectedEntry == null || selectedEntry.componentName.equals(currentComponent)) {
			finish();
		} else {
            tracker.trackEvent("ChangeAppName", "ButtonClicked", "ChangeSuccess", 0);
			showDialog(DIALOG_CONFIRM_APPLY_APPNAME_CHANGE);
		}
	}
	
	void applyAppName() {
		// With the icon hidden, only the chosen component is stored; no component is enabled or
		// disabled here.
		if (settings.isAppIconHidden()) {
			currentComponent = selectedEntry.componentName;
			settings.setAppNameComponent(currentComponent);
			
			CommonUtils.showToast(context, getString(R.string.toast_apply_appname_change,
					selectedEntry.label));			
		} else {
			PackageManager pm = context.getPackageManager();
			
			if (selectedEntry != null) {
				
				String selectedComponent = selectedEntry.componentName;
				
				ComponentName cn = new ComponentName(context, selectedComponent);			
				// The chosen component is enabled before the others are disabled, so at no step
				// are all listed components disabled. DONT_KILL_APP keeps the running process
				// alive.
				pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				
				currentComponent = selectedComponent;			
				settings.setAppNameComponent(currentComponent);
				
				for(int i = 0; i < appList.size(); i++) {
					String componentName = appList.get(i).componentName;
					cn = new ComponentName(context, componentName);
					
					// Every listed entry except the chosen one is disabled, including any that
					// were already disabled.
					if (!componentName.equals(selectedEntry.componentName)) {
						
						pm.setComponentEnabledSetting(
								cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);
					}
				}
				
				CommonUtils.showToast(context, getString(R.string.toast_apply_appname_change,
						selectedEntry.label));	
				
			}
			
			
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		settings = AppSettings.getInstance(getApplicationContext());
		tracker = Tracker.getInstance();

		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 创建内容视图
		setContentView(R.layout.activity_choose_app_name);
		// 初始化UI
		initViews();
		
		// 程序信息列表
		currentComponent = settings.getAppNameComponent();
		appList = AppSettings.getAppNameEntries(context);
		initList();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		
		switch(id) {
		case DIALOG_CONFIRM_APPLY_APPNAME_CHANGE:
			// This message is used only when the dialog is first built. onPrepareDialog replaces
			// it before each showing, because the Activity reuses the dialog.
			dlg = new DialogBuilder(this)
					.setMessage(
						getString(R.string.dialog_apply_appname_change_confirm,
								(this.selectedEntry != null ?
										this.selectedEntry.label : "")))
					.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The change is applied first; then RESULT_OK tells the caller the
								// name was changed.
								applyAppName();
								setResult(RESULT_OK);
								finish();
							}})
					.setNegativeButton(R.string.btn_cancel, null)
					.create();
			break;
		case DIALOG_PRO_FUNC_REMIND:
			dlg = new DialogBuilder(this).setMessage(R.string.upgrade_tip)
					.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// If no market app can open the page, the exception message is
								// kept and shown in DIALOG_ERROR.
								MarketHelper.openMarketPage(
										ChangeAppNameActivity.this, "com.welvelix.privatespace");
							} catch (MarketHelper.MarketNotFoundException e) {
								errorMessage = e.getMessage();
								showDialog(DIALOG_ERROR);
							}
						}
					})
					.setNegativeButton(R.string.btn_cancel, null).create();
			break;
			
		case DIALOG_ERROR:
			if (errorMessage == null) {
				dlg = null;
			} else {
				dlg = new DialogBuilder(this).setMessage(errorMessage).setPositiveButton(R.string.btn_ok, null).create();			
			}
			break;
		default:
			dlg = null;
			break;
		}
		
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
		case DIALOG_CONFIRM_APPLY_APPNAME_CHANGE:
			String dialogMessage = getString(R.string.dialog_apply_appname_change_confirm,
					(this.selectedEntry != null ? this.selectedEntry.label : ""));
			
			if (!settings.isAppIconHidden()) {
				dialogMessage += "\n\n(" + getString(R.string.text_apply_appname_change_reboot) + ")";
			} else {
				dialogMessage += "\n\n(" + getString(R.string.text_apply_appname_change_unhide) + ")";
			}
			
			((AlertDialog)dialog).setMessage(dialogMessage);
			break;
		}
	}
}
