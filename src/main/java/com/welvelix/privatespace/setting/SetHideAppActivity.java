/*
 * Runs a two-stage walkthrough for hiding the app icon and opening the app through a dialer code.
 * In the HideAppIcon stage, the bottom button marks the hide attempt in AppSettings, opens the
 * dialer and finishes. In the NavDone stage, it enables app hiding, shows a dialog that highlights
 * the dial code, and then goes to PrivateSpaceActivity. The stage comes from the intent extras,
 * from saved instance state or from the default. setStage stores it and redraws the panels, and
 * onResume reapplies it on every resume.
 */
package com.welvelix.privatespace.setting;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.ThinkDialog;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.PrivateSpaceActivity;
import com.welvelix.privatespacefree.R;

public class SetHideAppActivity extends ThinkActivity implements View.OnClickListener {

    private static final String KEY_UI_STAGE = "ui_stage";
    public static final String navDoneStage = LaunchStage.NavDone.name();
    public static final String hideAppIconStage = LaunchStage.HideAppIcon.name();
    public static final String hideAppIconStageName = LaunchStage.HideAppIcon.name();

    private TextView introTestText;
    private LinearLayout hideAppIconPanel;
    private LinearLayout navDonePanel;
    private Button bottomButton;
    private Button runWithoutHideButton;

    /**
     * The stage defaults to HideAppIcon when neither the intent nor saved state supplies one.
     */
    private LaunchStage stage = LaunchStage.HideAppIcon;
    /**
     * Filled from the "pin" intent extra. When set, it is shown as "##" + pin; otherwise the
     * sample string resource is shown.
     */
    private String pin = null;
    /**
     * True when the intent carries hide_request. It removes the option to continue without hiding
     * the icon.
     */
    private boolean hideRequest = false;
    private Tracker analytics = null;
    private AppSettings settings;

    /**
     * Each stage carries a title and a bottom-button label. Both stages share one title, and only
     * buttonTextRes is read here.
     */
    protected enum LaunchStage {
        HideAppIcon(R.string.title_hide_appicon_navigation, R.string.btn_try_dial_launch), NavDone(R.string.title_hide_appicon_navigation,
                R.string.btn_done);

        public final int titleRes;
        public final int buttonTextRes;

        LaunchStage(int titleRes, int buttonTextRes) {
            this.titleRes = titleRes;
            this.buttonTextRes = buttonTextRes;
        }
    }

