/*
 * Gates entry to the private space behind a numeric passcode typed on an on-screen keyboard view.
 * Text changes go to PasswordTextWatcher, which unlocks as soon as an entry of four or more
 * characters matches. EditorActionHandler checks an explicit submit. Both share wrongAttempts and
 * guessedWrong, and on the third counted miss they start a lockout. PasswordManager keeps the
 * lockout's end time, so onResume can restart the countdown after a pause. Typing the stored auth
 * code instead opens the password reset screen, and a resend-auth-code task is kept across
 * recreation through getRetainedTask and getLastRetainedTask.
 */
package com.welvelix.privatespace;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.common.Logger;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.RetainedTaskActivity;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.setting.ChoosePasswordActivity;
import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespace.setting.view.PasswordEntryKeyboardView;
import com.welvelix.privatespace.setting.view.PasswordKeyboardController;
import com.welvelix.privatespace.util.EmailHelper;
import com.welvelix.privatespace.util.task.ResendAuthCodeTask;
import com.welvelix.privatespacefree.R;

public class LockingActivity extends RetainedTaskActivity {
    static Logger logger = new Logger("LockingActivity");
    private static final Logger classLogger = new Logger(LockingActivity.class
            .getSimpleName());

    /**
     * Prompt passed in by the caller, shown while waiting for the passcode
     */
    private CharSequence headerText;

    /**
     * Prompt passed in by the caller, shown after a wrong passcode
     */
    private CharSequence wrongHeaderText;

    protected ImageView backgroundView;
    protected ImageView lockedAppIcon;
    protected TextView promptView;
    protected TextView launcherNameView;
    protected Button homeButton;
    protected Button forgotButton;

    private EditText passwordEntry;
    private PasswordEntryKeyboardView keyboardView;
    private PasswordKeyboardController keyboardHelper;
    private PasswordManager passwordManager;

    /**
     * Misses counted toward lockout, where the third one starts it. The count is saved in
     * onSaveInstanceState, restored in onCreate, and set back to zero only when the lockout
     * countdown finishes.
     */
    private int wrongAttempts;
    /**
     * A pending miss: set when an entry of four or more characters fails the auto-check, but
     * charged to wrongAttempts only when the user then deletes a character. The editor handler
     * clears it because it counts submits on its own.
     */
    private boolean guessedWrong;

    /**
     * Only the latest timer is held. onPause cancels it and onResume builds a new one from the end
     * time PasswordManager still reports.
     */
    private CountDownTimer lockoutTimer;

    private enum LockState {
        NeedToUnlock,
        NeedToUnlockWrong,
        LockedOut;
    }

