/*
 * Shows the rate-us dialog, built with DialogBuilder over an inflated layout. Rating, through the
 * image or the positive button, tries to open the app market, shows a toast when none is found,
 * and records the rated flag in AppSettings either way. The negative button records the same flag
 * only when the never-show box is checked, and the box is hidden when the dialog is opened from a
 * menu.
 */
package com.welvelix.privatespace.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.ui.MarketHelper;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespacefree.R;

/**
 * The rate-us dialog. Opened from a menu (fromMenu) it has no "never show" box.
 */
public class RateDialogFragment extends DialogFragment {

    public static RateDialogFragment newInstance(boolean fromMenu) {
        RateDialogFragment fragment = new RateDialogFragment();
        Bundle args = new Bundle();
        // Stored in the arguments, so the choice survives the fragment being recreated.
        args.putBoolean("from_menu", fromMenu);
        fragment.setArguments(args);
        return fragment;
    }

    private void rate() {
        try {
            MarketHelper.openMarket(getActivity());
        } catch (MarketHelper.MarketNotFoundException e) {
            CommonUtils.showToast(getActivity(), getString(R.string.dialog_content_open_android_market_failed));
        }
        // Set even when the market could not be opened.
        AppSettings.getInstance(getActivity()).setRatedFlag(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rate, null);
        final CheckBox neverShow = (CheckBox) layout.findViewById(R.id.cb_never_show);
        // Hidden rather than removed, so the negative button can still read it.
        neverShow.setVisibility(getArguments().getBoolean("from_menu") ? View.GONE : View.VISIBLE);
        layout.findViewById(R.id.iv_rate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rate();
                // The image is a plain view inside the layout, so the dialog is dismissed here.
                dismiss();
            }
        });
        return new DialogBuilder(getActivity()).setTitle(R.string.dialog_title_rate)
                .setPositiveButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        rate();
                    }
                }).setNegativeButton(R.string.btn_rate_not_now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A checked box makes "not now" set the same flag as rating.
                        if (neverShow.isChecked()) {
                            AppSettings.getInstance(getActivity()).setRatedFlag(true);
                        }
                    }
                }).setView(layout).create();
    }
}
