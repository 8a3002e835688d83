/*
 * Drives the About screen: version text, a four-item action list (update check, localization help,
 * mail, privacy policy), a hidden debug list and a password-guarded way into DeveloperActivity.
 * Long-pressing the icon reveals the debug list, whose single item starts or stops log tracing
 * through shared preferences and the application's log collector. Stopping asks, through a managed
 * dialog, whether to mail the log; the mail chooser is started for a result, onActivityResult
 * records that it returned, and finishDebugLog then deletes the log file when tracing is off.
 * mContext is set in onCreate before the lists are built, because initDebugList and the start and
 * stop paths read it. Dialogs are raised with showDialog and built in onCreateDialog by id.
 */
package com.welvelix.privatespace.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welvelix.common.AndroidUtils;
import com.welvelix.common.DialogUtils;
import com.welvelix.common.FileDeleter;
import com.welvelix.common.LocaleHelper;
import com.welvelix.common.Logger;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.ThinkRate;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListClickable;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListItemText;
import com.welvelix.privatespace.PsApplication;
import com.welvelix.privatespace.AppPrefs;
import com.welvelix.privatespace.TaskHelper;
import com.welvelix.privatespace.service.LogCollector;
import com.welvelix.privatespace.setting.PasswordManager;
import com.welvelix.privatespacefree.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AboutActivity extends ThinkActivity {

    /**
     * Ids given to showDialog and dispatched in onCreateDialog; the request code below is matched
     * in onActivityResult.
     */
    private static final int DIALOG_WHAT_IS_NEW = 1;
    private static final int DIALOG_ASK_SEND_DEBUG_LOG = 2;
    private static final int DIALOG_ATTEMPT_TO_ENTER_DEVELOPER = 3;
    private static final int MAIL_DEBUG_LOG_REQUEST_CODE = 10;

    /**
     * Holds the latest update check; each click on the check-update item replaces it with a new
     * task.
     */
    private AboutActivity.UpdateCheckTask mUpdateTask;
    /**
     * Application context set in onCreate; the debug-list and start and stop code read preferences
     * through it.
     */
    private Context mContext;
    private ThinkList mDebugList;
    private ThinkListAdapter mDebugAdapter;
    /**
     * Set once the mail chooser returns, whatever its result code; finishDebugLog reads it to
     * decide on deleting the log file.
     */
    private boolean mMailSent = false;

    /**
     * The switch uses the id each item was given in initAboutList (0 to 3), not the row position.
     */
    private ThinkListClickable.ItemClickListener mAboutItemListener = new ThinkListClickable.ItemClickListener() {
        @Override
        public void onThinkItemClick(View view, int position, int index) {
            switch (index) {
                case 0: // check update
                    Tracker.getInstance().sendEvent("AboutActions", "ItemClicked", "CheckUpdate", 0L);
                    // The task is marked manual, and its result callback rebuilds the lists
                    // through initAboutList.
                    mUpdateTask = new UpdateCheckTask(AboutActivity.this, true);
                    mUpdateTask.execute();
                    break;
                case 1: // l10n
                    Tracker.getInstance().sendEvent("AboutActions", "ItemClicked", "HelpL10n", 0L);
                    Intent l10nIntent = new Intent(AboutActivity.this, L10nSupportActivity.class);
                    startActivity(l10nIntent);
                    break;
                case 2: // mail us
                    Intent intent = AndroidUtils.getMailUsIntent(getApplicationContext());
                    startActivity(Intent.createChooser(intent, getString(R.string.choose_mail_method_title)));
                    Tracker.getInstance().sendEvent("AboutActions", "ItemClicked", "MailUs", 0L);
                    break;

                case 3: // privacy policy
                    // The URL is built at click time, so the locale and date in it are current.
                    Uri uri = Uri.parse(buildPrivacyPolicyUrl());
                    Intent intentPP = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intentPP);
                    Tracker.getInstance().sendEvent("AboutActions", "ItemClicked", "VisitPrivacyPolicy", 0L);
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * The debug list holds one item, built with id 0.
     */
    private ThinkListClickable.ItemClickListener mDebugItemListener = new ThinkListClickable.ItemClickListener() {
        @Override
        public void onThinkItemClick(View view, int position, int index) {
            switch (index) {
                case 0: // 开关调试追踪
                    toggleDebugLog();
                    Tracker.getInstance().sendEvent("DebugActions", "ItemClicked", "StartDebugLog", 0L);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The back button runs finishDebugLog before finish, so log cleanup also happens on this path,
     * not only on the hardware back key.
     */
    private void initTitleBar() {
        // Header
        final ImageButton backButton = (ImageButton) findViewById(R.id.btn_title_left_button);
        backButton.setImageResource(R.drawable.title_button_back_select);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishDebugLog();
                finish();
            }
        });

        final TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText(R.string.title_message_about);
    }

    /**
     * The version is appended to the text already set in the layout; when the package lookup fails
     * the version stays empty.
     */
    private void initVersionInfo() {
        final TextView textVersion = (TextView) findViewById(R.id.tv_version);
        PackageManager packageManager = getPackageManager();
        String packageVersion = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            packageVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // For layout text "Version" and versionName "2.1" this gives "Version 2.1" followed by
        // whatever ThinkRate.getVersionSuffix returns.
        textVersion.setText(textVersion.getText() + " " + packageVersion + ThinkRate.getVersionSuffix());
        textVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_WHAT_IS_NEW);
            }
        });

        // 版权声明
        TextView textCopyright = (TextView) findViewById(R.id.tlv_copyright);
        // Once the developer door preference is set, the password dialog is skipped; returning
        // true consumes the long press.
        textCopyright.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (AppPrefs.isDeveloperDoorOpened(AboutActivity.this)) {
                    Intent newIntent = new Intent(AboutActivity.this, DeveloperActivity.class);
                    startActivity(newIntent);
                } else {
                    showDialog(DIALOG_ATTEMPT_TO_ENTER_DEVELOPER);
                }
                return true;
            }
        });

        // Debug
        ImageView appIcon = (ImageView) findViewById(R.id.iv_about_icon);
        // This shows the debug list even while tracing is off; initDebugList hides it again on the
        // next rebuild if tracing is still off.
        appIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mDebugList.setVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    /**
     * Builds new adapters each call; it runs from onCreate and again after an update check
     * finishes.
     */
    private void initAboutList() {
        // 初始化关于信息
        List<ThinkListElement> aboutList = new LinkedList<ThinkListElement>();
        ThinkListItemText aboutItem = new ThinkListItemText(this, 0, getString(R.string.item_text_check_update));
        aboutItem.setThinkItemClickListener(mAboutItemListener);
        aboutList.add(aboutItem);

        aboutItem = new ThinkListItemText(this, 1, getString(R.string.item_text_help_l10n));
        aboutItem.setThinkItemClickListener(mAboutItemListener);
        aboutList.add(aboutItem);

        aboutItem = new ThinkListItemText(this, 2, getString(R.string.item_text_mail_us));
        aboutItem.setThinkItemClickListener(mAboutItemListener);
        aboutList.add(aboutItem);

        aboutItem = new ThinkListItemText(this, 3, getString(R.string.item_text_privacy_policy));
        aboutItem.setThinkItemClickListener(mAboutItemListener);
        aboutList.add(aboutItem);

        ThinkListAdapter aboutAdpater = new ThinkListAdapter(aboutList);

        ThinkList aboutListView = (ThinkList) findViewById(R.id.tlv_about);
        aboutListView.setAdapter(aboutAdpater);

        // Chained here so every rebuild of the about list also rebuilds the debug list.
        initDebugList();
    }

    /**
     * Language and country are lowercased; for example a locale of en_US gives lan=en and rg=us,
     * with the version code and today's date as yyyyMMdd.
     */
    private String buildPrivacyPolicyUrl() {
        Locale locale = LocaleHelper.getCurrentLocale();
        return String.format("http://www.vendor.example/doc/privacy/privatespace?lan=%s&rg=%s&appv=%s&dt=%s",
                locale.getLanguage().toLowerCase(locale),
                locale.getCountry().toLowerCase(locale),
                AndroidUtils.getVersionCode(getApplicationContext()),
                new SimpleDateFormat("yyyyMMdd", locale).format(new Date()));
    }

    /**
     * Visibility and the item title both follow the track-log preference; after tracing is stopped
     * the list is hidden until the icon is long-pressed again.
     */
    private void initDebugList() {
        mDebugList = (ThinkList) findViewById(R.id.tlv_debug);
        String startTrackItemTitle;
        if (AppPrefs.isTrackLogEnabled(mContext)) {
            mDebugList.setVisibility(View.VISIBLE);
            startTrackItemTitle = getString(R.string.item_text_stop_track_log);
        } else {
            mDebugList.setVisibility(View.GONE);
            startTrackItemTitle = getString(R.string.item_text_start_track_log);
        }

        List<ThinkListElement> debugList = new LinkedList<ThinkListElement>();
        ThinkListItemText debugItem = new ThinkListItemText(this, 0, startTrackItemTitle);
        debugItem.setThinkItemClickListener(mDebugItemListener);
        debugList.add(debugItem);

        mDebugAdapter = new ThinkListAdapter(debugList);

        mDebugList.setAdapter(mDebugAdapter);
    }

    /**
     * The branch is chosen from the stored preference rather than the item's label, and the list
     * is rebuilt afterwards so its title flips.
     */
    private void toggleDebugLog() {
        if (!AppPrefs.isTrackLogEnabled(getApplicationContext())) {
            startDebugLog();
        } else {
            stopDebugLog();
        }
        initDebugList();
    }

    /**
     * Tracing also turns on file logging and the debug-log preference when they are off, so the
     * Enable Debug Log toggle in DeveloperActivity reads as on.
     */
    private void startDebugLog() {
        // The guard stops a repeated start from re-enabling logging or restarting the log
        // collector.
        if (!AppPrefs.isTrackLogEnabled(getApplicationContext())) {
            AppPrefs.setTrackLogEnabled(getApplicationContext(), true);
            if (!AppPrefs.isDebugLogEnabled(mContext)) {
                Logger.enableLogToFile();
                AppPrefs.setDebugLogEnabled(mContext, true);
            }

            PsApplication app = PsApplication.getInstance();
            // getInstance can return null. The preference is still saved in that case; only the
            // collector start is skipped.
            if (app != null) {
                app.startLogCollector();
            }
        }
        // The toast is shown even when tracing was already on.
        Toast.makeText(getApplicationContext(), getString(R.string.toast_started_track_log),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing when tracing is already off, so the send-log dialog only appears after a real
     * stop.
     */
    private void stopDebugLog() {
        if (AppPrefs.isTrackLogEnabled(getApplicationContext())) {
            AppPrefs.setTrackLogEnabled(getApplicationContext(), false);
            // File logging stays on while the debug-log preference is set, matching the same check
            // in DeveloperActivity's toggle.
            if (!AppPrefs.isDebugLogEnabled(mContext)) {
                Logger.disableLogToFile();
            }

            PsApplication app = PsApplication.getInstance();
            if (app != null) {
                app.stopLogCollector();
            }

            // As a managed dialog it is built once by onCreateDialog and reused on later calls.
            showDialog(DIALOG_ASK_SEND_DEBUG_LOG);
        }
    }

    /**
     * Sends the log through any mail app and is started for a result so that onActivityResult can
     * record the return and allow the file to be deleted later.
     */
    private void sendDebugLog() {
        // Send the mail
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        PackageManager packageManager = getPackageManager();
        String packageVersion = "";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            packageVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // For versionName "2.1" the subject is "[PrivateSpace_Free_2.1]"; a failed package lookup
        // leaves "[PrivateSpace_Free_]".
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[PrivateSpace_Free_" + packageVersion + "]");
        intent.putExtra(android.content.Intent.EXTRA_TEXT,
                "\n\n\n" + "=======================" + "\n" +
                        "OS Version:" + Build.VERSION.RELEASE + "\n" +
                        " Model:" + Build.MODEL + "\n" +
                        " Lan:" + Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage() + "\n" +
                        "=======================");
        // The attachment is the file at LogCollector.logFilePath, the same path that
        // finishDebugLog deletes.
        intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + LogCollector.logFilePath));
        startActivityForResult(Intent.createChooser(intent, getString(R.string.choose_mail_method_title)),
                MAIL_DEBUG_LOG_REQUEST_CODE);
        Tracker.getInstance().sendEvent("AboutActions", "ItemClicked", "SubmitDebugLog", 0L);
    }

    /**
     * The file is deleted only after the mail chooser has returned and tracing is off, so an
     * active trace keeps its log.
     */
    private void finishDebugLog() {
        if (mMailSent) {
            if (!AppPrefs.isTrackLogEnabled(mContext)) {
                FileDeleter.delete(LogCollector.logFilePath);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so a cancelled chooser also counts as sent.
        switch (requestCode) {
            case MAIL_DEBUG_LOG_REQUEST_CODE:
                mMailSent = true;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass has handled back, still within this call.
        finishDebugLog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before initAboutList, which reads it through initDebugList.
        mContext = this.getApplicationContext();
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_about);

        initTitleBar();
        initVersionInfo();
        initAboutList();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Called once per id for managed dialogs; ids not handled here yield null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_WHAT_IS_NEW: {
                String packageVersion = "";
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    packageVersion = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }

                // The what's-new button listener does nothing.
                return DialogUtils.createWhatsNewDialog(this, getResources().getStringArray(R.array.dialog_what_is_new_content),
                        packageVersion, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
            }

            case DIALOG_ASK_SEND_DEBUG_LOG: {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendDebugLog();
                    }
                };

                return new DialogBuilder(this)
                        .setTitle(R.string.dialog_title_ask_send_debug_log)
                        .setMessage(R.string.dialog_content_ask_send_debug_log)
                        .setPositiveButton(R.string.btn_ok, positiveListener)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
            }

            case DIALOG_ATTEMPT_TO_ENTER_DEVELOPER: {
                // A password field in a margined LinearLayout forms the dialog body for the
                // developer door.
                final EditText editText = new EditText(this);
                LinearLayout linearLayout = new LinearLayout(this);

                int marginH = 30;
                int marginV = 20;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,  //宽,
                        LinearLayout.LayoutParams.WRAP_CONTENT); //高
                layoutParams.setMargins(marginH, marginV, marginH, marginV);
                editText.setLayoutParams(layoutParams);
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                linearLayout.addView(editText);
                // The positive button gets no listener here, because a wrong entry must not
                // dismiss the dialog; its handler is installed in onShow instead.
                final AlertDialog alertDialog = new DialogBuilder(this)
                        .setTitle("Should I open the door for you?")
                        .setView(linearLayout)
                        .setPositiveButton(R.string.btn_ok, null)
                        .create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        // getButton returns the button only once the dialog is shown, which is why
                        // this runs in the show listener.
                        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The entry is checked by comparing its hash with a fixed hash
                                // string.
                                String password = editText.getText().toString();
                                // Only the developer password opens the developer page
                                if (!TextUtils.isEmpty(password)
                                        && PasswordManager.hashPassword(password).equals(
                                        "D2145DBF69B4138D5909B1339BE6DEB3CB984DD881E5730A9597D6668436216208411595")) {
                                    AppPrefs.setDeveloperDoorOpened(AboutActivity.this, true);
                                    Intent intent = new Intent(AboutActivity.this, DeveloperActivity.class);
                                    startActivity(intent);
                                    alertDialog.dismiss();
                                } else {
                                    // Empty or wrong input shakes the field and leaves the dialog
                                    // open for another try.
                                    Animation shake = AnimationUtils.loadAnimation(
                                            getApplicationContext(), R.anim.shake);
                                    editText.startAnimation(shake);
                                }
                            }
                        });
                    }
                });

                return alertDialog;
            }
        }

        return null;
    }

    /**
     * A static nested task reaches the screen only through getHostActivity, which it checks for
     * null before use.
     */
    private static class UpdateCheckTask extends TaskHelper.FragmentTask {

        public UpdateCheckTask(FragmentActivity activity, boolean isManual) {
            super(activity, isManual);
        }

        @Override
        protected void onUpdateResult(Boolean result) {
            super.onUpdateResult(result);
            // The cast holds because the only construction site passes AboutActivity.this.
            FragmentActivity activity = getHostActivity();
            if (activity != null) {
                ((AboutActivity) activity).initAboutList();
            }
        }
    }
}
