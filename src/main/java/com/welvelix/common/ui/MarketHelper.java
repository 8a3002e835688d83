package com.welvelix.common.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.welvelix.privatespacefree.R;

/** Opens the market app on an app's page or the developer's apps. */
public class MarketHelper {

    /**
     * Publisher name put into the search query of openMoreApps().
     */
    private static final String DEVELOPER = "Welvelix";

    public static class OpenMarketException extends Exception {
        public OpenMarketException(String message) {
            super(message);
        }
    }

    /** No market app is installed; the message is the text to show the user. */
    public static class MarketNotFoundException extends OpenMarketException {
        public MarketNotFoundException(String message) {
            super(message);
        }
    }

    /** This app's page, to rate it. */
    public static void openMarket(Context context) throws MarketNotFoundException {
        openMarketPage(context, context.getPackageName());
    }

    /** Opens the page, or tells the user with a toast that no market app was found. */
    public static void openMarket(Context context, String packageName) {
        try {
            openMarketPage(context, packageName);
        } catch (MarketNotFoundException e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openMarketPage(Context context, String packageName) throws MarketNotFoundException {
        open(context, "market://details?id=" + packageName);
    }

    /**
     * Declared to throw the wider OpenMarketException, though only MarketNotFoundException can
     * come from this path.
     */
    public static void openAppPage(Context context, String packageName) throws OpenMarketException {
        openMarketPage(context, packageName);
    }

    public static void openMoreApps(Context context) throws OpenMarketException {
        open(context, "market://search?q=pub:" + DEVELOPER);
    }

    private static void open(Context context, String uri) throws MarketNotFoundException {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException is translated; any other failure from startActivity
            // propagates unchanged.
            throw new MarketNotFoundException(context.getString(R.string.dialog_content_open_android_market_failed));
        }
    }
}
