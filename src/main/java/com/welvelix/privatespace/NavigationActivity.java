/*
 * Runs the first-launch setup as a series of stages shown in one layout: choose and confirm a
 * numeric PIN, enter a recovery mail address, then choose whether to hide the app icon. The
 * current Stage drives everything: setStage stores it and calls refreshUi, which shows the
 * matching panel, header and button text, and submit reads it to decide what the bottom button or
 * the keyboard Enter action does. The PIN is saved through PasswordManager, and the mail address
 * and a six-digit verification code through AppSettings, with the mail sent on a background
 * AsyncTask. The stage name and first PIN survive recreation through intent extras or the
 * saved-state bundle under "ui_stage" and "first_pin".
 */
package com.welvelix.privatespace;

import android.accounts.Account;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.welvelix.common.AccountUtils;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespace.setting.SetHideAppActivity;
import com.welvelix.privatespace.util.ForgotPasscodeHelper;
import com.welvelix.privatespace.util.HideIconHelper;
import com.welvelix.privatespacefree.R;

import java.security.SecureRandom;
import java.text.DecimalFormat;

public class NavigationActivity extends ThinkActivity implements TextWatcher, OnClickListener, OnEditorActionListener {

	/**
	 * Each stage pairs the header text shown while it is active with the label of the bottom
	 * button, and refreshUi reads both. ConfirmWrong reuses the PIN panel after the two entries
	 * differ.
	 */
	protected enum Stage {
		SetLockPassword(R.string.lockpassword_choose_your_pin_header, R.string.btn_lockpassword_continue),
		ConfirmWrong(R.string.navigation_confirm_pins_dont_match, R.string.btn_lockpassword_continue),
		SetSafeMail(R.string.set_safe_mail_header, R.string.btn_saft_mail_continue),
		HideAppIcon(R.string.title_hide_appicon_navigation, R.string.btn_run_without_hide_appicon);


		public final int labelResId;
		public final int buttonResId;

		Stage(int labelResId, int buttonResId) {
			this.labelResId = labelResId;
			this.buttonResId = buttonResId;
		}
	}

	/**
	 * Stage names that other activities can pass as the "ui_stage" extra; onCreate turns them back
	 * with Stage.valueOf, so the strings must match enum constant names exactly.
	 */
	public static final String hideAppIconStage = Stage.HideAppIcon.name();
	public static final String setLockPasswordStage = Stage.SetLockPassword.name();
	public static final String setSafeMailStage = Stage.SetSafeMail.name();

	private AppSettings settings;

	private TextView pinEntry;
	private TextView rePinEntry;
	private TextView headerText;
	private Button bottomButton;
	private Button hideAppIconButton;
	private LinearLayout pinPanel;
	private LinearLayout hideAppIconPanel;
	private LinearLayout safeMailPanel;

	private PasswordManager passcodeManager;

	/**
	 * First PIN accepted by submit; it is kept across recreation and forwarded to
	 * SetHideAppActivity as the "pin" extra.
	 */
	private String firstPin;

	private String mailAddress;
	/**
	 * Length bounds enforced both by validatePasscode and by the live check in refreshUi, so a PIN
	 * of 4 to 16 characters passes the length tests.
	 */
	private int minPinLength=4;
	private int maxPinLength=16;
	// digits-only PIN
	private int passcodeType=DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
	private Stage stage = Stage.SetLockPassword;
	private Tracker tracker = null;

	/**
	 * Shared by every instance of the activity; the delayed runnables posted by
	 * showMessageThenSetStage keep a reference to the activity that posted them until they run.
	 */
	private static Handler uiHandler = new Handler();

	/**
	 * Shows an error in the PIN header, then after 3000 ms calls setStage, which rewrites the
	 * header through refreshUi. submit passes the current stage, so the message simply stays
	 * visible for three seconds.
	 */
	private void showMessageThenSetStage(final String msg, final Stage nextStage){
		headerText.setText(msg);
		uiHandler.postDelayed(
			new Runnable() {
				public void run() {
					setStage(nextStage);
				}
			}
			, 3000);
	}

