/*
 * Shows one text page with a single button; an intent extra chooses between the first-run flow and
 * help mode. In the first-run flow, onCreate may start the PIN check for a backup.
 * onActivityResult then restores the backup and jumps to PrivateSpaceActivity. Without that, the
 * button moves on to NavigationActivity. isHelpMode() re-reads the intent on each call, so the
 * title bar, button label and click behaviour all follow the same extra.
 */
package com.welvelix.privatespace;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.privatespacefree.R;

/**
 * The first-run guide, which leads to NavigationActivity. On a first run that finds a backup it
 * first asks for the backup's PIN (RestorePinActivity) and, on the right PIN, restores the backup.
 * With "guide_mode" = "guide_mode_help" it shows the guide alone.
 */
public class AppGuideActivity extends ThinkActivity implements View.OnClickListener {

    /**
     * Ties the result seen in onActivityResult to the PIN screen started in onCreate.
     */
    private static final int REQUEST_RESTORE_PIN = 1;

    private boolean isHelpMode() {
        return "guide_mode_help".equals(getIntent().getStringExtra("guide_mode"));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_text_page;
    }

    @Override
    protected void setupTitleBar(ImageButton leftButton, TextView titleView, ImageButton rightButton) {
        // The back button shows only in help mode; in the first-run flow the page is left through
        // its button.
        leftButton.setVisibility(isHelpMode() ? View.VISIBLE : View.GONE);
        titleView.setText(R.string.title_message_navigation);
        rightButton.setVisibility(View.GONE);
    }

    @Override
    protected void onLeftButtonClick() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_page_text)).setText(R.string.text_app_guide);
        Button button = (Button) findViewById(R.id.btn_page_ok);
        button.setText(isHelpMode() ? R.string.btn_done : R.string.btn_lockpassword_continue);
        button.setOnClickListener(this);
        // The null check keeps the PIN screen from starting again when the activity is recreated,
        // for example after rotation.
        if (!isHelpMode() && savedInstanceState == null) {
            String pinHash = new BackupHelper(this).getBackupPinHash();
            // A null or empty hash means no backup to restore, so the guide shows normally.
            if (!TextUtils.isEmpty(pinHash)) {
                Intent intent = new Intent(this, RestorePinActivity.class);
                intent.putExtra("pin_hash", pinHash);
                startActivityForResult(intent, REQUEST_RESTORE_PIN);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // restore() runs only after the request code and RESULT_OK both match, because && stops at
        // the first false part. A cancel or a failed restore leaves the guide on screen.
        if (requestCode == REQUEST_RESTORE_PIN && resultCode == RESULT_OK && new BackupHelper(this).restore()) {
            startActivity(new Intent(this, PrivateSpaceActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (!isHelpMode()) {
            startActivity(new Intent(this, NavigationActivity.class));
        }
        // finish() runs in both modes, so the guide does not stay on the back stack.
        finish();
    }
}