    /**
     * Attached to the run-without-hide button, so the user can skip hiding and go straight to the
     * private space.
     */
    View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            exitToPrivateSpace();
        }
    };

    private void initViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_hideapp);
        hideTitleButtons();

        String pinText = getResources().getString(R.string.text_dial_pin_sample);
        // Wrapping the sample in a font tag makes Html.fromHtml colour it red once it is
        // substituted into the format placeholder of the intro strings.
        String pinHintText = "<font color=\"" + "red" + "\">" + pinText + "</font>";
        String introString = getResources().getString(R.string.text_intro_hideapp_launch, pinHintText);
        TextView intro = (TextView) this.findViewById(R.id.text_intro_app_launch);
        intro.setText(Html.fromHtml(introString), TextView.BufferType.SPANNABLE);

        String introString2 = getResources().getString(R.string.text_attention_tip_hide_icon, pinHintText);
        TextView introTxt = (TextView) this.findViewById(R.id.text_attention_tip_hide_icon);
        introTxt.setText(Html.fromHtml(introString2), TextView.BufferType.SPANNABLE);

        bottomButton = (Button) findViewById(R.id.btn_bottom);
        bottomButton.setOnClickListener(this);
        hideAppIconPanel = (LinearLayout) findViewById(R.id.hide_appicon_panel);
        navDonePanel = (LinearLayout) findViewById(R.id.nav_done_panel);

        runWithoutHideButton = (Button) findViewById(R.id.btn_run_without_hide_appicon);
        runWithoutHideButton.setOnClickListener(exitListener);
        introTestText = (TextView) findViewById(R.id.text_intro_hideapp_test);
    }

    private void hideTitleButtons() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.title_set_hideapp);
        findViewById(R.id.btn_title_left_button).setVisibility(View.GONE);
        findViewById(R.id.btn_title_right_button).setVisibility(View.GONE);
        findViewById(R.id.btn_title_right_button_txt).setVisibility(View.GONE);
    }

    private void performPrimaryAction() {
        // For example, pin "1234" gives "##1234" here; with no pin, the sample resource is used.
        String pinText = (pin != null) ? "##" + pin : getResources().getString(R.string.text_dial_pin_sample);
        if (stage == LaunchStage.HideAppIcon) {
            // The trying flag is written before leaving, because launchDialer finishes this
            // activity.
            settings.setTryingHideApp(true);
            analytics.sendEvent("SetHideApp", "ButtonClicked", "TryHideApp", 0);
            launchDialer();
        } else if (stage == LaunchStage.NavDone) {
            // The intro is marked done only once; later passes leave the setting unchanged.
            if (!settings.isHideAppIntroDone()) {
                settings.setHideAppIntroDone(true);
            }

            settings.setHideAppEnabled(true);
            settings.setTryingHideApp(false);
            String remindStr = getString(R.string.dialog_content_tip_hide_icon);
            SpannableStringBuilder msgbuf = new SpannableStringBuilder(remindStr);
            SpannableString ss = new SpannableString(pinText);
            // All three spans cover the whole dial code, making it red, twice the size and bold.
            // It is then appended after the reminder text.
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, pinText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            ss.setSpan(new RelativeSizeSpan(2.0f), 0, pinText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, pinText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            msgbuf.append(ss);
            ThinkDialog.Builder builder = new ThinkDialog.Builder(this);
            Dialog dg = builder.setTitle(R.string.dialog_title_tip_hide_icon).setMessage(msgbuf).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    analytics.sendEvent("SetHideApp", "ButtonClicked", "HideAppDone", 0);
                    exitToPrivateSpace();
                }
            }).create();
            // Ties the dialog to this activity. Pressing OK both logs the event and leaves for the
            // private space.
            dg.setOwnerActivity(this);
            dg.show();

        }
    }

    private void updateStageUi() {
        String pinText = null;
        if (pin != null) {
            pinText = "##" + pin;
        } else {
            pinText = getResources().getString(R.string.text_dial_pin_sample);
        }
        if (stage == LaunchStage.HideAppIcon) {
            hideAppIconPanel.setVisibility(View.VISIBLE);
            // A hide request removes the option to skip hiding.
            if (hideRequest) {
                runWithoutHideButton.setVisibility(View.GONE);
            } else {
                runWithoutHideButton.setVisibility(View.VISIBLE);
            }
            TextView tv = (TextView) hideAppIconPanel.findViewById(R.id.text_dial_pin);
            if (pinText != null) {
                tv.setText(pinText);
            }

        } else if (stage == LaunchStage.NavDone) {
            // NavDone hides the test text, the instructions panel and the skip button. It then
            // rebuilds the attention tip with the real dial code instead of the sample set in
            // initViews.
            findViewById(R.id.btn_title_left_button).setVisibility(View.GONE);
            introTestText.setVisibility(View.GONE);
            hideAppIconPanel.setVisibility(View.GONE);
            runWithoutHideButton.setVisibility(View.GONE);
            String pinHintText = "<font color=\"" + "red" + "\">" + pinText + "</font>";
            String introString2 = getResources().getString(R.string.text_attention_tip_hide_icon, pinHintText);
            TextView introTxt = (TextView) this.findViewById(R.id.text_attention_tip_hide_icon);
            introTxt.setText(Html.fromHtml(introString2), TextView.BufferType.SPANNABLE);

            navDonePanel.setVisibility(View.VISIBLE);
        }
        bottomButton.setText(stage.buttonTextRes);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the private space in its own task. overridePendingTransition
     * is called after startActivity so the zoom animation applies to that switch.
     */
    private void exitToPrivateSpace() {
        finish();
        Intent intent = new Intent(this, PrivateSpaceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    private void launchDialer() {
        try {
            Intent dialer = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL with no data opens an empty dialer. The activity finishes only after the
            // dialer starts; when no app handles the intent, the catch goes to the private space
            // instead.
            dialer.setData(null);
            startActivity(dialer);
            finish();
        } catch (ActivityNotFoundException ae) {
            exitToPrivateSpace();
        }
    }

    /**
     * Always redraws, even when the stage is unchanged.
     */
    protected void setStage(LaunchStage stage) {
        this.stage = stage;
        updateStageUi();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(this.getApplicationContext());
        analytics = Tracker.getInstance();
        initViews();

        Intent intent = getIntent();
        // With extras present, ui_stage is parsed by valueOf, which throws
        // IllegalArgumentException for an unknown name. A missing name falls back to HideAppIcon.
        if (intent.getExtras() != null) {
            String stageName = intent.getStringExtra(KEY_UI_STAGE);
            pin = intent.getStringExtra("pin");
            hideRequest = intent.getBooleanExtra("hide_request", false);
            if (stageName != null) {
                stage = LaunchStage.valueOf(stageName);
                setStage(stage);
            } else {
                setStage(LaunchStage.HideAppIcon);
            }
        } else if (savedInstanceState == null) {
            setStage(LaunchStage.HideAppIcon);
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String stageName = savedInstanceState.getString(KEY_UI_STAGE);
        if (stageName != null) {
            stage = LaunchStage.valueOf(stageName);
            setStage(stage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onRestoreInstanceState, so the restored or intent-supplied stage is
        // always drawn before the user sees the screen.
        setStage(stage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the stage name so that onRestoreInstanceState can rebuild the same panel.
        outState.putString(KEY_UI_STAGE, stage.name());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the bottom button uses this activity as its listener; the skip button uses
            // exitListener.
            case R.id.btn_bottom:
                performPrimaryAction();
                break;
        }
    }

}
