/*
 * Activity that edits the MMS APN values kept in AppSettings: the MMSC URL, the MMS proxy host and
 * the proxy port. onCreate fills the three fields either from saved instance state or from the
 * stored settings. The title bar's save button runs save(), which asks for confirmation when the
 * MMSC is valid but the proxy is blank. Otherwise it runs validateInputs() and, on success,
 * persistSettings(), then finishes with RESULT_OK. Errors, the confirmation and the help guide are
 * dialogs opened with showDialog and built in onCreateDialog from the DIALOG_ ids, and each
 * outcome is sent to the tracker.
 */
package com.welvelix.privatespace.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespacefree.R;

import java.util.Locale;

public class APNSettingActivity extends ThinkActivity {
	
	private static final Logger logger = new Logger(APNSettingActivity.class.getName());

	// 对话框标识
	private static final int DIALOG_MMSC_FORMAT_ERROR = 0;
	private static final int DIALOG_MMS_PROXY_FORMAT_ERROR = 1;
	private static final int DIALOG_MMS_PROXY_PORT_FORMAT_ERROR = 2;
	private static final int DIALOG_APN_HELP = 3;
	/**
	 * Unlike the three error ids, this one is shown by save() rather than validateInputs(), and
	 * its dialog can still lead to a save through forceSave().
	 */
	private static final int DIALOG_MMS_APN_EMPTY_CONFIRM = 4;
	
	/**
	 * Application context set in onCreate; it is used for AppSettings and toasts, not for building
	 * dialogs.
	 */
	private Context context;
	
	private AppSettings settings;
	
	// 输入部件
	private EditText mmscEditText;
	private EditText mmsProxyEditText;
	private EditText mmsProxyPortEditText;
	private TextView howToSetTextView;
	