	private boolean isValidEmail(String email)
	{
		if (email != null && email.length() > 0 && email.contains("@") && email.contains(".")
			){
			return true;
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Only pinEntry registers this watcher, so each keystroke in the first PIN field refreshes
		// the live length and validity hint.
		refreshUi();

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
		int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * requestWindowFeature has to come before setContentView, and every view field used by
	 * refreshUi and submit is assigned here, so onCreate calls this before any setStage.
	 */
	private void initViews() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_navigation);

		((TextView)findViewById(R.id.tv_title)).setText(R.string.title_message_navigation);
		bottomButton = (Button) findViewById(R.id.btn_bottom);
		bottomButton.setOnClickListener(this);
		pinEntry = (TextView) findViewById(R.id.et_pin_entry);
		// The editor listener lets the keyboard's Enter submit the same way as the bottom button.
		pinEntry.setOnEditorActionListener(this);
		pinEntry.addTextChangedListener(this);
		rePinEntry = (TextView) findViewById(R.id.re_et_pin_entry);
		headerText = ((TextView) findViewById(R.id.headerText));
		pinPanel = (LinearLayout) findViewById(R.id.pin_panel);

		hideAppIconPanel = (LinearLayout) findViewById(R.id.hide_appicon_panel);
		hideAppIconButton=(Button) findViewById(R.id.btn_set_hide_appicon);
		hideAppIconButton.setOnClickListener(hideAppClickListener);

		safeMailPanel = (LinearLayout) findViewById(R.id.safe_mail_panel);

		// The shared title bar's side buttons are hidden on every stage of this flow.
		findViewById(R.id.btn_title_left_button).setVisibility(View.GONE);
		findViewById(R.id.btn_title_right_button).setVisibility(View.GONE);

	}

	/**
	 * Handles the bottom button for the current stage: saves the pin, saves the
	 * safe mail address, or proceeds to the main activity.
	 */
	private void submit(){

		String msg = null;//null means pin/password is good.
		// Both PIN stages share one path. An empty first field only shakes. Otherwise the PIN is
		// validated, and a valid PIN is compared with the second field: if they are equal, it is
		// saved with passcodeType and the stage moves to SetSafeMail; if they differ, the stage
		// switches to ConfirmWrong. Both fields are cleared after either outcome, so the user
		// always retypes both.
		if(this.stage==Stage.SetLockPassword || this.stage==Stage.ConfirmWrong){
			final String pin=pinEntry.getText().toString();
			if(TextUtils.isEmpty(pin)){
				final Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
				pinEntry.startAnimation(animation);
				return;
			}
			// A non-null message falls through to the end of submit, where it is shown in the
			// header for three seconds.
			msg = validatePasscode(pin);

			if(msg == null){
				firstPin=pin;
				String pin2 = rePinEntry.getText().toString();
				boolean isMatched=firstPin.equals(pin2);
				if(isMatched){
					passcodeManager.savePassword(pin, passcodeType);
					pinPanel.setVisibility(View.GONE);
					this.setStage(Stage.SetSafeMail);
				} else {
					setStage(Stage.ConfirmWrong);
					
					pinEntry.setText("");
					pinEntry.requestFocus();
				}
				pinEntry.setText("");
				rePinEntry.setText("");
			}
		} else if (this.stage==Stage.SetSafeMail) {
			final EditText et=(EditText) findViewById(R.id.et_mail_entry);
			TextView headtext=(TextView) findViewById(R.id.saft_mail_headerText);
			mailAddress=et.getText().toString();
			// For a valid address, the address is committed with the sent flag cleared, then a
			// verification code is stored and mailed. The stage moves on to HideAppIcon without
			// waiting for the mail result.
			if (null != mailAddress && mailAddress.length() > 0 && isValidEmail(mailAddress)){
				settings.setSafeMail(mailAddress);
				settings.setSafeMailSent(false);
				settings.commit();
				safeMailPanel.setVisibility(View.GONE);
				// nextInt(1000000) gives 0 to 999999 and the pattern pads to six digits, so 4271
				// becomes "004271".
				int code =  new SecureRandom().nextInt(1000000);
				DecimalFormat df = new DecimalFormat("000000");
				String codeString = df.format(code);

				settings.setVerificationCode(codeString);
				// The task receives the address, read back from settings, and the code as its two
				// String parameters, in that order.
				new SendSafeMailTask().execute(new String[]{settings.getSafeMail(), codeString});
				// The sent time is recorded when the task starts, not when the mail actually goes
				// out.
				AppPrefs.setSafeMailSentTime(getApplicationContext(),System.currentTimeMillis());

				setStage(Stage.HideAppIcon);
			} else {
				// An invalid address keeps the stage. The error is written after setStage has run
				// refreshUi, so refreshUi's header text does not overwrite it, and the field is
				// cleared after refreshUi may have prefilled it from the first device account.
				setStage(Stage.SetSafeMail);
				headtext.setText(R.string.text_saft_mail_invalid);
				et.setText("");
			}
		} else if (this.stage==Stage.HideAppIcon) {
			// Leaving the final stage without hiding the icon: clearing the show-navigation flag
			// marks setup as done before going to the main screen.
			settings.setShowNavigation(this,false);
			tracker.sendEvent(
				"Navigation"
				, "ButtonClicked"
				, "StartMainActivity"
				, 0L
				);
			goToMainActivity();
			return;
		}

		// Only the PIN stages can set msg, so this applies only while choosing a PIN.
		if(null != msg){
			showMessageThenSetStage(msg, this.stage);
		}
	}

