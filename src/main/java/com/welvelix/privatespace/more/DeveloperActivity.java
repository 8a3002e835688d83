/*
 * Runs a developer screen showing device facts (Android ID, install time, launch count) and a
 * diagnostic list that edits stored preferences or fires test notifications. Every item carries an
 * id set at construction, and the listeners switch on that id rather than on row position, so the
 * display order differs from the id order. Actions that change the install time or launch count
 * call initDeviceInfo, which rebuilds the info list from preferences so the rows show the new
 * values. The debug-log toggle shares preferences with AboutActivity's trace: it saves the
 * debug-log flag and turns file logging off only when no trace is running.
 */
package com.welvelix.privatespace.more;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.common.AndroidUtils;
import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListClickable;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListItemKeyValue;
import com.welvelix.common.ui.thinklist.ThinkListItemText;
import com.welvelix.common.ui.thinklist.ThinkListItemToggle;
import com.welvelix.privatespace.AppPrefs;
import com.welvelix.privatespace.contact.model.ConciseContact;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.message.MessageManager;
import com.welvelix.privatespacefree.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class DeveloperActivity extends ThinkActivity {

    /**
     * Dialog id handled in onCreateDialog for entering a launch count.
     */
    private static final int DIALOG_LAUNCH_COUNT = 101;

    private static Logger logger = new Logger(AboutActivity.class.getSimpleName());

    /**
     * The clicking callback returns true for every click; the clicked callback applies the new
     * state.
     */
    private ThinkListItemToggle.ToggleButtonClickListener toggleListener = new ThinkListItemToggle.ToggleButtonClickListener() {
        @Override
        public boolean onToggleButtonClicking(View view, int position, int index, boolean isOn) {
            return true;
        }

        @Override
        public void onToggleButtonClicked(View view, int position, int index, boolean isOn) {
            switch (index) {
                case 0: // 调试追踪
                    if (isOn) {
                        Logger.enableLogToFile();
                    } else if (!AppPrefs.isTrackLogEnabled(getApplicationContext())) {
                        // as AboutActivity.stopDebugLog: a running trace keeps the file log
                        Logger.disableLogToFile();
                    }
                    // The preference is saved on both branches, so it always matches the toggle;
                    // AboutActivity's start and stop code reads it.
                    AppPrefs.setDebugLogEnabled(getApplicationContext(), isOn);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Ids come from initDiagnosticList; no diagnostic item has id 2, which is used only by the
     * launch-count row in the info list.
     */
    private ThinkListClickable.ItemClickListener itemListener = new ThinkListClickable.ItemClickListener() {
        @Override
        public void onThinkItemClick(View view, int position, int index) {
            switch (index) {
                case 1:
                    // Stores a fixed install time, then rebuilds the info list so the Install Time
                    // row shows it.
                    AppPrefs.setInstallTime(DeveloperActivity.this, 946684800000L);
                    initDeviceInfo();
                    break;

                case 3:
                    showDialog(DIALOG_LAUNCH_COUNT);
                    break;
                case 4: // 重置程序启动次数
                    // Resets the count to 0 and refreshes the info list.
                    AppPrefs.setLaunchCount(DeveloperActivity.this, 0);
                    initDeviceInfo();
                    break;

                // The braces scope the local context to this case.
                case 5: {
                    Context context = getApplicationContext();
                    AppPrefs.setCrossPromotionShown(context, false);
                    AppPrefs.setCrossPromotionClicked(context, false);
                    AppPrefs.setCrossPromotionDismissed(context, false);
                    CommonUtils.showToast(context, "Cross Promotion Status has been reset");
                    break;
                }
                case 6:
                    // Posts a call notification with a placeholder name.
                    AppSettings.getInstance(getApplicationContext()).showCallNotification(getApplicationContext(), "Test User");
                    break;
                case 7:
                    // Posts an SMS notification for a made-up contact with id 1.
                    MessageManager.getInstance(getApplication()).showSmsNotification(new ConciseContact(1L, "Test User1"));
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Scans from the end and returns on the first non-digit; an empty string returns true, which
     * is why the caller checks emptiness first, and null fails on length().
     */
    public static boolean isDigitsOnly(String str) {
        final int len = str.length();
        for (int i = len - 1; i >= 0; i--) {
            // Character.isDigit accepts decimal digits from any script, not only ASCII 0 to 9.
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private void initTitleBar() {
        // Header
        final ImageButton backButton = (ImageButton) findViewById(R.id.btn_title_left_button);
        backButton.setImageResource(R.drawable.title_button_back_select);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final TextView titleTextView = (TextView) findViewById(R.id.tv_title);
        titleTextView.setText("Developer");
    }

    /**
     * Reads the preferences fresh and builds a new adapter on each call, so it can be rerun after
     * any change.
     */
    private void initDeviceInfo() {
        List<ThinkListElement> deviceInfoList = new LinkedList<ThinkListElement>();
        ThinkListItemKeyValue deviceInfoItem = new ThinkListItemKeyValue(this, 0, "Android ID", AndroidUtils.getAndroidId(this));
        deviceInfoList.add(deviceInfoItem);

        // The US locale keeps the digits Western; the time is shown in the device's default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date installDate = new Date(AppPrefs.getInstallTime(this));
        deviceInfoItem = new ThinkListItemKeyValue(this, 1, "Install Time", sdf.format(installDate));
        deviceInfoList.add(deviceInfoItem);

        // Concatenating with an empty string turns the count into text, e.g. 7 becomes "7".
        deviceInfoItem = new ThinkListItemKeyValue(this, 2, "Launch Count", AppPrefs.getLaunchCount(this.getApplicationContext()) + "");
        deviceInfoList.add(deviceInfoItem);

        ThinkListAdapter deviceInfoAdapter = new ThinkListAdapter(deviceInfoList);

        ThinkList deviceInfoListView = (ThinkList) findViewById(R.id.tlv_infos);
        deviceInfoListView.setAdapter(deviceInfoAdapter);
    }

    /**
     * Rows are displayed in id order 0, 1, 4, 3, 5, 7, 6; reordering them is safe as long as each
     * keeps its id.
     */
    private void initDiagnosticList() {
        List<ThinkListElement> itemList = new LinkedList<ThinkListElement>();
        // The toggle starts in the state of the stored debug-log preference.
        ThinkListItemToggle toggleItem = new ThinkListItemToggle(this, 0, "Enable Debug Log", AppPrefs.isDebugLogEnabled(this));
        toggleItem.setToggleButtonClickListener(toggleListener);
        itemList.add(toggleItem);

        ThinkListItemText normalItem = new ThinkListItemText(this, 1, "Reset Install Time");
        normalItem.setComment("Reset installation time to show Ads.");
        normalItem.setThinkItemClickListener(itemListener);
        itemList.add(normalItem);

        normalItem = new ThinkListItemText(this, 4, "Reset Launch Count");
        normalItem.setThinkItemClickListener(itemListener);
        itemList.add(normalItem);

        normalItem = new ThinkListItemText(this, 3, "Set New Launch Count");
        normalItem.setThinkItemClickListener(itemListener);
        itemList.add(normalItem);

        normalItem = new ThinkListItemText(this, 5, "Reset Cross Promotion Status");
        normalItem.setThinkItemClickListener(itemListener);
        itemList.add(normalItem);

        normalItem = new ThinkListItemText(this, 7, "Show Test Sms Notification");
        normalItem.setThinkItemClickListener(itemListener);
        itemList.add(normalItem);


        normalItem = new ThinkListItemText(this, 6, "Show Test Call Notification");
        normalItem.setThinkItemClickListener(itemListener);
        itemList.add(normalItem);

        ThinkListAdapter adapter = new ThinkListAdapter(itemList);

        ThinkList diagnosticList = (ThinkList) findViewById(R.id.tlv_diagnostic);
        diagnosticList.setAdapter(adapter);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_developer);

        initTitleBar();
        initDeviceInfo();
        initDiagnosticList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Tracker start and stop are paired across onStart and onStop.
        super.onStart();
        Tracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        // Stop is reported before the superclass tears down.
        Tracker.getInstance().activityStop(this);
        super.onStop();
    }

    /**
     * Only the launch-count dialog is built here; other ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_LAUNCH_COUNT: {
                final EditText editText = new EditText(this);
                LinearLayout linearLayout = new LinearLayout(this);

                int marginH = 30;
                int marginV = 20;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,  //宽,
                        LinearLayout.LayoutParams.WRAP_CONTENT); //高
                layoutParams.setMargins(marginH, marginV, marginH, marginV);
                editText.setLayoutParams(layoutParams);
                // The number keyboard limits typing, but the text is still checked before it is
                // parsed.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                linearLayout.addView(editText);
                // The positive button has no listener here, so the handler installed in onShow can
                // keep the dialog open on invalid input.
                final AlertDialog alertDialog = new DialogBuilder(this)
                        .setTitle("Set a Launch Count Value")
                        .setView(linearLayout)
                        .setPositiveButton(R.string.btn_ok, null)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        // The button exists only once the dialog is shown, hence the show
                        // listener.
                        final Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String text = editText.getText().toString();
                                // Only non-empty, all-digit text of up to nine digits (an int)
                                // reaches Integer.valueOf.
                                if (!TextUtils.isEmpty(text) && text.length() < 10
                                        && DeveloperActivity.isDigitsOnly(text)) {
                                    // For "123" this saves 123; "1234567890" has ten characters
                                    // and is refused with a shake before parsing.
                                    int count = Integer.valueOf(text);
                                    AppPrefs.setLaunchCount(getApplicationContext(), count);
                                    // Refreshes the info list so the Launch Count row shows the
                                    // new value, then closes the dialog.
                                    initDeviceInfo();
                                    alertDialog.dismiss();
                                } else {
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
}