	// 统计工具
	private Tracker tracker = null;
	
	
	/**
	 * Does the same as showApnHelp(); it relies on tracker having been set in onCreate before any
	 * click arrives.
	 */
	View.OnClickListener guideClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		tracker.trackEvent("SetApnSetting", "ButtonClicked", "ShowApnSetGuide", 0);
			showDialog(DIALOG_APN_HELP);					
		}		
	};
	
	private void initTitleBar() {
        // 返回按钮
        findViewById(R.id.btn_title_left_button).setVisibility(View.INVISIBLE);
        // The image back button is hidden and this text button takes its place as Cancel. finish()
        // is called without setResult, so the caller gets the default RESULT_CANCELED.
        Button btnCancel = (Button) findViewById(R.id.btn_title_left_button_txt);
        btnCancel.setBackgroundResource(R.drawable.title_button_left_select);
        btnCancel.setText(R.string.btn_cancel);
        btnCancel.setVisibility(View.VISIBLE);
        btnCancel.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// 返回
	        	finish();
			}			
		});
		
        // 标题
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_apn_setting);
        
        // 保存按钮
       	Button btnSave = (Button) findViewById(R.id.btn_title_right_button_txt);
        btnSave.setVisibility(View.VISIBLE);
        btnSave.setText(R.string.btn_save);
        btnSave.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				save();
			}			
		});
	}
	
	private void initViews() {
		// 标题栏
		initTitleBar();

		mmscEditText = (EditText) findViewById(R.id.et_item_mmsc);
		mmsProxyEditText = (EditText) findViewById(R.id.et_item_mms_proxy);
		mmsProxyPortEditText = (EditText) findViewById(R.id.et_item_mms_proxy_port);
		
		// The section title doubles as the link that opens the setup guide.
		howToSetTextView = (TextView) findViewById(R.id.text_section_title_howto_set_mms_apn);		
		howToSetTextView.setOnClickListener(guideClickListener);
	}
	
	private void loadSettings() {
		mmscEditText.setText(settings.getMmsc());
		mmsProxyEditText.setText(settings.getMmsProxy());
		int mmsProxyPort = settings.getMmsProxyPort();
		// A stored port of 0 means "no port" and is shown as an empty field. For example, 8080
		// becomes "8080" and 0 becomes "". persistSettings maps an empty field back to 0.
		String mmsProxyPortText = mmsProxyPort != 0 ? ("" + mmsProxyPort) : "";
		mmsProxyPortEditText.setText(mmsProxyPortText);
	}
	
	/* 保存设置 */
	private void save() {
		// This check must come first: validateInputs rejects an empty proxy with the proxy-format
		// error. With this order, a valid MMSC with a blank proxy gets the confirm dialog instead
		// of that error.
		if (isMmscValidWithoutProxy()) {
			// 如果 mmsc 有效, 而 mms 代理为空
			showDialog(DIALOG_MMS_APN_EMPTY_CONFIRM);
			tracker.trackEvent("SetApnSetting", "SaveApn", "APN_Empty", 0);
		} else if (validateInputs()) {
			persistSettings();
			tracker.trackEvent("SetApnSetting", "SaveApn", "Success", 0);
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Reached from the confirm dialog's force-save button and bypasses validateInputs. The port
	 * text is not checked here; if it fails to parse, persistSettings logs it and leaves the
	 * stored port as it was.
	 */
	private void forceSave() {
		persistSettings();
		tracker.trackEvent("SetApnSetting", "SaveApn", "OK_NO_PROXY", 0);
		setResult(RESULT_OK);
		finish();
	}
	
	private void persistSettings() {
		String mmsc = mmscEditText.getText().toString();
		String mmsProxy = mmsProxyEditText.getText().toString();
		String mmsProxyPortText = mmsProxyPortEditText.getText().toString();
		
		// Text is stored exactly as typed, with no trimming.
		settings.setMmsc(mmsc);
		settings.setMmsProxy(mmsProxy);
		try {
			// An empty port field is saved as 0, the value loadSettings turns back into an empty
			// field. Text that is not a number skips setMmsProxyPort entirely.
			if (!CommonUtils.isEmpty(mmsProxyPortText)) {
				int proxyPort = Integer.parseInt(mmsProxyPortText);
				settings.setMmsProxyPort(proxyPort);						
			} else {
				settings.setMmsProxyPort(0);
			}
		} catch (NumberFormatException e) {
			logger.e("Could not parse the mms proxy port number" + e);
		}
		
		// Any completed save, forced or validated, marks the MMS APN as configured.
		if (!settings.isMmsApnSet()) {
			settings.setMmsApnSet(true);
		}		
	}
	
	/* 检验 mmsc 是否有效且未填写 mms 代理 */
	private boolean isMmscValidWithoutProxy() {
		String mmsc = mmscEditText.getText().toString();
		String mmsProxy = mmsProxyEditText.getText().toString();
		
		// True only when URLUtil accepts the MMSC as a URL and the proxy field is empty.
		return URLUtil.isValidUrl(mmsc) && CommonUtils.isEmpty(mmsProxy);
	}
	
	/* 检验输入信息是否合法 */
	private boolean validateInputs() {
		// Checks run in a fixed order (MMSC, then proxy, then port), and only the first failure
		// shows its dialog and tracking event.
		boolean valid = false;
		String mmsc = mmscEditText.getText().toString();
		String mmsProxy = mmsProxyEditText.getText().toString();
		String mmsProxyPortText = mmsProxyPortEditText.getText().toString();
		
		if (!URLUtil.isValidUrl(mmsc)) {
			valid = false;
			showDialog(DIALOG_MMSC_FORMAT_ERROR);
			tracker.trackEvent("SetApnSetting", "SaveApn", "MMSC_Error_Fail", 0);
		} else {
			String proxyUrl = "http://" + mmsProxy;
			if (CommonUtils.isEmpty(mmsProxy) || !URLUtil.isValidUrl(proxyUrl)) {
				valid = false;
				showDialog(DIALOG_MMS_PROXY_FORMAT_ERROR);
				tracker.trackEvent("SetApnSetting", "SaveApn", "MMS_Proxy_Error_Fail", 0);
			} else {

				try {
					// An empty port is accepted; persistSettings stores it as 0.
					if (CommonUtils.isEmpty(mmsProxyPortText)) {
						valid = true;
					} else {
						int proxyPort = Integer.parseInt(mmsProxyPortText);
						// Accepted ports run from 0 to 65534. "80" passes, while "-1" and "65535"
						// fail. Text such as "abc" throws NumberFormatException, which is caught
						// below and also fails.
						if ((proxyPort < 0)
								|| (proxyPort >= 0xFFFF)) {
							valid = false;
						} else {
							valid = true;
						}
					}
				} catch (NumberFormatException e) {
					logger.e("Could not parse the mms proxy port number" + e);
					valid = false;
				}

				if (!valid) {
					showDialog(DIALOG_MMS_PROXY_PORT_FORMAT_ERROR);
					tracker.trackEvent("SetApnSetting", "SaveApn", "MMS_Port_Error_Fail", 0);
				}
			}
		}

		return valid;
	}

	/**
	 * Target of the help buttons in the three error dialogs and the confirm dialog.
	 */
	void showApnHelp() {
        tracker.trackEvent("SetApnSetting", "ButtonClicked", "ShowApnSetGuide", 0);
		showDialog(DIALOG_APN_HELP);
	}
	
	AlertDialog createApnGuideDialog() {
		String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault());
		String country = Locale.getDefault().getCountry();
	
		final int layoutId = R.layout.dialog_set_mms_apn_guide;
		
	    LayoutInflater factory = LayoutInflater.from(this);
	    // Inflated with a null root because the DialogBuilder's setView attaches it.
	    View content = factory.inflate(layoutId, null);
	    
		String guideText = getResources().getString(R.string.dialog_text_tip_set_mms_apn);
		TextView guideTextView = (TextView)content.findViewById(R.id.text_tip_set_mms_apn);
		// The guide string resource is parsed as HTML, so markup inside it becomes styled text.
		guideTextView.setText(Html.fromHtml(guideText), TextView.BufferType.SPANNABLE);
		ImageView infoImageView = (ImageView) content.findViewById(R.id.setting_mms_apn_info);
		infoImageView.setImageResource(R.drawable.setting_mms_apn_info_tip);
		
		// The positive button only dismisses. The negative button leaves for the system APN
		// settings screen.
		return new DialogBuilder(APNSettingActivity.this)
				.setTitle(getString(R.string.dialog_title_set_mms_apn_guide))
				.setPositiveButton(R.string.btn_ok, null)
				.setNegativeButton(R.string.btn_view_mms_apn,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 打开APN设置界面
								try {
									// Any exception, for example when no activity handles
									// ACTION_APN_SETTINGS, is logged and shown to the user as a
									// toast instead of crashing.
									startActivity(new Intent(Settings.ACTION_APN_SETTINGS));
								} catch (Exception e) {
									logger.e("No System APN activity found!");
									CommonUtils.showToast(context, getString(R.string.dialog_nav_network_setting_error));
								}
							}
						})
				.setView(content)
				.create();
	}
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getApplicationContext();
		settings = AppSettings.getInstance(context);
		tracker = Tracker.getInstance();
		
		// 去掉标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 创建内容视图
		setContentView(R.layout.activity_apn_setting_edit);
		// 初始化UI
		initViews();
		
		// Saved state wins over stored settings, so edits not yet saved survive recreation. The
		// keys must match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			mmscEditText.setText(savedInstanceState.getString("MMSC"));
			mmsProxyEditText.setText(savedInstanceState.getString("MMS_PROXY"));
			mmsProxyPortEditText.setText(savedInstanceState.getString("MMS_PROXY_PORT"));
		} else {
			loadSettings();			
		}
		
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		
		switch (id) {
		case DIALOG_MMSC_FORMAT_ERROR:
			dlg = new DialogBuilder(APNSettingActivity.this)
				.setMessage(R.string.dialog_content_mmsc_format_error)
				.setPositiveButton(R.string.btn_ok, null)
				.setNegativeButton(R.string.btn_show_apn_help,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showApnHelp();
							}									
						})
				.create();
			break;
		case DIALOG_MMS_PROXY_FORMAT_ERROR:
			dlg = new DialogBuilder(APNSettingActivity.this)
				.setMessage(R.string.dialog_content_mms_proxy_format_error)
				.setPositiveButton(R.string.btn_ok, null)
				.setNegativeButton(R.string.btn_show_apn_help,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showApnHelp();
							}									
						})
				.create();
			break;
		case DIALOG_MMS_PROXY_PORT_FORMAT_ERROR:
			dlg = new DialogBuilder(APNSettingActivity.this)
				.setMessage(R.string.dialog_content_mms_proxy_port_format_error)
				.setPositiveButton(R.string.btn_ok, null)
				.setNegativeButton(R.string.btn_show_apn_help,
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showApnHelp();
							}									
						})
				.create();
			break;
		case DIALOG_APN_HELP:
			dlg = createApnGuideDialog();
			break;
		// Offers three choices: force save without a proxy, open the guide, or continue filling,
		// where the positive button just dismisses.
		case DIALOG_MMS_APN_EMPTY_CONFIRM:
			// 提示： 若彩信APN信息未填写，彩信功能可能无法正常使用
			dlg = new DialogBuilder(APNSettingActivity.this)
			
					.setTitle(R.string.dialog_title_mms_apn_empty_confrim)
					.setMessage(getString(R.string.dialog_content_mms_apn_empty_confrim))
					.setNegativeButton(R.string.btn_force_save, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							forceSave();
						}
					})
					.setNeutralButton(R.string.btn_show_apn_help, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showApnHelp();
						}
					})
					.setPositiveButton(R.string.btn_continue_fill, null)
					.create();
			break;
		// An unknown id yields null, so showDialog with such an id shows nothing.
		default:
			dlg = null;
			break;
		}
		
		return dlg;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreate when savedInstanceState is not null.
		outState.putString("MMSC", mmscEditText.getText().toString());
		outState.putString("MMS_PROXY", mmsProxyEditText.getText().toString());
		outState.putString("MMS_PROXY_PORT", mmsProxyPortEditText.getText().toString());
	}

}