	/**
	 * Keep track internally of where the user is in the navigation flow.
	 */
	protected void setStage(Stage stage) {

		this.stage = stage;

		refreshUi();

		// Both PIN fields slide in on every call, including repeated calls for the same stage from
		// onResume and from the delayed error reset.
		final Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		pinEntry.startAnimation(animation);
		rePinEntry.startAnimation(animation);
	}

	/**
	 * Rebuilds the visible state from stage and the text of the first PIN field. Only
	 * SetLockPassword gives live feedback: an empty field shows the stage header, fewer than 4
	 * characters shows the too-short message, and anything longer shows validatePasscode's message
	 * or the press-continue prompt. For example, typing "12" shows too short and "1234" shows
	 * continue. ConfirmWrong only updates the header and leaves the PIN panel as it is.
	 */
	private void refreshUi(){
		String pinText = pinEntry.getText().toString();
		int len = pinText.length();
		if(this.stage == Stage.SetLockPassword){
			pinPanel.setVisibility(View.VISIBLE);

			if(len>0){
				TextView introPasscode=(TextView)findViewById(R.id.intro_passcode);
				// The intro text is hidden once typing starts and is not shown again by this
				// method.
				introPasscode.setVisibility(View.GONE);
				String msg;
				if (len < minPinLength) {
					msg = getString(R.string.lockpassword_pin_too_short, minPinLength);
					headerText.setText(msg);
				} else {
					msg = validatePasscode(pinText);
					if (msg != null) {//pin is invalid
						headerText.setText(msg);
					} else {//pin is valid now
						headerText.setText(R.string.lockpassword_press_continue);
					}
				}

			} else {
				headerText.setText(this.stage.labelResId);
			}
			pinEntry.requestFocus();
		} else if (this.stage == Stage.HideAppIcon) {
			pinPanel.setVisibility(View.GONE);
			hideAppIconPanel.setVisibility(View.VISIBLE);

			ImageView icon=(ImageView)hideAppIconPanel.findViewById(R.id.ic_hidden_app_icon);
			if (icon != null) {
				icon.setVisibility(View.VISIBLE);
				HideIconHelper.animateIcon(icon
					, new HideIconHelper.VisibilityCondition() {
						@Override
						public boolean shouldStop() {
							// The icon animation is told to stop whenever the activity's paused
							// flag is set.
							return paused;
						}
					}
				);
			}
			hideAppIconButton.setVisibility(View.VISIBLE);
		} else if (this.stage == Stage.SetSafeMail) {
			pinPanel.setVisibility(View.GONE);
			safeMailPanel.setVisibility(View.VISIBLE);
			TextView headerText=(TextView) safeMailPanel.findViewById(R.id.saft_mail_headerText);
			headerText.setText(this.stage.labelResId);
			// Prefills the mail field with the name of the first device account, when one exists;
			// the user can still edit it before submitting.
			Account[] accounts = AccountUtils.getAccounts(getApplicationContext());
			if (null != accounts && accounts.length > 0) {
				EditText et = (EditText) findViewById(R.id.et_mail_entry);
				String mailAddress = accounts[0].name;
				et.setText(mailAddress);
				et.requestFocus();
			}

		} else {
			headerText.setText(this.stage.labelResId);
		}
		// The button label follows the stage in every branch, including ConfirmWrong.
		bottomButton.setText(this.stage.buttonResId);
	}
	/**
	 * Validate a pin to make sure it satisfies the following requirements:
	 * <ul>
	 * <li>At least <code>minPinLength</code> characters.
	 * <li>At most <code>maxPinLength</code> characters.
	 * <li>Only printable ASCII characters, no spaces.
	 * <li>Only digits for a plain PIN.
	 * <li>At least one letter, and for the password type also one digit.
	 * </ul>
	 *
	 * @param pin The pin.
	 * @return The error message so that it can be shown to the user, or null if the pin is good.
	 *
	 */
	private String validatePasscode(String pin) {
		// Checks run in order and the first failure wins: length, then each character, then the
		// rules for passcodeType. Only codes 33 to 127 are accepted, and each is counted as a
		// digit, letter or symbol. With the numeric type used here, "12345" returns null, "12a45"
		// the non-digits message, "12 45" the illegal-character message and a 17-digit PIN the
		// too-long message.
		final int n = pin.length();
		if (n < minPinLength) {
			return getString(R.string.lockpassword_pin_too_short, minPinLength);
		}


		if (n > maxPinLength) {
			return getString(R.string.lockpassword_pin_too_long, maxPinLength);
		}

		int letters = 0;
		int numbers = 0;
		int symbols = 0;

		for (int i = 0; i < n; i++) {
			char c = pin.charAt(i);
			// allow printable ASCII characters other than space only
			if (c <= 32 || c > 127) {
				return getString(R.string.lockpassword_illegal_character);
			}
			if (c >= '0' && c <= '9') {
				numbers++;
			} else if (c >= 'A' && c <= 'Z') {
				letters++;
			} else if (c >= 'a' && c <= 'z') {
				letters++;
			} else {
				symbols++;
			}
		}

		if ((DevicePolicyManager.PASSWORD_QUALITY_NUMERIC == passcodeType)
			&& (letters > 0 || symbols > 0)) {

			return getString(R.string.lockpassword_pin_contains_non_digits);
		}
		// The letter and digit requirements apply only when passcodeType holds the alphabetic or
		// alphanumeric value instead of numeric.
		boolean alpha = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC == passcodeType;
		boolean digit = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC == passcodeType;
		if ((alpha || digit)) {
			if (letters == 0) {
				return getString(R.string.lockpassword_password_requires_alpha);
			}
			if (digit && numbers == 0) {
				return getString(R.string.lockpassword_password_requires_digit);
			}
		}

		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		passcodeManager=new PasswordManager(this);
		settings=AppSettings.getInstance(getApplicationContext());
		tracker = Tracker.getInstance();

		initViews();

		// Intent extras take priority. With extras, the stage comes from "ui_stage"
		// (SetLockPassword when absent) and firstPin from "first_pin". Without extras but with
		// saved state, the stage is left to onRestoreInstanceState. Stage.valueOf throws
		// IllegalArgumentException for a name that matches no constant.
		final Intent intent = getIntent();
		if (intent.getExtras() != null) {
			final String stageName = intent.getStringExtra("ui_stage");
			firstPin = intent.getStringExtra("first_pin");
			if (stageName != null) {
				stage = Stage.valueOf(stageName);
				setStage(stage);
			} else {
				setStage(Stage.SetLockPassword);
			}
		}
		else if (savedInstanceState == null) {
			setStage(Stage.SetLockPassword);
		}

	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// IME_NULL is the action id for the Enter key, so only that submits, and returning true
		// consumes it.
		if(actionId == EditorInfo.IME_NULL) {
			this.submit();
			return true;
		}
		return false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Reads the keys written by onSaveInstanceState; this runs after onCreate, so its setStage
		// replaces any stage chosen there.
		final String stageName = state.getString("ui_stage");
		firstPin = state.getString("first_pin");
		if (stageName != null) {
			stage = Stage.valueOf(stageName);
			setStage(stage);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplying the stage reruns refreshUi, which redraws the panels and headers each time
		// the activity returns.
		setStage(stage);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_bottom:
				submit();
				break;
			default:
				break;
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Uses the same keys that onCreate reads from intent extras, so saved state and launching
		// intents share one format.
		out.putString("ui_stage", stage.name());
		out.putString("first_pin", firstPin);
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	private void goToMainActivity(){
		// Finishing first removes this activity from the back stack, and overridePendingTransition
		// follows startActivity so that the zoom animation applies to this switch.
		finish();
		startActivity(new Intent(this,PrivateSpaceActivity.class));
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		tracker.sendEvent(
			"NavigationActivity"
			, "ButtonClicked"
			, "StartMainActivity"
			, 0L
			);
	}

	private void goToSetHideAppActivity(){
		finish();

		Intent intent = new Intent(this, SetHideAppActivity.class);
		// Hands over the PIN chosen here, together with a hide request and the target's own
		// hide-app stage name.
		intent.putExtra("pin", firstPin);
		intent.putExtra("hide_request", true);
		intent.putExtra("ui_stage", SetHideAppActivity.hideAppIconStage);

		startActivity(intent);

		tracker.sendEvent(
			"NavigationActivity"
			, "ButtonClicked"
			, "StartSetHideAppActivity"
			, 0L
			);
	}

	/**
	 * Used on the HideAppIcon stage to hide the icon. Like the bottom button, it marks setup as
	 * done, but it continues to SetHideAppActivity instead of the main screen.
	 */
	OnClickListener hideAppClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			settings.setShowNavigation(NavigationActivity.this, false);
				tracker.sendEvent(
					"Navigation"
					, "ButtonClicked"
					, "SetHideApp"
					, 0L
					);

			goToSetHideAppActivity();
		}
	};

