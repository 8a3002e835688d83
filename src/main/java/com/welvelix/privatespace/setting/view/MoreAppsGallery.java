/*
 * Builds one ImageView per promoted product in the constructor, gives all of them equal widths,
 * and stores each product's package name as the view's tag. All icons share this view as their
 * click listener. onClick reads the tag back, asks MarketHelper to open that store page, then
 * tells the optional OnAppClickListener.
 */
package com.welvelix.privatespace.setting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvelix.common.ui.MarketHelper;
import com.welvelix.privatespace.AppSettings;

/**
 * A row with the icons of the promoted apps. A tap opens the app's store page and reports the
 * app's package name to the listener.
 */
public class MoreAppsGallery extends LinearLayout implements View.OnClickListener {

    public interface OnAppClickListener {
        /**
         * subcategory receives the package name taken from the tapped icon's tag.
         */
        void onAppClick(View view, String subcategory);
    }

    private OnAppClickListener listener;

    public MoreAppsGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // This order is the left-to-right order of the icons.
        AppSettings.PromotionProduct[] products = {AppSettings.DEFAULT_PROMOTION,
                AppSettings.ALTERNATE_PROMOTION, AppSettings.CONDITIONAL_PROMOTION};
        for (AppSettings.PromotionProduct product : products) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(product.iconResId);
            icon.setTag(product.packageName);
            icon.setOnClickListener(this);
            // Width 0 with weight 1 splits the row into three equal parts.
            addView(icon, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void setOnAppClickListener(OnAppClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The constructor gives every icon a String tag, so the cast holds for these views.
        String packageName = (String) v.getTag();
        try {
            MarketHelper.openAppPage(getContext(), packageName);
        } catch (MarketHelper.OpenMarketException e) {
            // no store app: the tap is still reported
        }
        if (listener != null) {
            listener.onAppClick(v, packageName);
        }
    }
}
