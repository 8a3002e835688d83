/*
 * Builds the settings screen from five ThinkList sections (general, SMS, two call sections,
 * backup) and keeps each row in step with AppSettings or AppPrefs. onCreate reads the stored
 * settings and builds the adapters. Toggle and item listeners write changes straight to storage,
 * insert or remove dependent rows by position or id, or open sub-screens. Flags set by listeners
 * and onActivityResult (hideAppRequested, appNameChanged, apnResultReceived, hideMmsEnabled) are
 * read in onStart, which patches the lists when the activity comes back to the foreground. Dialogs
 * go through the managed showDialog/onCreateDialog pair, and clearing the system call log runs in
 * an AsyncTask behind a progress dialog.
 */
package com.welvelix.privatespace;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvelix.common.Tracker;
import com.welvelix.common.activity.BaseActivity;
import com.welvelix.common.activity.tab.model.TabInfo;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListAdapter.TipClickListener;
import com.welvelix.common.ui.thinklist.ThinkListClickable.ItemClickListener;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListItem;
import com.welvelix.common.ui.thinklist.ThinkListToggle;
import com.welvelix.common.ui.thinklist.ThinkListToggle.ToggleClickListener;
import com.welvelix.privatespace.setting.APNSettingActivity;
import com.welvelix.privatespace.setting.BackupActivity;
import com.welvelix.privatespace.setting.ChangeAppNameActivity;
import com.welvelix.privatespace.setting.ChangeAuthEmailActivity;
import com.welvelix.privatespace.setting.ChangeNotificationIconActivity;
import com.welvelix.privatespace.setting.ChooseAlertAudioActivity;
import com.welvelix.privatespace.setting.ChoosePasswordActivity;
import com.welvelix.privatespace.setting.SetHideAppActivity;
import com.welvelix.privatespacefree.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SettingActivity extends BaseActivity {
    /**
     * Ids passed to showDialog and switched on in onCreateDialog.
     */
    private static final int DIALOG_HIDE_ICON_REQUEST_ID = 0x0;
    private static final int DIALOG_SET_PIN_ID = 0x1;
    private static final int DIALOG_HIDE_ICON_DISABLED_ID = 0x2;
    private static final int DIALOG_CLEAR_CALL_LOG_ID = 0x3;
    private static final int DIALOG_PROGRESS_CALL_LOG = 0x4;
    private static final int DIALOG_SET_MMS_APN_TIP = 0x5;

    /**
     * Row ids given to ThinkListAdapter elements and matched in the listeners' switches and in
     * getItemById, removeItemById and getItemPosition. Rows are found by id, so keep ids distinct
     * within one adapter. The hundreds digit follows the section: 1 general, 2 SMS, 3 call, 4
     * backup.
     */
    private static final int ITEM_ID_HIDE_APP_ICON = 100;
    private static final int ITEM_ID_CHANGE_APP_NAME = 101;
    private static final int ITEM_ID_SHAKE_CLOSE = 102;
    private static final int ITEM_ID_CHANGE_PIN = 103;
    private static final int ITEM_ID_AUTH_EMAIL = 104;
    private static final int ITEM_ID_SHOW_GUIDE = 105;

    private static final int ITEM_ID_DUMMY_ALERT = 200;
    private static final int ITEM_ID_INSERT_DUMMY_SMS = 201;
    private static final int ITEM_ID_DELETE_DUMMY_SMS = 202;
    private static final int ITEM_ID_HIDE_MMS = 203;
    private static final int ITEM_ID_SMS_OPTION = 204;
    private static final int ITEM_ID_SET_AUDIO_ALERT = 205;
    private static final int ITEM_ID_SET_MMS_APN = 206;
    private static final int ITEM_ID_SMS_DELIVERED_REPORT = 207;
    private static final int ITEM_ID_CHANGE_SMS_NOTIFICATION_ICON = 208;

    private static final int ITEM_ID_DUMMY_CALL = 300;
    private static final int ITEM_ID_CALL_LOG_MONITOR = 301;
    private static final int ITEM_ID_CLEAR_SYSTEM_CALL_LOG = 302;

    private static final int ITEM_ID_BACKUP = 400;

    /**
     * Request codes passed to startActivityForResult and switched on in onActivityResult; each
     * must differ from the others so a result reaches the right branch.
     */
    private static final int REQUEST_SET_AUDIO_ALERT = 27;
    private static final int REQUEST_CHANGE_APP_NAME = 28;
    private static final int REQUEST_SET_MMS_APN = 29;
    private static final int REQUEST_CHANGE_NOTIFICATION_ICON = 30;

    /**
     * Adapters for the general, SMS and two call sections. The listeners edit them in place, and
     * refreshLists walks all four; the backup section's adapter is not kept in a field.
     */
    private ThinkListAdapter generalList;
    private ThinkListAdapter smsList;
    private ThinkListAdapter callListOne;
    private ThinkListAdapter callListTwo;

    /**
     * Set when SetHideAppActivity is launched, so onStart checks whether the icon is really hidden
     * before switching the toggle on. This class only ever sets it to true, so every later onStart
     * repeats that check.
     */
    private boolean hideAppRequested = false;
    /**
     * Set on a RESULT_OK from ChangeAppNameActivity; onStart refreshes the name row's comment and
     * clears the flag, but only while the icon is shown.
     */
    private boolean appNameChanged = false;
    /**
     * Read once in onCreate from settings.isApnRequired(). It decides whether the hide-MMS toggle
     * may be flipped without a configured APN and whether the set-APN row is shown.
     */
    private boolean apnRequired = false;
    /**
     * Set on a RESULT_OK from the APN screen opened by the APN tip dialog; onStart consumes it and
     * clears it.
     */
    private boolean apnResultReceived = false;
    /**
     * Mirrors whether MMS hiding is on. It is seeded in setupSmsList and updated by the hide-MMS
     * toggle and by onStart; while it is true, onStart skips its MMS block, so that block cannot
     * insert the set-APN row a second time.
     */
    private boolean hideMmsEnabled = false;

    private AppSettings settings;
    private Context appContext;
    /**
     * Assigned when the progress dialog is first built in onCreateDialog; ClearCallLogTask
     * dismisses it through this field.
     */
    private ProgressDialog progressDialog;

    /**
     * Used only for trackPage in onCreateDialog; every other tracker call fetches
     * Tracker.getInstance() directly.
     */
    private Tracker statsTracker = null;

    // 底栏“设置”标签的图标与名称
    public static TabInfo createTabInfo() {
        // Returns a new anonymous TabInfo on each call. It holds no state, only the normal and
        // selected icon resources and the title string id.
        return new TabInfo() {
            @Override
            public int getIconResId() {
                return R.drawable.ic_tab_setting;
            }

            @Override
            public int getSelectedIconResId() {
                return R.drawable.ic_tab_setting_h;
            }

            @Override
            public int getTitleResId() {
                return R.string.tab_name_setting;
            }
        };
    }

    // 点击列表项的问号按钮响应 Listener
    private TipClickListener tipClickListener = new TipClickListener() {
        @Override
        public void onItemTipClick(ThinkListElement item,
                int position, String title) {
            // A null element falls back to an empty comment, so the tip dialog still opens with
            // just the title.
            String tipComment = (item != null) ? item.getItemTipComment() : "";
            showTipDialog(title, tipComment);
        }
    };

    /**
     * Builds a fresh help dialog on every tip tap instead of using showDialog, so nothing is
     * cached between taps. The OK button only closes it.
     */
    private void showTipDialog(
            String title, CharSequence tipComment) {
        Dialog dialog = new DialogBuilder(this)
                .setIcon(R.drawable.title_button_help)
                .setTitle(title)
                .setMessage(tipComment)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing
                    }
                })
                .build();
        dialog.setOwnerActivity(this);
        dialog.show();
    }

    // 底栏目录“常用”列表项目点击响应 Listener
    private ToggleClickListener generalToggleListener = new ToggleClickListener() {
        // Returns whether the toggle may flip. On the hide-icon row a false checked value refuses
        // the flip and starts the hide flow. The toggle is switched on later, by the confirmation
        // dialog or by onStart, once the icon is actually hidden. Every other row is allowed.
        @Override
        public boolean onToggleRequested(View view,
                int position, int id, boolean checked) {
            boolean allowToggle = true;
            switch (id) {
                case ITEM_ID_HIDE_APP_ICON:
                    if (!checked) {
                        startHideAppFlow();

                        allowToggle = false;
                    }
                    break;
                default:
                    break;
            }
            return allowToggle;
        }

        // Runs for flips that onToggleRequested allowed and writes the new checked state to
        // settings.
        @Override
        public void onToggleChanged(View view,
                int position, int id, boolean checked) {
            switch (id) {
                case ITEM_ID_HIDE_APP_ICON:
                    settings.setHideAppIcon(checked);
                    if (!checked) {
                        // After this notice, the change-name item goes back directly under the
                        // toggle, the same slot setupGeneralList gives it while the icon is
                        // visible.
                        showDialog(DIALOG_HIDE_ICON_DISABLED_ID);
                        // 添加修改应用名称项
                        ThinkListItem changeAppName = new ThinkListItem(SettingActivity.this,
                                ITEM_ID_CHANGE_APP_NAME,
                                getString(R.string.item_text_change_app_name));
                        changeAppName.setThinkItemClickListener(generalItemListener);
                        String appName = settings.getAppName();
                        changeAppName.setComment(getString(R.string.item_text_current_app_name_comment_prefix)
                                + " " + appName);
                        // With the toggle at index 0, the name row is inserted at index 1.
                        generalList.insertItem(position + 1, changeAppName);
                        generalList.notifyDataSetChanged();
                    }
                    break;
                case ITEM_ID_SHAKE_CLOSE:
                    settings.setShakeClose(checked);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts hiding the launcher icon. When settings.canHideApp() allows it, SetHideAppActivity
     * opens at its hide-icon stage with hide_request set, and hideAppRequested tells onStart to
     * check the outcome. Otherwise the user is first asked to set a PIN.
     */
    private void startHideAppFlow() {
        if (settings.canHideApp()) {
            Intent setHideAppIntent = new Intent(this, SetHideAppActivity.class);
            // Launched with FLAG_ACTIVITY_NEW_TASK through plain startActivity, so no result comes
            // back to this activity; onStart reads settings.isHideAppIcon() instead.
            setHideAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            setHideAppIntent.putExtra("ui_stage", SetHideAppActivity.hideAppIconStage);
            setHideAppIntent.putExtra("hide_request", true);
            startActivity(setHideAppIntent);

            hideAppRequested = true;
        } else {
            // Its OK button opens ChoosePasswordActivity under REQUEST_SET_AUDIO_ALERT, and a
            // RESULT_OK there brings up the hide-icon confirmation.
            showDialog(DIALOG_SET_PIN_ID);
        }
    }

    // 底栏目录“常用”列表项目点击响应 Listener
    private ItemClickListener generalItemListener = new ItemClickListener() {
        // Opens the sub-screen for a plain general row. Only the app-name screen is started for a
        // result, which onActivityResult turns into appNameChanged; the PIN, auth email and guide
        // screens return nothing here. Ids without a case do nothing.
        @Override
        public void onItemClick(View view, int position, int id) {
            switch (id) {
                case ITEM_ID_CHANGE_APP_NAME:
                    Intent changeIntent = new Intent(SettingActivity.this,
                            ChangeAppNameActivity.class);
                    startActivityForResult(changeIntent, REQUEST_CHANGE_APP_NAME);
                    break;
                case ITEM_ID_CHANGE_PIN:
                    Intent changePasswdIntent = new Intent(SettingActivity.this,
                            ChoosePasswordActivity.class);
                    startActivity(changePasswdIntent);
                    break;
                case ITEM_ID_AUTH_EMAIL:
                    Intent authEmailIntent = new Intent(SettingActivity.this,
                            ChangeAuthEmailActivity.class);
                    startActivity(authEmailIntent);
                    break;
                case ITEM_ID_SHOW_GUIDE:
                    Intent showGuideIntent = new Intent(SettingActivity.this,
                            AppGuideActivity.class);
                    showGuideIntent.putExtra("guide_mode",
                            "guide_mode_help");
                    startActivity(showGuideIntent);
                    break;
            }
        }
    };

    // 短信目录列表项目的点击响应 Listener
    private ToggleClickListener smsToggleListener = new ToggleClickListener() {
        // Gates only the hide-MMS row. When checked is false, the flip is allowed if apnRequired
        // is true or an MMS APN is already configured. Otherwise it is refused and the APN tip
        // dialog opens, from which the user can set an APN. The tracker event's value records the
        // outcome: 1 allowed, 0 refused.
        @Override
        public boolean onToggleRequested(View view,
                int position, int id, boolean checked) {
            boolean allowToggle = true;
            switch (id) {
                case ITEM_ID_HIDE_MMS:
                    if (!checked) {
                        if (apnRequired
                                || settings.isMmsApnConfigured()) {
                            allowToggle = true;
                            Tracker.getInstance().trackEvent("SettingActivity", "ItemClicked", "HideMms", 1);
                        } else {
                            allowToggle = false;
                            showDialog(DIALOG_SET_MMS_APN_TIP);
                            Tracker.getInstance().trackEvent("SettingActivity", "ItemClicked", "HideMms", 0);
                        }
                    }
                    break;
                default:
                    break;
            }

            return allowToggle;
        }

        // Writes each toggle's new state. The dummy-alert and hide-MMS rows also add or drop the
        // rows that depend on them, at fixed offsets from their own position.
        @Override
        public void onToggleChanged(View view,
                int position, int id, boolean checked) {
            switch (id) {
                case ITEM_ID_DUMMY_ALERT:
                    settings.setDummyAlertEnabled(checked);

                    // The two dummy SMS rows go directly under the dummy-alert row, as in
                    // setupSmsList. Dummy alert is index 0, so they land at 1 and 2, and every row
                    // below shifts down by two.
                    if (checked) {
                        // 动态添加“插入伪假警报型短信”
                        ThinkListToggle insertDummySmsToggle = new ThinkListToggle(SettingActivity.this,
                                ITEM_ID_INSERT_DUMMY_SMS,
                                getString(R.string.item_text_insert_dummy_sms),
                                settings.isInsertDummySms());
                        insertDummySmsToggle.setToggleButtonClickListener(smsToggleListener);
                        smsList.insertItem(position + 1, insertDummySmsToggle);

                        // 动态添加“删除伪假警报型短信”
                        ThinkListToggle deleteDummySmsToggle = new ThinkListToggle(SettingActivity.this,
                                ITEM_ID_DELETE_DUMMY_SMS,
                                getString(R.string.item_text_delete_dummy_sms),
                                AppPrefs.isDeleteDummySms(appContext));
                        deleteDummySmsToggle.setToggleButtonClickListener(smsToggleListener);
                        smsList.insertItem(position + 2, deleteDummySmsToggle);
                    } else {
                        // Removal goes by id, so it does not depend on where the rows ended up.
                        smsList.removeItemById(ITEM_ID_INSERT_DUMMY_SMS);
                        smsList.removeItemById(ITEM_ID_DELETE_DUMMY_SMS);
                    }

                    smsList.notifyDataSetChanged();
                    break;
                case ITEM_ID_INSERT_DUMMY_SMS:
                    settings.setInsertDummySms(checked);
                    break;
                case ITEM_ID_DELETE_DUMMY_SMS:
                    // This row's state lives in AppPrefs rather than AppSettings, and it is read
                    // and written through the application context.
                    AppPrefs.setDeleteDummySms(appContext, checked);
                    break;
                case ITEM_ID_HIDE_MMS:
                    settings.setHideMms(checked);
                    // Kept in the field so that onStart does not add the set-APN row again after a
                    // flip made here.
                    hideMmsEnabled = checked;

                    // The test setupSmsList uses to show the set-APN row: the APN is not required,
                    // or it is required and valid. When the test fails, no row is added or
                    // removed.
                    if (!apnRequired ||
                            (apnRequired && AppPrefs.isMmsApnValid(appContext))) {
                        if (checked) {
                            // 动态添加“设置彩信APN项目”
                            ThinkListItem setApn = new ThinkListItem(SettingActivity.this,
                                    ITEM_ID_SET_MMS_APN,
                                    getString(R.string.item_text_set_mms_apn));
                            setApn.setThinkItemClickListener(smsItemListener);
                            // Inserted directly under the hide-MMS row, the slot the unchecked
                            // branch removes by index.
                            smsList.insertItem(position + 1, setApn);
                        } else {
                            // Removal is by index, not id, so it assumes the set-APN row sits
                            // right under hide-MMS. Without dummy rows hide-MMS is index 2 and
                            // index 3 is removed; with them it is index 4 and index 5 goes.
                            smsList.removeItem(position + 1);
                        }
                    }

                    smsList.notifyDataSetChanged();
                    break;
                case ITEM_ID_SMS_OPTION:
                    settings.setSmsOption(checked);
                    break;
                case ITEM_ID_SMS_DELIVERED_REPORT:
                    settings.setSmsDeliveredReport(checked);
                    break;
                default:
                    break;
            }
        }
    };

    // 短信目录列表项目的点击响应 Listener
    private ItemClickListener smsItemListener = new ItemClickListener() {
        // Only the audio alert and notification icon screens are started for a result. The set-APN
        // row uses startActivity, so apnResultReceived is set only through the tip dialog's APN
        // launch.
        @Override
        public void onItemClick(View view, int position, int id) {
            switch (id) {
                case ITEM_ID_SET_AUDIO_ALERT:
                    Intent audioAlertIntent = new Intent(
                            SettingActivity.this,
                            ChooseAlertAudioActivity.class);
                    startActivityForResult(audioAlertIntent,
                            REQUEST_SET_AUDIO_ALERT);
                    break;
                case ITEM_ID_SET_MMS_APN:
                    Intent apnIntent = new Intent(
                            SettingActivity.this,
                            APNSettingActivity.class);
                    startActivity(apnIntent);
                    break;
                case ITEM_ID_CHANGE_SMS_NOTIFICATION_ICON:
                    Intent iconIntent = new Intent(
                            SettingActivity.this,
                            ChangeNotificationIconActivity.class);
                    startActivityForResult(iconIntent,
                            REQUEST_CHANGE_NOTIFICATION_ICON);
                    break;
            }
        }
    };

    // “通话”目录项目的点击响应 Listener
    private ToggleClickListener callToggleListener = new ToggleClickListener() {
        @Override
        public boolean onToggleRequested(View view,
                int position, int id, boolean checked) {
            // Call toggles have no precondition, so every flip is allowed.
            return true;
        }

        @Override
        public void onToggleChanged(View view,
                int position, int id, boolean checked) {
            // Each call toggle maps straight to one setting, and no rows depend on either of them.
            switch (id) {
                case ITEM_ID_DUMMY_CALL:
                    settings.setDummyCall(checked);
                    break;
                case ITEM_ID_CALL_LOG_MONITOR:
                    settings.setCallLogMonitor(checked);
                    break;
            }
        }
    };

    private ItemClickListener clearLogItemListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position, int id) {
            // The clear-log row only opens the yes/no dialog; the work starts when its yes button
            // runs ClearCallLogTask.
            switch (id) {
                case ITEM_ID_CLEAR_SYSTEM_CALL_LOG:
                    showDialog(DIALOG_CLEAR_CALL_LOG_ID);
                    break;
            }
        }
    };

    private ItemClickListener backupItemListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position, int id) {
            // Opens BackupActivity for the only row in the backup section.
            switch (id) {
                case ITEM_ID_BACKUP:
                    Intent intent = new Intent(SettingActivity.this, BackupActivity.class);
                    startActivity(intent);
            }
        }
    };

    @Override
    protected void configureTitleBar(ImageButton appIcon,
            TextView titleTextView, ImageButton actionButton) {
        // BaseActivity supplies the three title bar views. This screen hides the app icon and
        // gives the action button the help image, attaching no click handler here.
        appIcon.setVisibility(View.GONE);
        titleTextView.setText(R.string.title_message_setting);
        actionButton.setImageResource(R.drawable.title_button_help_select);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onContentReady() {
        // refreshLists walks the four adapter fields, so it relies on setupLists having already
        // filled them in onCreate.
        refreshLists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setupLists follows super.onCreate and needs the ThinkList views from the layout in
        // place, or its setAdapter calls would fail on null. appContext and settings must be
        // assigned before it, because every setup method reads them.
        super.onCreate(savedInstanceState);

        appContext = this.getApplicationContext();
        settings = AppSettings.getInstance(getApplicationContext());
        // Read once, so a change to this setting is not seen until the activity is created again.
        apnRequired = settings.isApnRequired();
        statsTracker = Tracker.getInstance();

        setupLists();
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // Results only set flags or open a dialog; onStart reads the flags and patches the lists.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_SET_AUDIO_ALERT:
                if (resultCode == Activity.RESULT_OK) {
                    showDialog(DIALOG_HIDE_ICON_REQUEST_ID);
                }
                break;
            case REQUEST_CHANGE_APP_NAME:
                if (resultCode == Activity.RESULT_OK) {
                    appNameChanged = true;
                }
                break;
            case REQUEST_SET_MMS_APN:
                if (resultCode == Activity.RESULT_OK) {
                    apnResultReceived = true;
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_HIDE_ICON_REQUEST_ID:
                DialogBuilder confirmBuilder = new DialogBuilder(this)
                        .setTitleRes(R.string.dialog_title_confirm_hide_icon)
                        .setMessageRes(R.string.dialog_content_confirm_hide_icon)
                        .setPositiveButton(
                                R.string.btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Looked up by id and switched on only if it is a
                                        // ThinkListToggle; instanceof is false for null, so a
                                        // missing row is skipped.
                                        ThinkListElement element = generalList
                                                .getItemById(ITEM_ID_HIDE_APP_ICON);

                                        if (element instanceof ThinkListToggle) {
                                            ((ThinkListToggle) element)
                                                    .setToggleButtonEnabled(true);
                                        }

                                        // Marking the icon hidden and dropping the name row
                                        // matches what onStart does after SetHideAppActivity, so
                                        // both paths leave the same list.
                                        settings.setHideAppIcon(true);
                                        generalList.removeItemById(ITEM_ID_CHANGE_APP_NAME);
                                        generalList.notifyDataSetChanged();
                                    }
                                })
                        .setNegativeButton(R.string.btn_cancel, null);

                dialog = confirmBuilder.build();
                break;
            case DIALOG_SET_PIN_ID:
                DialogBuilder builder = new DialogBuilder(this)
                        .setMessageRes(R.string.dialog_content_set_pin_before_hide_icon)
                        .setPositiveButton(R.string.btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent setHideAppIntent = new Intent(SettingActivity.this,
                                                ChoosePasswordActivity.class);
                                        startActivityForResult(setHideAppIntent,
                                                REQUEST_SET_AUDIO_ALERT);
                                    }
                                })
                        .setNegativeButton(R.string.btn_cancel, null);

                dialog = builder.build();
                break;
            case DIALOG_HIDE_ICON_DISABLED_ID:
                statsTracker.trackPage("/DialogDiableHideIcon");
                DialogBuilder infoBuilder = new DialogBuilder(this)
                        .setMessageRes(R.string.dialog_content_hide_icon_disabled)
                        .setPositiveButton(R.string.btn_ok, null);

                dialog = infoBuilder.build();
                break;
            case DIALOG_CLEAR_CALL_LOG_ID:
                DialogBuilder questionBuilder = new DialogBuilder(this)
                        .setMessageRes(R.string.dialog_content_clear_call_log)
                        .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A new task on each confirm, since one AsyncTask instance can be
                                // executed only once.
                                new ClearCallLogTask()
                                        .execute();
                            }
                        }).setNegativeButton(R.string.btn_no, null);

                dialog = questionBuilder.build();
                break;
            case DIALOG_PROGRESS_CALL_LOG:
                // Indeterminate and not cancelable, so the user waits until ClearCallLogTask's
                // onPostExecute dismisses it through the field set here.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.dialog_content_clearing_call_log));
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                dialog = progressDialog;
                break;
            case DIALOG_SET_MMS_APN_TIP:
                statsTracker.trackPage("/DialogSetMmsApnTip");
                LayoutInflater inflater = LayoutInflater.from(this);
                // The tip text goes into a custom view inflated from dialog_think_text_view rather
                // than through setMessageRes; the null parent means the inflated view gets no
                // layout params from a container.
                View layout = inflater.inflate(R.layout.dialog_think_text_view, null);
                String tipContent = getString(R.string.dialog_content_set_mms_apn_tip);
                TextView tipTextView = (TextView) layout
                        .findViewById(R.id.text_content);
                tipTextView.setText(tipContent);

                dialog = new DialogBuilder(this)
                        .setTitleRes(R.string.dialog_title_set_mms_apn_tip)
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent apnIntent = new Intent(
                                        SettingActivity.this,
                                        APNSettingActivity.class);
                                // Started for a result so that a RESULT_OK sets apnResultReceived,
                                // which onStart uses to turn MMS hiding on once an APN is
                                // configured.
                                startActivityForResult(apnIntent, REQUEST_SET_MMS_APN);
                            }
                        })
                        .setCustomView(layout)
                        .build();
                break;
        }

        return dialog;
    }

    @Override
    protected void onStart() {
        if (hideAppRequested && settings.isHideAppIcon()) {
            // 隐藏应用图标已生效，打开开关并移除“修改名称”项目
            ThinkListToggle hideIcon = (ThinkListToggle) generalList
                    .getItemById(ITEM_ID_HIDE_APP_ICON);
            hideIcon.setToggleButtonEnabled(true);
            generalList.removeItemById(ITEM_ID_CHANGE_APP_NAME);
            generalList.notifyDataSetChanged();
        }

        if (appNameChanged && !settings.isHideAppIcon()) {
            // 如果改了名称,更新item中的说明
            ThinkListItem changeName = (ThinkListItem) generalList
                    .getItemById(ITEM_ID_CHANGE_APP_NAME);
            // The row may be missing, so a null lookup is skipped; the flag is cleared either way.
            if (changeName != null) {
                String appName = settings.getAppName();
                changeName.setComment(getString(R.string.item_text_current_app_name_comment_prefix)
                        + " " + appName);
            }

            appNameChanged = false;
        }

        // Runs only while MMS hiding is off in this screen, and it turns hideMmsEnabled on
        // whenever it inserts the set-APN row.
        if (!hideMmsEnabled) {
            boolean needsRefresh = false;
            if (apnResultReceived) {
                // 从APN设置过来,检查是否配置,以决定是否需要显示APN项目
                if (settings.isMmsApnConfigured()) {
                    // A configured APN after the APN result turns MMS hiding on in settings as
                    // well, not just in the list.
                    hideMmsEnabled = true;
                    needsRefresh = true;
                    settings.setHideMms(true);
                }
                // Cleared whether or not an APN was configured, so each result is handled once.
                apnResultReceived = false;
            } else {
                // Without an APN result, this picks up settings that now report MMS hiding on
                // while the field still says off.
                if (settings.isHideMmsEnabled()) {
                    hideMmsEnabled = true;
                    needsRefresh = true;
                }
            }
            if (needsRefresh) {
                final ThinkListToggle mmsToggle = (ThinkListToggle) smsList
                        .getItemById(ITEM_ID_HIDE_MMS);
                mmsToggle.setToggleButtonEnabled(true);

                // 添加“设置彩信APN项目”
                final int mmsIndex = smsList.getItemPosition(ITEM_ID_HIDE_MMS);
                ThinkListItem setApn = new ThinkListItem(SettingActivity.this,
                        ITEM_ID_SET_MMS_APN,
                        getString(R.string.item_text_set_mms_apn));
                setApn.setThinkItemClickListener(smsItemListener);
                smsList.insertItem(mmsIndex + 1, setApn);

                smsList.notifyDataSetChanged();
            }

        }

        super.onStart();
        Tracker.getInstance().startSession(this);
    }

    private void refreshLists() {
        // Calls beginUpdate on all four stored adapters before notifying any of them; the backup
        // adapter is not in the loop.
        List<ThinkListAdapter> listArray = new ArrayList<ThinkListAdapter>();
        listArray.add(generalList);
        listArray.add(smsList);
        listArray.add(callListOne);
        listArray.add(callListTwo);

        for (ThinkListAdapter list : listArray) {
            list.beginUpdate();
        }

        for (ThinkListAdapter list : listArray) {
            list.notifyDataSetChanged();
        }
    }

    private void setupLists() {
        // Each builder fills one section and stores its adapter in a field, except backup.
        // setupSmsList also seeds hideMmsEnabled, which the listeners and onStart then keep up to
        // date.
        setupGeneralList();
        setupSmsList();
        setupCallLists();
        setupBackupList();
    }

    private void setupBackupList() {
        // 创建列表项目队列
        List<ThinkListElement> backupElems = new LinkedList<ThinkListElement>();
        // 数据备份及恢复
        ThinkListItem backupItem = new ThinkListItem(this, ITEM_ID_BACKUP,
                        getString(R.string.item_text_backup_data));
        backupItem.setThinkItemClickListener(backupItemListener);
        backupElems.add(backupItem);
        // 设置列表项目
        ThinkList list = (ThinkList) findViewById(R.id.tlv_backup_setting);
        list.setAdapter(new ThinkListAdapter(backupElems));
    }

    private void setupGeneralList() {
        // 创建列表项目队列
        List<ThinkListElement> generalElems = new LinkedList<ThinkListElement>();

        // 显示/隐藏应用图标
        boolean hideApp = settings.isHideAppIcon();
        ThinkListToggle hideAppIcon = new ThinkListToggle(this, ITEM_ID_HIDE_APP_ICON,
                getString(R.string.item_text_hide_icon),
                hideApp);
        hideAppIcon.setToggleButtonClickListener(generalToggleListener);
        hideAppIcon.setHasPrefixIcon(true);
        hideAppIcon.setItemTipComment(getString(R.string.item_tip_comment_hide_icon));
        generalElems.add(hideAppIcon);

        // 如果显示应用图标，则添加修改应用名称项，否则不添加
        if (!hideApp) {
            // 修改应用名称
            ThinkListItem changeAppName = new ThinkListItem(this, ITEM_ID_CHANGE_APP_NAME,
                    getString(R.string.item_text_change_app_name));
            changeAppName.setThinkItemClickListener(generalItemListener);
            String appName = settings.getAppName();
            changeAppName.setComment(getString(R.string.item_text_current_app_name_comment_prefix)
                    + " " + appName);
            generalElems.add(changeAppName);
        }

        // 摇晃关闭
        ThinkListToggle shakeClose = new ThinkListToggle(this, ITEM_ID_SHAKE_CLOSE,
                getString(R.string.item_text_shake_close),
                settings.isShakeCloseEnabled());
        shakeClose.setToggleButtonClickListener(generalToggleListener);
        shakeClose.setItemTipComment(getString(R.string.item_tip_comment_shake_close));
        shakeClose.setHasPrefixIcon(true);
        generalElems.add(shakeClose);

        // 修改密码
        ThinkListItem changePassword = new ThinkListItem(this, ITEM_ID_CHANGE_PIN,
                getString(R.string.item_text_change_pin));
        changePassword.setThinkItemClickListener(generalItemListener);
        generalElems.add(changePassword);

        // 修改密保
        ThinkListItem changeSecurityCredential = new ThinkListItem(this, ITEM_ID_AUTH_EMAIL,
                getString(R.string.item_text_forgot_password));
        changeSecurityCredential.setThinkItemClickListener(generalItemListener);
        generalElems.add(changeSecurityCredential);

        // 查看新手向导
        ThinkListItem showGuide = new ThinkListItem(this, ITEM_ID_SHOW_GUIDE,
                getString(R.string.item_text_show_guide));
        showGuide.setThinkItemClickListener(generalItemListener);
        generalElems.add(showGuide);

        // 设置列表项目
        ThinkList generalView = (ThinkList) findViewById(R.id.tlv_general_setting);
        generalList = new ThinkListAdapter(generalElems);
        generalList.setTipClickListener(tipClickListener);
        generalView.setAdapter(generalList);
    }

    private void setupSmsList() {
        // 创建列表项目队列
        List<ThinkListElement> smsElems = new LinkedList<ThinkListElement>();

        // 是否启用伪假警报
        boolean dummyAlertEnabled = settings.isDummyAlertEnabled();
        ThinkListToggle dummyAlert = new ThinkListToggle(this, ITEM_ID_DUMMY_ALERT,
                getString(R.string.item_text_dummy_alert), dummyAlertEnabled);
        dummyAlert.setToggleButtonClickListener(smsToggleListener);
        dummyAlert.setItemTipComment(getString(R.string.item_tip_comment_dummy_alert));
        dummyAlert.setHasPrefixIcon(true);
        smsElems.add(dummyAlert);

        // 如果启用了伪假警报，显示以下选项
        if (dummyAlertEnabled) {
            // 插入伪假警报型短信
            ThinkListToggle insertDummySms = new ThinkListToggle(this, ITEM_ID_INSERT_DUMMY_SMS,
                    getString(R.string.item_text_insert_dummy_sms),
                    settings.isInsertDummySms());
            insertDummySms.setToggleButtonClickListener(smsToggleListener);
            smsElems.add(insertDummySms);

            // 删除伪假警报型短信
            ThinkListToggle deleteDummySms = new ThinkListToggle(this, ITEM_ID_DELETE_DUMMY_SMS,
                    getString(R.string.item_text_delete_dummy_sms),
                    AppPrefs.isDeleteDummySms(appContext));
            deleteDummySms.setToggleButtonClickListener(smsToggleListener);
            smsElems.add(deleteDummySms);
        }

        // 短信送达报告
        boolean smsDeliveredReport = settings.isSmsDeliveredReport();
        ThinkListToggle smsReport = new ThinkListToggle(this, ITEM_ID_SMS_DELIVERED_REPORT,
                getString(R.string.item_text_sms_delivered_report), smsDeliveredReport);
        smsReport.setToggleButtonClickListener(smsToggleListener);
        smsReport.setItemTipComment(getString(R.string.item_tip_comment_sms_delivered_report));
        smsReport.setHasPrefixIcon(true);
        smsElems.add(smsReport);

        // 是否隐藏彩信
        hideMmsEnabled = settings.isHideMmsEnabled();
        ThinkListToggle mmsOption = new ThinkListToggle(this, ITEM_ID_HIDE_MMS,
                getString(R.string.item_text_hide_mms), hideMmsEnabled);
        mmsOption.setToggleButtonClickListener(smsToggleListener);
        mmsOption.setItemTipComment(getString(R.string.item_tip_comment_hide_mms));
        mmsOption.setHasPrefixIcon(true);
        smsElems.add(mmsOption);
        // The same test the hide-MMS listener uses: the set-APN row shows while MMS hiding is on
        // and either the stored APN is valid or no APN is required.
        if ((hideMmsEnabled &&
                (AppPrefs.isMmsApnValid(this) || !apnRequired))) {
            // 添加“设置彩信APN项目”
            ThinkListItem setApn = new ThinkListItem(this, ITEM_ID_SET_MMS_APN,
                    getString(R.string.item_text_set_mms_apn));
            setApn.setThinkItemClickListener(smsItemListener);
            smsElems.add(setApn);
        }

        // 警报声/音频提示设置
        ThinkListItem audioAlert = new ThinkListItem(this, ITEM_ID_SET_AUDIO_ALERT,
                getString(R.string.item_text_audio_alert));
        audioAlert.setThinkItemClickListener(smsItemListener);
        smsElems.add(audioAlert);

        // 短信通知图标
        ThinkListItem smsNotificationIcon = new ThinkListItem(this, ITEM_ID_CHANGE_SMS_NOTIFICATION_ICON,
                getString(R.string.item_text_sms_notification_icon));
        smsNotificationIcon.setThinkItemClickListener(smsItemListener);
        smsElems.add(smsNotificationIcon);

        // 设置列表项目
        ThinkList smsView = (ThinkList) findViewById(R.id.tlv_sms_setting);
        smsList = new ThinkListAdapter(smsElems);
        smsList.setTipClickListener(tipClickListener);
        smsView.setAdapter(smsList);
    }

    private void setupCallLists() {
        // The call settings are split across two ThinkLists: both toggles in the first, the
        // clear-log action in the second.
        setupCallListOne();
        setupCallListTwo();
    }

    private void setupCallListOne() {
        List<ThinkListElement> callElems = new LinkedList<ThinkListElement>();

        // 伪来电
        ThinkListToggle dummyCall = new ThinkListToggle(this, ITEM_ID_DUMMY_CALL,
                getString(R.string.item_text_dummy_call), settings.isDummyCallEnabled());
        dummyCall.setToggleButtonClickListener(callToggleListener);
        dummyCall.setItemTipComment(getString(R.string.item_tip_comment_dummy_call));
        dummyCall.setHasPrefixIcon(true);
        callElems.add(dummyCall);

        // 通话记录监控
        ThinkListToggle callLogMonitor = new ThinkListToggle(this, ITEM_ID_CALL_LOG_MONITOR,
                getString(R.string.item_text_call_log_monitor),
                settings.isCallLogMonitorEnabled());
        callLogMonitor.setToggleButtonClickListener(callToggleListener);
        callElems.add(callLogMonitor);

        // 设置列表项目
        ThinkList callView = (ThinkList) findViewById(R.id.tlv_call_setting_one);
        callListOne = new ThinkListAdapter(callElems);
        callListOne.setTipClickListener(tipClickListener);
        callView.setAdapter(callListOne);
    }

    private void setupCallListTwo() {
        // The single clear-log row has a tip and opens the confirm dialog rather than acting at
        // once.
        List<ThinkListElement> callElems = new LinkedList<ThinkListElement>();

        // 清理系统通话记录
        ThinkListItem clearCallLog = new ThinkListItem(this, ITEM_ID_CLEAR_SYSTEM_CALL_LOG,
                getString(R.string.item_text_clear_system_call_log));
        clearCallLog.setThinkItemClickListener(clearLogItemListener);
        clearCallLog.setItemTipComment(getString(R.string.item_tip_comment_clear_system_call_log));
        clearCallLog.setHasPrefixIcon(true);
        callElems.add(clearCallLog);

        // 设置列表项目
        ThinkList callView = (ThinkList) findViewById(R.id.tlv_call_setting_two);
        callListTwo = new ThinkListAdapter(callElems);
        callListTwo.setTipClickListener(tipClickListener);
        callView.setAdapter(callListTwo);
    }

    @Override
    protected void onStop() {
        // Ends the tracker session begun in onStart, after super.onStop.
        super.onStop();
        Tracker.getInstance().stopSession(this);
    }

    /**
     * Clears the system call log off the main thread. onPreExecute shows the progress dialog on
     * the UI thread, doInBackground calls settings.clearCallLog on a worker thread, and
     * onPostExecute dismisses the dialog back on the UI thread.
     */
    private class ClearCallLogTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // showDialog builds the dialog through onCreateDialog on first use, which sets
            // progressDialog before onPostExecute reads it.
            showDialog(DIALOG_PROGRESS_CALL_LOG);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The task returns null, so onPostExecute only dismisses the dialog and reports
            // nothing back.
            settings.clearCallLog();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // dismiss progress
            progressDialog.dismiss();
        }
    }
}