	/**
	 * Sends the verification mail off the UI thread. execute receives one String[] (address,
	 * code), which arrives as the varargs array so doInBackground can cast it back. onPreExecute
	 * and onPostExecute run on the UI thread to show toasts, and a true result marks the mail as
	 * sent in settings.
	 */
	class  SendSafeMailTask extends AsyncTask{
		protected Boolean sendSafeMail(String... params) {
			String safeMail=params[0];
			String code=params[1];

			return ForgotPasscodeHelper.sendVerificationMail(NavigationActivity.this, safeMail, code);
		}

		protected void showSendResult(Boolean result){
			if(result){
				Toast.makeText(NavigationActivity.this,R.string.toast_send_mail_succeeded, Toast.LENGTH_LONG).show();
				settings.setSafeMailSent(true);
			}else {
				Toast.makeText(NavigationActivity.this,R.string.toast_send_mail_failed, Toast.LENGTH_LONG).show();
			}

		}
		@Override
		protected Object doInBackground(Object... params) {
			
			return sendSafeMail((String[])params);
		}

		@Override
		protected void onPostExecute(Object result) {

			showSendResult((Boolean)result);

		}

		@Override
		protected void onPreExecute() {
			Toast.makeText(NavigationActivity.this,R.string.toast_sending_mail, Toast.LENGTH_LONG).show();
		}

	}
}
