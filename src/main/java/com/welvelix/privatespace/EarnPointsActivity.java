/*
 * A page that explains earning points is unavailable and offers only ways to close it. The title
 * bar's left button and the OK button both finish the screen, and the right title button is
 * hidden.
 */
package com.welvelix.privatespace;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.privatespacefree.R;

/**
 * The "earn points for free" screen. Points come from an offer service that is not part of this
 * build, so the screen only says so.
 */
public class EarnPointsActivity extends ThinkActivity {

    @Override
    protected int getLayoutResId() {
        // This is a shared text-page layout; onCreate fills in its text and button.
        return R.layout.activity_text_page;
    }

    @Override
    protected void setupTitleBar(ImageButton leftButton, TextView titleView, ImageButton rightButton) {
        titleView.setText(R.string.btn_earn_points_for_free);
        // No right-hand action is offered, so its button is hidden.
        rightButton.setVisibility(View.GONE);
    }

    @Override
    protected void onLeftButtonClick() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_page_text)).setText(R.string.text_earn_points);
        Button button = (Button) findViewById(R.id.btn_page_ok);
        // The page's single button just closes it, the same as the back button in the title bar.
        button.setText(R.string.btn_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