    /**
     * endTime is on the SystemClock.elapsedRealtime clock, so the timer runs only for the time
     * left: an end 30,000 ms ahead gives a 30 s countdown ticking each second. Input is disabled
     * first and stays off for the whole countdown, while onTick writes the prompt.
     */
    private void startLockoutTimer(long endTime) {
        updateViewsForState(LockState.LockedOut);
        long elapsedRealtime = SystemClock.elapsedRealtime();
        lockoutTimer = new CountDownTimer(endTime - elapsedRealtime, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 29,600 ms left shows 29.
                int secondsRemaining = (int) (millisUntilFinished / 1000);
                promptView
                        .setText(getString(
                                R.string.prompt_too_many_failed_confirmation_attempts_header,
                                secondsRemaining));
            }

            @Override
            public void onFinish() {
                // Only a full countdown gives the user a fresh set of three attempts.
                wrongAttempts = 0;
                updateViewsForState(LockState.NeedToUnlock);
            }
        }.start();
    }

    /**
     * The two unlock states use the caller's prompt extras when present and fall back to built-in
     * strings otherwise. LockedOut only disables input because the running timer owns the prompt
     * text.
     */
    private void updateViewsForState(LockState state) {
        switch (state) {
            case NeedToUnlock:
                if (headerText != null) {
                    promptView.setText(headerText);
                } else {
                    promptView
                            .setText(R.string.prompt_enter_lock_pin_to_unlock);
                }
                passwordEntry.setEnabled(true);
                keyboardView.setEnabled(true);
                break;

            case NeedToUnlockWrong:
                if (wrongHeaderText != null) {
                    promptView.setText(wrongHeaderText);
                } else {
                    promptView
                            .setText(R.string.prompt_confirm_lock_pattern_error);
                }
                passwordEntry.setEnabled(true);
                keyboardView.setEnabled(true);
                break;

            case LockedOut:
                passwordEntry.setEnabled(false);
                keyboardView.setEnabled(false);
                break;
        }
    }

    /**
     * Returns true if a sample from the bottom center of the bitmap is
     * entirely black or transparent.
     *
     * @param bitmap
     * @return
     */
    public static boolean isBlankBitmap(Bitmap bitmap) {
        // Samples at most a 100×100 block centred on the bottom edge. For 1080×1920 that is x
        // 490..589 and y 1820..1919, and a 60×40 bitmap is read whole. A pixel value of 0 is fully
        // transparent, so any pixel that is neither that nor opaque black makes the result false.
        final int sampling = 100;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int sw = Math.min(width, sampling);
        int sh = Math.min(height, sampling);
        // sampling the bottom of the wallpaper
        int[] pixels = new int[sw * sh];
        bitmap.getPixels(pixels, 0, sw, (width - sw) / 2, height - sh, sw, sh);
        for (int i : pixels) {
            if (i != Color.BLACK && i != 0) {
                return false;
            }
        }
        return true;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setVisibleInputType() {
        // The number-password variation hides typed digits. It needs API 11, hence the TargetApi
        // annotation and the version check in onCreate.
        passwordEntry.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    /**
     * Unlocks automatically once more than three characters are entered and
     * they match the passcode.
     */
    private class PasswordTextWatcher implements TextWatcher {
        /**
         * Entry length seen on the previous call, used to tell a deletion from an insertion. It
         * goes back to 0 whenever the entry is three characters or shorter.
         */
        int previousLength;

        @Override
        public void afterTextChanged(Editable s) {
            // Example: a wrong "1234" sets guessedWrong and leaves previousLength at 4. A
            // backspace to "123" then counts one miss, and the short-entry branch resets
            // previousLength to 0.
            String entry = passwordEntry.getText().toString();
            // deleting from a wrong guess counts it as a wrong attempt
            if (entry.length() < previousLength && guessedWrong) {
                guessedWrong = false;
                // Pre-increment: the call that brings the count to three starts the lockout and
                // reveals the forgot button.
                if (++wrongAttempts >= 3) {
                    startLockoutTimer(passwordManager.startLockout());
                    forgotButton.setVisibility(View.VISIBLE);
                } else {
                    updateViewsForState(LockState.NeedToUnlockWrong);
                }
            }
            // Nothing is checked until at least four characters are in, so on this path a shorter
            // entry never unlocks or opens the reset screen.
            if (entry != null && entry.length() > 3) {
                // for deleting pass word
                if (entry.length() < previousLength) {
                    // Shortening a longer entry only tracks the length, so the remaining text is
                    // not checked again.
                    previousLength = entry.length();
                    return;
                }
                previousLength = entry.length();
                // entering the auth code opens the password reset screen
                if (!TextUtils.isEmpty(entry)
                        && entry.equals(appSettings.getAuthCode())) {
                    openChangePassword();
                    finish();
                    return;
                }

                // verifyPasscode and onAutoUnlock are overridable hooks, and only this auto path
                // uses them. The editor handler calls PasswordManager and openPrivateSpace
                // directly.
                if (verifyPasscode(entry)) {
                    onAutoUnlock();
                } else {
                    // This miss is not counted yet. Each longer entry is checked again, and the
                    // count happens on the next deletion.
                    guessedWrong = true;
                }

            } else {
                previousLength = 0;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

    }

    private class EditorActionHandler implements TextView.OnEditorActionListener {
        // for supporting keyboard enter check pass word
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The enter key can report IME_NULL on both key-down and key-up, so acting only on
            // ACTION_UP runs the check once per press.
            final boolean isSoftKeyEvent = event.getAction() == KeyEvent.ACTION_UP;
            switch (actionId) {
                case EditorInfo.IME_NULL: {
                    if (isSoftKeyEvent) {
                        String entry = passwordEntry.getText().toString();
                        // The auth-code check runs before the passcode check, so the reset screen
                        // wins if the two are equal.
                        if (!TextUtils.isEmpty(entry)
                                && entry.equals(appSettings.getAuthCode())) {
                            openChangePassword();
                            finish();
                            return true;
                        }

                        if (PasswordManager
                                .isPasswordMatching(
                                        LockingActivity.this,
                                        entry)) {
                            openPrivateSpace();
                        } else {

                            // Short-circuit evaluation means a submit shorter than three
                            // characters never increments the count and only shows the wrong
                            // prompt; for example, "12" leaves wrongAttempts unchanged.
                            if (entry.length() >= 3 && ++wrongAttempts >= 3) {
                                long lockoutEndTime = passwordManager
                                        .startLockout();
                                startLockoutTimer(lockoutEndTime);
                                forgotButton.setVisibility(View.VISIBLE);
                            } else {
                                updateViewsForState(LockState.NeedToUnlockWrong);
                            }
                            // The flag must be cleared before setText(""). Clearing the text fires
                            // the watcher with a shorter entry, and a still-set flag would charge
                            // a second miss for the same guess.
                            guessedWrong = false;
                            passwordEntry.setText("");
                        }
                    }

                    return true;
                }
                default:
                    break;
            }

            // other actions count as handled unless the key was released
            return !isSoftKeyEvent;
        }
    }

    private class WallpaperLoadTask extends AsyncTask<Void, Drawable, Drawable> {

        /**
         * Runs on the worker thread. On any exception the event is tracked and whatever was
         * assigned so far is returned: the original drawable if the failure came during the blank
         * check, or null.
         */
        protected Drawable loadWallpaper(Void... params) {
            Drawable wallpaper = null;
            try {
                wallpaper = WallpaperManager.getInstance(
                        LockingActivity.this).getDrawable();
                if (wallpaper == null)
                    return null;
                // a blank wallpaper is replaced by the title color
                if (wallpaper instanceof BitmapDrawable) {
                    BitmapDrawable bmpDrawable = (BitmapDrawable) wallpaper;
                    Bitmap bmp = bmpDrawable.getBitmap();
                    if (isBlankBitmap(bmp)) {
                        wallpaper = new ColorDrawable(getResources().getColor(
                                R.color.title_bg));
                    }
                }
            } catch (Exception e) {
                Tracker.getInstance().trackEvent("LoadBackground",
                        "WallpaperManager",
                        "Exception",
                        0
                );
            }
            return wallpaper;
        }

        /**
         * Called from onPostExecute on the UI thread. A null result leaves backgroundView as it
         * was.
         */
        protected void applyWallpaper(Drawable wallpaper) {
            if (wallpaper != null) {
                backgroundView.setImageDrawable(wallpaper);
                Animation zoomInAnim = AnimationUtils.loadAnimation(
                        LockingActivity.this, R.anim.zoomin);
                backgroundView.startAnimation(zoomInAnim);
            }
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            return loadWallpaper(params);
        }

        @Override
        protected void onPostExecute(Drawable wallpaper) {
            applyWallpaper(wallpaper);
        }
    }

    private void loadWallpaperBackground() {
        // Called once from onCreate, and the drawable is applied when the background work
        // completes.
        new WallpaperLoadTask().execute();
    }

    private final static int DIALOG_FORGOT_PASSCODE = 1;

    private void showForgotPasscodeDialog() {
        // showDialog manages the dialog: onCreateDialog builds it on the first show and it is
        // reused afterwards, so the email shown is fixed at that moment.
        showDialog(DIALOG_FORGOT_PASSCODE);
        Tracker.getInstance().trackPageView("/LockingActivity/ForgotPasscodeDialog");
    }

    /**
     * Common exit for a successful unlock by auto-check, submit or reset result. It clears the
     * first-unlock flag and finishes the lock screen.
     */
    private void openPrivateSpace() {
        Intent intent = new Intent(LockingActivity.this,
                PrivateSpaceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        if (appSettings.isFirstUnlock()) {
            appSettings.setFirstUnlock(false);
        }
        finish();
    }

    private void openAppGuide() {
        startActivity(new Intent(LockingActivity.this, AppGuideActivity.class));
        // finish() only schedules closing. When this runs from onCreate, the rest of onCreate
        // still executes.
        finish();
    }

    /**
     * Checks the entered passcode.
     *
     * @param passcode The passcode to check.
     * @return Whether the passcode matches the stored one.
     */
    protected boolean verifyPasscode(final String passcode) {
        return PasswordManager.isPasswordMatching(this, passcode);
    }

    @Override
    public Object getRetainedTask() {
        // Handed over for retention. onCreate reads it back with getLastRetainedTask and rebinds
        // it with setActivity.
        return this.resendAuthTask;
    }

    protected void onAutoUnlock() {
        openPrivateSpace();
    }

    void openChangePassword() {
        Intent intent = new Intent(getApplicationContext(),
                ChoosePasswordActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Both callers finish this activity right after this returns.
        intent.putExtra("auth_reset_pin", true);
        startActivity(intent);
    }

    /**
     * handle auth code resend task
     */
    private ResendAuthCodeTask resendAuthTask;

    protected AppSettings appSettings;

    /**
     * start task for resend authcode
     */
    public void startResendAuthCode() {
        String authCode = appSettings.getAuthCode();
        int authnum = 0;
        try {
            // parseInt throws NumberFormatException for a null or non-numeric code, which leaves
            // 0: "4821" is sent as 4821 and "abc" as 0.
            authnum = Integer.parseInt(authCode);
        } catch (NumberFormatException e) {
        }
        // Kept in the field so getRetainedTask can hand a running task to the next instance.
        resendAuthTask = new ResendAuthCodeTask(this,
                authnum);
        resendAuthTask.execute(appSettings.getAuthEmail());
    }

    final static int REQ_RESET_PASSWORD = 0x49;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_RESET_PASSWORD:
                // A successful reset counts as an unlock: the unlock time is recorded, then the
                // private space opens.
                if (resultCode == RESULT_OK) {
                    passwordManager.recordUnlockTime();
                    openPrivateSpace();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this screen and never unlocks.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Setting ALT_FOCUSABLE_IM without NOT_FOCUSABLE makes the window behave as if it needs no
        // input method. Entry then goes through keyboardView.
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        appSettings = AppSettings
                .getInstance(getApplicationContext());

        passwordManager = new PasswordManager(
                this);
        setContentView(R.layout.locking_lock_password);
        keyboardView = (PasswordEntryKeyboardView) findViewById(R.id.keyboard);
        passwordEntry = (EditText) findViewById(R.id.passwordEntry);
        passwordEntry.setOnEditorActionListener(new EditorActionHandler());
        passwordEntry.addTextChangedListener(new PasswordTextWatcher());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            this.setVisibleInputType();
        }

        keyboardHelper = new PasswordKeyboardController(this,
                keyboardView, passwordEntry);
        keyboardHelper.setKeyboardMode(1);
        passwordEntry.requestFocus();
        keyboardHelper.setKeyboardState(0);
        backgroundView = (ImageView) findViewById(R.id.iv_background);
        lockedAppIcon = (ImageView) findViewById(R.id.iv_locked_app);
        promptView = (TextView) findViewById(R.id.tv_prompt);

        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are optional, and a null value falls back to a built-in string in
            // updateViewsForState.
            headerText = intent
                    .getCharSequenceExtra("com.welvelix.privatespacefree.LockingActivity.header");
            wrongHeaderText = intent
                    .getCharSequenceExtra("com.welvelix.privatespacefree.LockingActivity.header_wrong");
        }

        lockedAppIcon.setImageResource(R.drawable.icon);
        homeButton = (Button) findViewById(R.id.btn_backToHome);
        homeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // initialize forgot button listener
        forgotButton = (Button) findViewById(R.id.btn_forgot);
        forgotButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showForgotPasscodeDialog();
            }
        });
        // On recreation the miss count is restored and the guide check is skipped. Only a fresh
        // start can divert to the guide.
        if (savedInstanceState != null) {
            wrongAttempts = savedInstanceState.getInt("num_wrong_attempts");
        } else {
            if (appSettings.isGuideNeeded() || !appSettings.isInitialized()) {
                openAppGuide();
            }
        }
        loadWallpaperBackground();

        // Reclaims a resend task left by the previous instance so its completion reaches this one.
        resendAuthTask = (ResendAuthCodeTask) getLastRetainedTask();
        if (resendAuthTask != null) {
            resendAuthTask.setActivity(this);
        }

        launcherNameView = (TextView) findViewById(R.id.tv_launcher_name);
        String launcherName = appSettings
                .getLauncherName();
        // A null or empty name leaves the layout's default text.
        if (launcherName != null && launcherName.length() > 0) {
            launcherNameView.setText(launcherName);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_FORGOT_PASSCODE:
                String authCodeReceiver = appSettings.getAuthEmail();
                authCodeReceiver = EmailHelper.getDisplayEmail(authCodeReceiver);
                // The message embeds the display form of the auth email. The negative button's
                // handler is empty, so clicking it only dismisses the dialog.
                return new DialogBuilder(this)
                        .setMessage(
                                getString(
                                        R.string.dialog_content_forget_passcode_tip,
                                        authCodeReceiver))
                        .setPositiveButton(
                                R.string.btn_resend_authcode,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        startResendAuthCode();
                                        // track for resend authcode
                                        Tracker.getInstance()
                                                .trackEvent("LockingActivity",
                                                        "ButtonClicked",
                                                        "ResendAuthcode",
                                                        0
                                                );
                                    }
                                }).setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        }
        // Unknown ids get no dialog.
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ticks while the screen is hidden. The lockout itself still has its end time in
        // PasswordManager.
        if (this.lockoutTimer != null) {
            this.lockoutTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-zero end time means a lockout was started. onStart has just reset the views to
        // NeedToUnlock, and restarting the timer puts them back into LockedOut.
        long time = passwordManager.getLockoutEndTime();
        if (time != 0) {
            this.forgotButton.setVisibility(View.VISIBLE);
            startLockoutTimer(time);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putInt("num_wrong_attempts", wrongAttempts);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs before onResume, which may switch the views to LockedOut.
        updateViewsForState(LockState.NeedToUnlock);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
