/*
 * Runs the main tabbed screen of the app and drives the prompts it shows at launch and on each
 * return to the foreground. On a fresh creation, onCreate chooses one of three paths: first-run
 * setup, the upgrade path (legacy flags plus a what's-new dialog), or the regular startup checks
 * (companion-app detection, promotions, rating and a daily new-version check), and it may send one
 * authentication mail. onStart registers two receivers that refresh the tab badges, then checks
 * whether private messaging can run and whether other messaging apps should be reported; onStop
 * unregisters the receivers. All dialogs are managed dialogs created by id in onCreateDialog, and
 * boolean fields such as promoShown, promptShown and dialogShown keep prompts from stacking within
 * one instance. Request codes 21 and 22 link the APN screen and the default-SMS request back
 * through onActivityResult to flags that onResume and onStart consume.
 */
package com.welvelix.privatespace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tagmanager.Container;
import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.PackageUtils;
import com.welvelix.common.Tracker;
import com.welvelix.common.WhatsNewDialog;
import com.welvelix.common.activity.BaseTabActivity;
import com.welvelix.common.app.AppStateMonitor;
import com.welvelix.common.ui.MarketHelper;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.privatespace.calllog.CallLogHelper;
import com.welvelix.privatespace.message.DefaultSmsHelper;
import com.welvelix.privatespace.message.MessageManager;
import com.welvelix.privatespace.service.BackupService;
import com.welvelix.privatespace.service.CoreService;
import com.welvelix.privatespace.setting.APNSettingActivity;
import com.welvelix.privatespace.setting.ChangeAuthEmailActivity;
import com.welvelix.privatespace.util.FeatureSupport;
import com.welvelix.privatespace.util.MailSender;
import com.welvelix.privatespacefree.R;

import java.util.Date;
import java.util.List;

/**
 * Hosts five tabs and owns every launch-time prompt; most state lives in AppSettings and AppPrefs,
 * and the fields below only track what this instance has already shown or is waiting for.
 */
public class PrivateSpaceActivity extends BaseTabActivity {
    private static final Logger logger = new Logger("PrivateSpaceActivity");

    /**
     * Stays null unless loadMainUiAds passes its remote-config gates, so onPause, onResume and
     * onDestroy each null-check it before use.
     */
    private AdView adView;

    /**
     * The three background checks are kept in fields so onDestroy can cancel any that is still
     * running; a null field means none was started.
     */
    private NewVersionCheckTask newVersionTask = null;
    private ProAppCheckTask proAppCheckTask = null;
    private FreeAppCheckTask freeAppCheckTask = null;
    private AppSettings settings;
    private Tracker analytics;
    /**
     * Set at the start of onCreate. The tasks, dialog factories and launchProApp read it after
     * that point, so none of them may run earlier.
     */
    private Context appContext;
    /**
     * Becomes true when the other-messaging-apps dialog (102) is shown in onStart, which keeps it
     * from reappearing on later onStart calls; onDestroy also clears the persisted other-app flag
     * when this is set.
     */
    private boolean otherMsgDialogShown = false;
    private boolean otherMsgAppFlag;
    /**
     * Raised by the "go set" button of the APN dialog so that onActivityResult accepts an OK from
     * the APN screen only when this screen asked for it.
     */
    private boolean waitingApnResult = false;
    /**
     * Used by showDialogOnce to limit repeats; resetDialogFlag clears it from the OK buttons of
     * dialogs 104 and 105.
     */
    private boolean dialogShown = false;
    /**
     * The return from the default-SMS request is handled in two steps. onActivityResult(22) sets
     * the first flag, the next onResume turns it into pendingMessageCheck, and the onResume after
     * that checks the default-SMS state and clears the second flag.
     */
    private boolean returnedFromMessageSettings = false;
    private boolean pendingMessageCheck = false;
    /**
     * Set once dialog 109 is shown. It also blocks dialog 102 in onStart, so at most one of the
     * two messaging-app prompts appears per instance.
     */
    private boolean promptShown = false;
    /**
     * Set whenever a promotion, rate, go-pro or uninstall-free dialog is shown. It suppresses the
     * daily version check and the results of the pro/free installation tasks, so only one such
     * prompt appears per launch.
     */
    private boolean promoShown = false;
    /**
     * Holds the version code saved before this run; it is read only on non-first launches, so 0
     * also means it was never loaded. The what's-new dismiss handler uses it to decide on the APN
     * tip.
     */
    private int savedVersionCode = 0;
    /**
     * Counts every entry into checkPromotionDialogs for this instance and is never reset, which
     * caps its recursion and repeat calls.
     */
    private int promoCheckCount = 0;
    /**
     * Both receivers are created and registered in onStart and unregistered in onStop.
     */
    private PrivateSpaceActivity.CallLogReceiver callLogReceiver;
    private PrivateSpaceActivity.SmsStatusReceiver smsReceiver;

    /**
     * Starts the separately installed pro app and closes this screen. The start method depends on
     * the pro app's version code, and the dialer is the fallback when that app cannot be launched.
     */
    private void launchProApp() {
        int proVersionCode = 0;
        PackageManager packageManager = getPackageManager();

        try {
            // If the package is not found, the exception is only logged and proVersionCode stays
            // 0, which leads into the launcher-intent branch below.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.welvelix.privatespace", 0);
            proVersionCode = packageInfo.versionCode;
            logger.info("proVersionCode:" + proVersionCode);
        } catch (PackageManager.NameNotFoundException exception) {
            logger.error(exception.getMessage());
        }

        // Two start methods. With version code 36 (or 0 when missing), the package's launcher
        // intent is used. With 37 or higher, a named activity inside that package is started
        // directly.
        if (proVersionCode < 37) {
            // getLaunchIntentForPackage returns null when the package has no launcher activity or
            // is not installed, and that case also opens the dialer.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.welvelix.privatespace");
            if (launchIntent != null) {
                // Only an explicit DISABLED state diverts to the dialer; DEFAULT and ENABLED both
                // go on to launch.
                int enabledState = packageManager.getComponentEnabledSetting(launchIntent.getComponent());
                // A disabled launcher component falls back to the dialer.
                if (enabledState != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    // NEW_TASK is required because the intent is started from the application
                    // context rather than from this activity.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    try {
                        appContext.startActivity(launchIntent);
                        // finish runs only after startActivity returned normally. On any exception
                        // the error is logged and this screen stays open.
                        finish();
                    } catch (Exception e) {
                        logger.error(e.getMessage());
                    }
                } else {
                    openDialer();
                }
            } else {
                openDialer();
            }
        } else {
            Intent lockingIntent = new Intent();
            // If the named activity does not exist, startActivity throws
            // ActivityNotFoundException, which the generic catch logs without leaving this screen.
            lockingIntent.setComponent(new ComponentName("com.welvelix.privatespace", "com.welvelix.privatespace.SubLockingActivity"));
            lockingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                appContext.startActivity(lockingIntent);
                finish();
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }

    }

    /**
     * ACTION_DIAL with no data opens an empty dialer, and this screen then finishes. If no app
     * handles the intent, the method returns and the screen stays as it is.
     */
    private void openDialer() {
        try {
            Intent dialer = new Intent("android.intent.action.DIAL");
            dialer.setData(null);
            startActivity(dialer);
            finish();
        } catch (ActivityNotFoundException exception) {
            return;
        }
    }

    /**
     * The delay_seconds extra is 20. onDestroy calls this with the application context, because
     * the activity itself is being torn down.
     */
    private void startBackupService(Context context) {
        Intent i = new Intent(context, BackupService.class);
        i.putExtra("delay_seconds", 20);
        context.startService(i);
        return;
    }

    /**
     * The order of steps matters. The installed-app tasks start first, but their results are
     * posted back to the UI thread only after this method returns, so by then promoShown already
     * reflects any promotion or rate dialog shown here.
     */
    private void runStartupChecks(int launchCount) {
        checkInstalledApps();
        boolean prompted = checkPromotionDialogs();
        // The rate prompt is considered only when no promotion was shown, so one launch never
        // stacks both.
        if (!prompted) {
            showRateOrUpgrade();
        }

        // The version check is skipped on any launch that already showed a promotion or rate
        // dialog.
        if (!this.promoShown) {
            long lastCheckTime = AppPrefs.getLastCheckTime(this);
            long currentTime = (new Date()).getTime();
            // Example: a check last recorded 90,000,000 ms ago exceeds ONE_DAY (86,400,000 ms) and
            // runs. A timestamp in the future gives a negative difference and suppresses the check
            // until the clock passes it.
            long timeDiff = currentTime - lastCheckTime;
            long ONE_DAY = 86400000L;
            if (timeDiff > ONE_DAY) {
                this.newVersionTask = new PrivateSpaceActivity.NewVersionCheckTask();
                this.newVersionTask.execute(new String[0]);
                // The timestamp is stored when the task starts rather than when it succeeds, so a
                // failed fetch is not retried until another day has passed.
                AppPrefs.setLastCheckTime(this, currentTime);
            }
        }
    }

    /**
     * Clears the legacy flag only for upgrades from version codes below 25, and only when the
     * prefs are uninitialized, the mode is not STANDARD, or the legacy flag is already set.
     * Example: an old code of 24 with initialized STANDARD non-legacy prefs changes nothing, and a
     * code of 30 always changes nothing. The method always returns true, and onCreate ignores the
     * result.
     */
    private boolean updateLegacyFlags(int oldVersionCode) {
        Context appContext = this.getApplicationContext();
        if (oldVersionCode < 25 && (!AppPrefs.isInitialized(appContext) || AppPrefs.getMode(appContext) != AppPrefs.Mode.STANDARD || AppPrefs.isLegacy(appContext))) {
            AppPrefs.setLegacyFlag(appContext, false);
        }
        return true;
    }

    private void checkOtherMessageApps() {
        // Runs at most once per instance and only on KitKat or later, the API level at which the
        // default-SMS-app role exists.
        if (!this.promptShown && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MessageManager mmgr = MessageManager.getInstance(this);
            List msgApps = mmgr.queryMessageApps();
            // A null or empty list of other messaging apps, or a disabled tip preference, shows
            // nothing and leaves promptShown false, so a later onStart can try again.
            if (AppPrefs.canShowMessageTip(this.appContext) && msgApps != null && msgApps.size() > 0) {
                this.showDialog(109);
                this.promptShown = true;
            }
        }

    }

    /**
     * Private messaging is enabled whenever ensureMyMessageReady returns without throwing, even if
     * it returns false. Each failure maps to a dialog: the companion app not being the default SMS
     * app gives 106 if default SMS was never set, else 107; the companion app missing gives 104;
     * the companion app needing an upgrade gives 105. Any
     * exception returns false.
     */
    private boolean checkMymessageState() {
        AppSettings settings = AppSettings.getInstance(this.getApplicationContext());
        boolean ready = false;

        try {
            ready = DefaultSmsHelper.ensureMyMessageReady(this.getApplicationContext());
            settings.setPrivateMessageEnabled(true);
        } catch (MessageManager.NotDefaultSmsAppException exception) {
            // The two branches lead to different behavior in showDialogOnce. The never-set case
            // (106) is shown at most once until resetDialogFlag. The changed case (107) turns
            // private messaging off and shows the dialog on every call.
            if (!settings.wasDefaultSmsSet()) {
                this.showDialogOnce(106);
            } else {
                this.showDialogOnce(107);
            }
        } catch (MessageManager.MyMessageNotInstalledException exception) {
            this.showDialogOnce(104);
        } catch (MessageManager.MyMessageOutdatedException exception) {
            this.showDialogOnce(105);
        }

        // ready is still false after any caught exception. onStart uses the value to decide
        // whether to look for other messaging apps.
        return ready;
    }

    // Shows at most one promotion dialog for a product that is not installed yet; recursion is bounded by promoCheckCount.
    private boolean checkPromotionDialogs() {
        boolean shown = false;

        if (this.promoCheckCount <= 20) {
            ++this.promoCheckCount;
            // Each offer flag below is written before the install check. An offer whose product is
            // already installed is retired for good, and the recursive call moves on to the next
            // unmarked offer. Example: with product 1 installed, flag 1 is set, the method
            // recurses, and if product 2 is missing, dialog 301 appears.
            if (this.needsPromotionCheck() && this.settings.shouldCheckPromo()) {

                if (!AppPrefs.isPromotion1Offered(getApplicationContext())) {
                    AppPrefs.setPromotion1Offered(appContext, true);
                    if (!PackageUtils.isPackageInstalled(getApplicationContext(), AppSettings.DEFAULT_PROMOTION.packageName)) {
                        showDialog(303);
                        promoShown = true;
                        shown = true;
                    } else {
                        shown = checkPromotionDialogs();
                    }
                } else if (!AppPrefs.isPromotion2Offered(getApplicationContext())) {
                    AppPrefs.setPromotion2Offered(appContext, true);
                    if (!PackageUtils.isPackageInstalled(getApplicationContext(), AppSettings.ALTERNATE_PROMOTION.packageName)) {
                        showDialog(301);
                        promoShown = true;
                        shown = true;
                    } else {
                        shown = checkPromotionDialogs();
                    }
                } else if (!AppPrefs.isPromotion3Offered(getApplicationContext())) {
                    // If the feature is unsupported, flag 3 is never set. needsPromotionCheck then
                    // stays true, but this branch returns false without recursing, so a later call
                    // cannot loop.
                    if (FeatureSupport.isSupported()) {
                        AppPrefs.setPromotion3Offered(appContext, true);
                        if (!PackageUtils.isPackageInstalled(getApplicationContext(), AppSettings.CONDITIONAL_PROMOTION.packageName)) {
                            showDialog(302);
                            promoShown = true;
                            shown = true;
                        } else {
                            shown = checkPromotionDialogs();
                        }
                    }
                }
            }
        }
        return shown;
    }

    /**
     * True while at least one of the three offers has not been marked as offered.
     */
    private boolean needsPromotionCheck() {
        return (!AppPrefs.isPromotion1Offered(getApplicationContext()) ||
                !AppPrefs.isPromotion3Offered(getApplicationContext()) ||
                !AppPrefs.isPromotion2Offered(getApplicationContext()));
    }

    /**
     * Shows the rate dialog (202) only when the app is not rated and the settings allow it.
     * Setting promoShown here also suppresses the version check and any pro/free result.
     */
    private void showRateOrUpgrade() {
        if (!this.settings.isRated() && this.settings.shouldShowRate()) {
            this.showDialog(202);
            this.promoShown = true;
        }
    }

    /**
     * Looks for the pro package when the app is not licensed and for the free package when it is.
     * Each check is gated by a preference that the matching dialog can switch off: the checkbox of
     * 204 or the button of 205.
     */
    private void checkInstalledApps() {
        if (!LicenseChecker.isLicensed(this.appContext)) {
            if (AppPrefs.shouldCheckProApp(this.appContext)) {
                this.proAppCheckTask = new PrivateSpaceActivity.ProAppCheckTask();
                this.proAppCheckTask.execute(new String[0]);
            }
        } else if (AppPrefs.shouldCheckFreeApp(this.appContext)) {
            this.freeAppCheckTask = new PrivateSpaceActivity.FreeAppCheckTask();
            this.freeAppCheckTask.execute(new String[0]);
        }
    }

    private void openMarketForRating() {
        try {
            MarketHelper.openMarket(this);
        } catch (MarketHelper.MarketNotFoundException ignored) {
            CommonUtils.showToast(getApplicationContext(), getString(R.string.dialog_content_open_android_market_failed));
        }
        // The rated flag is set even when the market could not be opened, so a failed attempt
        // still ends the rate prompts.
        AppSettings.getInstance(getApplicationContext()).setRatedFlag(true);
    }

    @Override
    protected void setupTabs() {
        // The tab tags must match the strings passed to showTabIndicator and hideTabIndicator, and
        // the order here gives the indexes 0 to 4 that getInitialTabIndex works with.
        this.addTab("MessageThread", ConversationsListActivity.createTabInfo(), ConversationsListActivity.class);
        this.addTab("Contacts", ContactsListActivity.createTabInfo(), ContactsListActivity.class);
        this.addTab("Calllog", RecentCallsListActivity.createTabSpec(), RecentCallsListActivity.class);
        this.addTab("Setting", SettingActivity.createTabInfo(), SettingActivity.class);
        this.addTab("More", MoreActivity.createTabSpec(), MoreActivity.class);
    }

    /**
     * Has two modes. While default SMS has never been set, the dialog shows only if dialogShown is
     * false. After default SMS has been set once, private messaging is switched off and the dialog
     * is requested on every call.
     */
    void showDialogOnce(int dialogId) {
        if (!settings.wasDefaultSmsSet()) {
            if (!dialogShown) {
                this.showDialog(dialogId);
                dialogShown = true;
            }
        } else {
            settings.setPrivateMessageEnabled(false);
            dialogShown = true;
            showDialog(dialogId);
        }

    }

    @Override
    protected int getInitialTabIndex() {
        // Saved indexes 0 to 2 are restored as they are. Example: a saved 4 (More) or 3 (Setting)
        // reopens on index 1 (Contacts).
        int index = AppPrefs.getTabIndex(this);
        return index > 2 ? 1 : index;
    }

    /**
     * Maps a type to a product: 1 is the conditional product, 4 the alternate, and 2, 3 or any
     * other value the default. Dialog ids 302, 301 and 303 pass 1, 4 and 3.
     */
    AlertDialog createPromotionDialog(int type) {
        AppSettings.PromotionProduct promotion;
        switch (type) {
            case 1:
                promotion = AppSettings.CONDITIONAL_PROMOTION;
                break;
            case 2:
            default:
                promotion = AppSettings.DEFAULT_PROMOTION;
                break;
            case 3:
                promotion = AppSettings.DEFAULT_PROMOTION;
                break;
            case 4:
                promotion = AppSettings.ALTERNATE_PROMOTION;
        }

        LayoutInflater inflater = LayoutInflater.from(this.appContext);
        View layout = inflater.inflate(R.layout.dialog_promotion_product, null);
        ((ImageView) layout.findViewById(R.id.iv_app_screen_shot)).setImageResource(promotion.screenshotResId);
        ((TextView) layout.findViewById(R.id.tv_content1)).setText(promotion.content1ResId);
        ((TextView) layout.findViewById(R.id.tv_content2)).setText(promotion.content2ResId);
        ((TextView) layout.findViewById(R.id.tv_feature_description)).setText(promotion.featureDescriptionResId);

        final String packageName = promotion.packageName;
        // The positive button passes the product's package name to recordPromotionClick; the
        // negative button only closes the dialog.
        return (new DialogBuilder(this)).setIcon(promotion.iconResId).setTitle(R.string.promotion_dialog_title).setPositiveButton(R.string.dialog_promotion_btn_get_it, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PrivateSpaceActivity.this.recordPromotionClick(packageName);
            }
        }).setNegativeButton(R.string.btn_cancel, null).setView(layout).create();
    }

    public void recordPromotionClick(String promotionTarget) {
        // The package name is used as the analytics label with a value of 0, and it is also stored
        // through recordPopupClick under the "Popup" key.
        this.analytics.trackEvent("Promotion", "ButtonClicked", promotionTarget, 0L);
        this.settings.recordPopupClick("Popup", promotionTarget);
    }

    /**
     * Lists other messaging apps with an icon and a label, plus the given prompt. Both callers
     * show their dialog only after seeing a non-empty app list, and the view reads the list again
     * when it is built.
     */
    View createMessageAppsView(String prompt) {
        MessageManager mmgr = MessageManager.getInstance(this);
        List apps = mmgr.queryMessageApps();
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_notify_msg_apps, null);
        LinearLayout list = (LinearLayout) layout.findViewById(R.id.clv_apps_list);
        // Clears any children the inflated layout already has, so the list contains only the rows
        // added below.
        list.removeAllViewsInLayout();
        Drawable defaultIcon = this.getResources().getDrawable(R.drawable.default_appicon);
        PackageManager pm = this.getPackageManager();

        for (int i = 0; i < apps.size(); ++i) {
            // Dividers go between rows, never before the first. Example: three apps produce row,
            // divider, row, divider, row, which is five children.
            if (i > 0) {
                View itemView = new View(this.getApplicationContext());
                itemView.setBackgroundColor(this.getApplicationContext().getResources().getColor(R.color.thinklist_divider));
                // Each divider spans the full width and is 1 pixel high.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                itemView.setLayoutParams(params);
                list.addView(itemView);
            }

            LinearLayout item = (LinearLayout) inflater.inflate(R.layout.list_item_msg_app, null);
            ResolveInfo resolveInfo = (ResolveInfo) apps.get(i);
            Drawable icon = resolveInfo.loadIcon(pm);
            if (icon == null) {
                // loadIcon may return null, and in that case the bundled default icon is used.
                icon = defaultIcon;
            }

            ((ImageView) item.findViewById(R.id.iv_msg_app_icon)).setImageDrawable((Drawable) icon);
            ((TextView) item.findViewById(R.id.tv_msg_app_name)).setText(resolveInfo.loadLabel(pm));
            list.addView(item);
        }

        ((TextView) layout.findViewById(R.id.msg_apps_tip_content)).setText(prompt);
        return layout;
    }

    /**
     * Adds a banner to the main screen only when the remote config enables it and the configured
     * delay since the stored navigation-finish time has passed. If the config is not ready, only a
     * warning is logged.
     */
    public void loadMainUiAds() {
        if (GtmManager.getInstance() != null && GtmManager.getInstance().getConfig() != null) {
            Container config = GtmManager.getInstance().getConfig();
            if (!config.getBoolean("ads_in_main_ui_enabled")) {
                logger.debug("Ads in main ui is disabled");
            } else {
                long delayInSeconds = config.getLong("ads_in_main_ui_delay_in_seconds");
                // Both values are converted to whole seconds to match the delay setting.
                long now = (new Date()).getTime() / 1000L;
                long shownTimeInSeconds = AppPrefs.getNavFinishTime(this) / 1000L;
                // Example: with a delay of 3600, a finish time of 1000 s and now at 2000 s, the
                // gap of 1000 is inside the window, so no ad is shown. At 5000 s the ad loads. A
                // clock that is behind the stored time skips this window.
                if (now >= shownTimeInSeconds && now - shownTimeInSeconds < delayInSeconds) {
                    logger.debug("Ads in main ui is within the delay time, skip showing, delayInSeconds=" + delayInSeconds);
                } else {
                    logger.debug("Now:" + now + ", navigationFinishTimeInSeconds:" + shownTimeInSeconds + ", TimeSpan:" + (now - shownTimeInSeconds) + ", delayInSeconds:" + delayInSeconds);
                    this.adView = new AdView(this);
                    this.adView.setAdSize(AdSize.BANNER);
                    this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    final LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.ll_ad);
                    // Without an ll_ad container in the layout, the AdView is created but never
                    // attached or loaded; lifecycle calls still reach it because the field is
                    // non-null.
                    if (adContainer != null) {
                        adContainer.addView(this.adView);
                        // The container stays hidden until the listener's onAdLoaded() makes it visible.
                        adContainer.setVisibility(View.GONE);
                        this.adView.setAdListener(new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                adContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAdOpened() {
                                // Each time an ad is opened, an analytics event is sent with a
                                // value of 0.
                                Tracker.getInstance().trackEvent(TrackingConstants.AD_EVENT_CATEGORY, TrackingConstants.AD_EVENT_ACTION, TrackingConstants.AD_EVENT_LABEL, 0L);
                            }
                        });

                        try {
                            AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                            this.adView.loadAd(adRequestBuilder.build());
                        } catch (Exception ex) {
                            logger.logException(ex);
                            Tracker.getInstance().trackException(ex, true);
                        }

                    }
                }
            }
        } else {
            logger.warn("GTM is not ready");
        }
    }

    /**
     * Clears both the persisted other-app flag and the in-memory dialogShown, so the next failure
     * in showDialogOnce can show its dialog again.
     */
    public void resetDialogFlag() {
        this.settings.clearOtherMsgFlag();
        this.dialogShown = false;
    }

    public void openDefaultSmsSettings() {
        // Request code 22 sends the result back to onActivityResult, which starts the two-step
        // check carried out in onResume.
        DefaultSmsHelper.requestDefaultSms(this, 22);
    }

    AlertDialog createOtherMsgAppDialog() {
        String prompt = this.getString(R.string.dialog_notify_other_msg_app_content);
        View appsView = this.createMessageAppsView(prompt);
        return (new DialogBuilder(this)).setTitle(this.getString(R.string.dialog_notify_other_msg_app_title)).setPositiveButton(R.string.dialog_notify_other_msg_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The notify flag chosen here is read in onStart to decide whether dialog 102 may
                // appear again.
                PrivateSpaceActivity.this.settings.setOtherMsgNotify(true);
            }
        }).setNegativeButton(R.string.dialog_notify_other_msg_btn_never_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PrivateSpaceActivity.this.settings.setOtherMsgNotify(false);
            }
        }).setView(appsView).create();
    }

    AlertDialog createOtherMsgAppTipDialog() {
        String prompt = this.getString(R.string.dialog_other_msg_app_notify_tip_content);
        View appsView = this.createMessageAppsView(prompt);
        return (new DialogBuilder(this)).setTitle(this.getString(R.string.dialog_other_msg_app_notify_tip_title)).setPositiveButton(R.string.dialog_notify_other_msg_btn_ok, new DialogInterface.OnClickListener() {
            // OK only closes the dialog, so the tip can come back on a later launch.
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setNegativeButton(R.string.dialog_notify_other_msg_btn_never_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Turning the tip preference off blocks both dialog 109 and dialog 102, since both
                // check canShowMessageTip.
                AppPrefs.setShowMessageTip(PrivateSpaceActivity.this.appContext, false);
            }
        }).setView(appsView).create();
    }

    AlertDialog createMmsApnDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_think_text_view, null);
        Resources res = this.getResources();
        String prompt = res.getString(R.string.dialog_content_set_mms_apn_first);
        ((TextView) layout.findViewById(R.id.text_content)).setText(Html.fromHtml(prompt), TextView.BufferType.SPANNABLE);
        return (new DialogBuilder(this)).setTitle(R.string.dialog_title_set_mms_apn_tip).setPositiveButton(R.string.btn_go_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(PrivateSpaceActivity.this, APNSettingActivity.class);
                // The flag is set after startActivityForResult returns. The result comes back
                // later through onActivityResult, so the flag is in place by then.
                PrivateSpaceActivity.this.startActivityForResult(intent, 21);
                PrivateSpaceActivity.this.waitingApnResult = true;
            }
        }).setNegativeButton(R.string.btn_set_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setView(layout).create();
    }

    AlertDialog createRateDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_rate, null);
        // Three exits. Tapping the image or the positive button opens the market and marks the app
        // rated. The negative button marks it rated only when "never show" is checked.
        final CheckBox neverShow = (CheckBox) layout.findViewById(R.id.cb_never_show);
        neverShow.setVisibility(View.VISIBLE);
        ImageView rate = (ImageView) layout.findViewById(R.id.iv_rate);
        rate.setClickable(true);
        rate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrivateSpaceActivity.this.openMarketForRating();
            }
        });
        final AlertDialog dialog = (new DialogBuilder(this)).setTitle(R.string.dialog_title_rate).setPositiveButton(R.string.btn_rate, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PrivateSpaceActivity.this.openMarketForRating();
            }
        }).setNegativeButton(R.string.btn_rate_not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (neverShow.isChecked()) {
                    AppSettings.getInstance(PrivateSpaceActivity.this.getApplicationContext()).setRatedFlag(true);
                }

            }
        }).setView(layout).create();
        // The negative button exists once the dialog is shown, which is when the box can be
        // checked. Checking switches the label between "never show" and "not now".
        neverShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (isChecked) {
                    cancel.setText(PrivateSpaceActivity.this.getString(R.string.th_btn_never_show));
                } else {
                    cancel.setText(PrivateSpaceActivity.this.getString(R.string.btn_rate_not_now));
                }

            }
        });
        return dialog;
    }

    AlertDialog createMymessageNotInstalledDialog() {
        return (new DialogBuilder(this)).setTitle(R.string.dialog_title_mymessage_not_installed).setMessage(R.string.dialog_content_mymessage_not_installed).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK clears dialogShown so this dialog can appear again. "Later" leaves it set,
                // which blocks further showings in this instance while default SMS has never been
                // set.
                PrivateSpaceActivity.this.resetDialogFlag();
            }
        }).setNegativeButton(R.string.btn_install_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();
    }

    AlertDialog createMymessageUpgradeDialog() {
        return (new DialogBuilder(this)).setTitle(R.string.dialog_title_mymessage_to_upgrade).setMessage(R.string.dialog_content_mymessage_to_upgrade).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                PrivateSpaceActivity.this.resetDialogFlag();
            }
        }).setNegativeButton(R.string.btn_upgrade_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();
    }

    AlertDialog createSetDefaultSmsDialog() {
        return (new DialogBuilder(this)).setTitle(R.string.dialog_title_mymessage_set_default_sms).setMessage(R.string.dialog_content_mymessage_set_default_sms).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog is dismissed before the default-SMS request starts; the request uses
                // code 22.
                dialog.dismiss();
                PrivateSpaceActivity.this.openDefaultSmsSettings();
            }
        }).setNegativeButton(R.string.btn_set_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();
    }

    AlertDialog createPrivateMessageEnabledDialog() {
        return (new DialogBuilder(this)).setTitle(R.string.dialog_title_private_message_enabled).setMessage(R.string.dialog_content_private_message_enabled).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        }).create();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 21:
                // The APN flag is set only for an OK result that follows the "go set" button.
                if (resultCode == RESULT_OK && this.waitingApnResult) {
                    this.settings.setApnConfigured(true);
                    this.waitingApnResult = false;
                }
                break;
            case 22:
                // The result code is ignored; onResume later reads the actual default-SMS state,
                // because the result alone does not say whether the role was granted.
                this.returnedFromMessageSettings = true;
                break;
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        // Every value assigned below is used only inside the savedInstanceState == null block, so
        // a recreated activity skips the launch flow entirely.
        final int launchCount;

        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        settings = AppSettings.getInstance(getApplicationContext());
        analytics = Tracker.getInstance();

        // The first-run, upgrade, startup-check and mail steps run only on a fresh creation. On
        // recreation, for example after a rotation, the framework restores managed dialogs instead
        // of starting them again.
        if (savedInstanceState == null) {
            launchCount = AppPrefs.getLaunchCount(this);
            // A first run only initializes the message store. It runs no startup checks and sends
            // no mail.
            if (settings.isFirstRun()) {
                MessageManager.getInstance(this).init();
                settings.setFirstRun(this, false);
            } else {
                savedVersionCode = AppPrefs.getSavedVersionCode(this.getApplicationContext());
                // An upgrade launch runs the legacy-flag update and the what's-new dialog in place
                // of runStartupChecks, so no promotion, rate or version check happens on that
                // launch.
                if (settings.needsUpgrade()) {
                    updateLegacyFlags(savedVersionCode);
                    showDialog(201);
                } else {
                    runStartupChecks(launchCount);
                }

                // The mail is marked sent right after the task starts, before its result is known,
                // so a failed send only shows a toast and is not retried by this screen.
                if (!settings.isAuthMailSent() && !settings.isAuthMailPending() && CommonUtils.isNetworkAvailable(this)) {
                    final String emailSubject = settings.getEmailSubject();
                    (new PrivateSpaceActivity.AuthMailTask()).execute(new String[]{settings.getEmailTo(), emailSubject});
                    settings.markAuthMailSent();
                }
            }
            // Incremented on every fresh creation, the first run included.
            AppPrefs.setLaunchCount(this, launchCount + 1);
        }

        // These steps run on every creation, recreations included.
        settings.saveState();
        loadMainUiAds();

        Intent intent = new Intent(this, CoreService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

    /**
     * Managed dialogs: the framework calls this once per id and reuses the result, so content read
     * at creation, such as the app list or the new version name, stays fixed for this instance.
     * Ids in the 100s are messaging prompts, the 200s are app and version prompts, the 300s are
     * promotions, and an unknown id yields null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 101:
                LayoutInflater inflater = LayoutInflater.from(this);
                View layout = inflater.inflate(R.layout.dialog_password_retrieve_suggestion, null);
                dialog = (new DialogBuilder(this)).setTitle(R.string.dialog_set_find_pwd_back_title).setPositiveButton(R.string.dialog_set_find_pwd_back_btn_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(PrivateSpaceActivity.this, ChangeAuthEmailActivity.class);
                        PrivateSpaceActivity.this.startActivity(intent);
                        // Both buttons clear the password-retrieve setting; only "yes" first opens
                        // the screen for changing the authentication email.
                        PrivateSpaceActivity.this.settings.setPasswordRetrieve(false);
                    }
                }).setNegativeButton(R.string.dialog_set_find_pwd_back_btn_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PrivateSpaceActivity.this.settings.setPasswordRetrieve(false);
                    }
                }).setView(layout).create();
                break;
            case 102:
                this.analytics.trackScreen("/NotifyOtherMsgApppsDialog");
                dialog = this.createOtherMsgAppDialog();
                break;
            case 103:
                this.analytics.trackScreen("/MmsApnForMmsTipDialog");
                dialog = this.createMmsApnDialog();
                break;
            case 104:
                dialog = this.createMymessageNotInstalledDialog();
                break;
            case 105:
                dialog = this.createMymessageUpgradeDialog();
                break;
            case 106:
                dialog = this.createSetDefaultSmsDialog();
                break;
            case 107:
                dialog = this.createDefaultSmsChangedDialog();
                break;
            case 108:
                dialog = this.createPrivateMessageEnabledDialog();
                break;
            case 109:
                dialog = this.createOtherMsgAppTipDialog();
                break;
            case 201:
                String versionName = "";

                try {
                    PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                    // versionName stays empty if the lookup fails, and the dialog is built with it
                    // anyway.
                    versionName = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException ex) {
                }

                dialog = WhatsNewDialog.create(this, this.getResources().getStringArray(R.array.dialog_what_is_new_content), versionName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismissing the what's-new dialog can chain two more dialogs. Dialog 101
                        // appears when an email and a password are both set. Dialog 103 appears
                        // for upgrades from a non-zero code below 23 when the APN is neither set
                        // nor done. Example: a saved code of 22 gets the APN tip, while 23 or 0
                        // does not.
                        if (CommonUtils.isNonEmpty(PrivateSpaceActivity.this.settings.getEmailTo()) && PrivateSpaceActivity.this.settings.isPasswordSet()) {
                            PrivateSpaceActivity.this.showDialog(101);
                        }

                        if (savedVersionCode != 0 && savedVersionCode < 23 && !PrivateSpaceActivity.this.settings.isMmsApnSet() && !PrivateSpaceActivity.this.settings.isMmsApnDone()) {
                            showDialog(103);
                            settings.setShowMmsApnTip(false);
                            analytics.trackScreen("/SetMmsApnForMmsTipDialogForUpdate");
                        }

                    }
                });
                break;
            case 202:
                dialog = this.createRateDialog();
                break;
            case 203:
                dialog = this.createNewVersionDialog();
                break;
            case 204:
                dialog = this.createGoProDialog();
                break;
            case 205:
                dialog = this.createUninstallFreeDialog();
                break;
            case 301:
                dialog = this.createPromotionDialog(4);
                break;
            case 302:
                dialog = this.createPromotionDialog(1);
                break;
            case 303:
                dialog = this.createPromotionDialog(3);
        }

        return dialog;
    }

    /**
     * cancel(false) does not interrupt running background work, but a cancelled AsyncTask skips
     * onPostExecute, so no dialog is requested from a destroyed activity.
     */
    protected void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }

        System.gc();
        if (this.newVersionTask != null) {
            this.newVersionTask.cancel(false);
            this.newVersionTask = null;
        }

        if (this.proAppCheckTask != null) {
            this.proAppCheckTask.cancel(false);
            this.proAppCheckTask = null;
        }

        if (this.freeAppCheckTask != null) {
            this.freeAppCheckTask.cancel(false);
            this.freeAppCheckTask = null;
        }
        // Saves the current tab for getInitialTabIndex to read on the next launch.
        AppPrefs.saveTab(this, this.getTabHost().getCurrentTab());
        if (this.otherMsgDialogShown) {
            this.settings.setOtherMsgAppFlag(false);
        }
        // The backup service is started on every destroy, through the application context.
        startBackupService(getApplicationContext());
        super.onDestroy();
    }

    protected void onPause() {
        // The app-state monitor is notified before the ad is paused and before the superclass
        // pause runs.
        AppStateMonitor.getInstance().onPause();
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
        AppStateMonitor.getInstance().onResume();

        if (this.adView != null) {
            this.adView.resume();
        }
        // The first onResume after the default-SMS request only arms pendingMessageCheck, and the
        // check itself waits for a later onResume.
        if (this.returnedFromMessageSettings) {
            this.pendingMessageCheck = true;
            this.returnedFromMessageSettings = false;

        } else if (this.pendingMessageCheck) {
            // Dialog 108 appears only if this app now holds the SMS role. Either way the pending
            // flag is cleared, so a refusal is not re-checked here until another request is made.
            boolean isDefaultSms = DefaultSmsHelper.isDefaultSmsApp(this.getApplicationContext());
            if (isDefaultSms) {
                this.settings.setPrivateMessageEnabled(true);
                this.showDialog(108);
            }

            this.pendingMessageCheck = false;
        }
    }

    public void onStart() {
        boolean notifyEnabled;
        List resInfos;
        super.onStart();
        // Badges are refreshed from the current state first, and the receivers registered below
        // keep them current while the screen is started.
        this.analytics.trackScreen("/PrivateSpaceActivity");
        CallLogHelper callLog = new CallLogHelper(this);
        if (callLog.hasNewCalls()) {
            showTabIndicator("Calllog");
        }

        MessageManager mmgr = MessageManager.getInstance(this);
        if (mmgr.hasNewMessages()) {
            showTabIndicator("MessageThread");
        }

        // New receiver instances are made on each onStart, so the onStop that follows always
        // unregisters the same objects that were registered here.
        this.callLogReceiver = new CallLogReceiver();
        IntentFilter callLogFilter = new IntentFilter("welvelix.intent.action.CALL_LOG_CHANGED");
        this.registerReceiver(this.callLogReceiver, callLogFilter);
        IntentFilter filter = new IntentFilter("welvelix.sms.receivestatus");
        filter.addAction("welvelix.intent.action.TRANSACTION_COMPLETED_ACTION");
        this.smsReceiver = new SmsStatusReceiver();
        this.registerReceiver(this.smsReceiver, filter);
        // The companion-state check is skipped while a return from the default-SMS request is
        // being handled.
        if (!this.returnedFromMessageSettings) {
            boolean ready = this.checkMymessageState();
            // Other messaging apps are reported only when the companion is ready and no
            // default-SMS check is pending.
            if (!this.pendingMessageCheck && ready) {
                this.checkOtherMessageApps();
            }
        }

        boolean check = false;

        // Dialog 102 needs all of the following: not yet shown in this instance, dialog 109 not
        // shown, the tip preference on, the persisted flag clear, notifications enabled, settings
        // allowing the dialog, and at least one other messaging app.
        if (!this.otherMsgDialogShown && !this.promptShown && AppPrefs.canShowMessageTip(this.appContext)) {
            this.otherMsgAppFlag = this.settings.isOtherMsgAppFlag();
            notifyEnabled = this.settings.isOtherMsgNotifyEnabled();
            if (!this.otherMsgAppFlag && notifyEnabled) {
                resInfos = mmgr.queryMessageApps();
                check = this.settings.canShowOtherMsgDialog();
                if (check && resInfos != null && resInfos.size() > 0) {
                    this.showDialog(102);
                    this.settings.setOtherMsgAppFlag(false);
                    this.otherMsgDialogShown = true;
                    this.analytics.trackScreen("/NotifyOtherMsgAppsDialog");
                }
            }
        }

        // The APN tip is checked on every onStart and appears while the APN is unset and settings
        // report it as needed; the show-tip setting is cleared right after.
        if (!this.settings.isMmsApnSet() && this.settings.isMmsApnNeeded()) {
            this.showDialog(103);
            this.settings.setShowMmsApnTip(false);
            this.analytics.trackScreen("/SetMmsApnForMmsTipDialog");
        }

    }

    public void onStop() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this method relies on onStart having registered both.
        this.unregisterReceiver(this.callLogReceiver);
        this.unregisterReceiver(this.smsReceiver);
        super.onStop();
    }

    AlertDialog createDefaultSmsChangedDialog() {
        // Like dialog 106 but with changed-default wording; both send the user to the request with
        // code 22.
        return (new DialogBuilder(this)).setTitle(R.string.dialog_title_mymessage_default_sms_changed).setMessage(R.string.dialog_content_mymessage_not_default_sms_changed).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                PrivateSpaceActivity.this.openDefaultSmsSettings();
            }
        }).setNegativeButton(R.string.btn_set_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();
    }

    AlertDialog createNewVersionDialog() {
        // Read once, when the dialog is first created. "Not now" stores this code, so
        // onNewVersionChecked shows dialog 203 again only for a higher code.
        final long newVersionCode = AppPrefs.getNewVersionCode(this.appContext);
        String newVersionName = AppPrefs.getNewVersionName(this.appContext);
        String title = this.getString(R.string.dialog_title_new_version_available, new Object[]{newVersionName});
        return (new DialogBuilder(this)).setTitle(title).setMessage(R.string.dialog_content_new_version_available).setPositiveButton(R.string.btn_upgrade, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                MarketHelper.openMarket(PrivateSpaceActivity.this, PrivateSpaceActivity.this.appContext.getPackageName());
            }
        }).setNegativeButton(R.string.btn_not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppPrefs.setLastNewVersionNotified(PrivateSpaceActivity.this, newVersionCode);
            }
        }).create();
    }

    /**
     * The "never show" checkbox is honored by both buttons and turns off the pro-app check in
     * checkInstalledApps.
     */
    AlertDialog createGoProDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_has_pro_tip, null);
        final CheckBox neverShow = (CheckBox) layout.findViewById(R.id.cb_never_show);
        neverShow.setVisibility(View.VISIBLE);
        TextView msgText = (TextView) layout.findViewById(R.id.tv_main_message);
        msgText.setText(R.string.dialog_go_pro_version_tip_message);
        return (new DialogBuilder(this)).setTitle(this.getString(R.string.dialog_go_pro_version_tip_title)).setPositiveButton(R.string.btn_go_pro, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // launchProApp may call finish, but the checkbox handling below still runs in the
                // same click.
                PrivateSpaceActivity.this.launchProApp();
                if (neverShow.isChecked()) {
                    AppPrefs.setCheckProApp(PrivateSpaceActivity.this.appContext, false);
                }

            }
        }).setNegativeButton(R.string.btn_not_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (neverShow.isChecked()) {
                    AppPrefs.setCheckProApp(PrivateSpaceActivity.this.appContext, false);
                }

            }
        }).setView(layout).create();
    }

    AlertDialog createUninstallFreeDialog() {
        return (new DialogBuilder(this)).setTitle(this.getString(R.string.dialog_uninstall_free_version_tip_title)).setMessage(R.string.dialog_uninstall_free_version_tip_message).setPositiveButton(R.string.btn_got_it, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The only button also stops future free-app checks.
                AppPrefs.setCheckFreeApp(PrivateSpaceActivity.this.getApplicationContext(), false);
            }
        }).create();
    }

    /**
     * Checks for the free package off the UI thread and treats any exception as "not installed".
     */
    public class FreeAppCheckTask extends AsyncTask<String, Void, Boolean> {

        protected Boolean doInBackground(String... params) {
            return this.isFreeAppInstalled(params);
        }

        protected Boolean isFreeAppInstalled(String... id) {
            Boolean installed = false;

            try {
                installed = PackageUtils.isPackageInstalled(PrivateSpaceActivity.this.appContext, "com.welvelix.privatespacefree");
            } catch (Exception exception) {
            }

            return installed;
        }

        protected void onPostExecute(Boolean result) {
            this.onFreeAppChecked(result);
        }

        protected void onFreeAppChecked(Boolean result) {
            // Dialog 205 appears only if no other prompt has set promoShown since the startup
            // checks began.
            if (result && !PrivateSpaceActivity.this.promoShown) {
                PrivateSpaceActivity.this.showDialog(205);
                PrivateSpaceActivity.this.promoShown = true;
            }

        }
    }

    /**
     * Checks for the pro package off the UI thread, treats any exception as "not installed", and
     * asks for dialog 204 unless another prompt is already up.
     */
    public class ProAppCheckTask extends AsyncTask<String, Void, Boolean> {

        protected Boolean doInBackground(String... params) {
            return this.isProAppInstalled(params);
        }

        protected Boolean isProAppInstalled(String... id) {
            Boolean installed = false;
            try {
                installed =
                        PackageUtils
                                .isPackageInstalled(PrivateSpaceActivity.this.appContext,
                                        "com.welvelix.privatespace");
            } catch (Exception exception) {
            }

            return installed;
        }

        protected void onPostExecute(Boolean result) {
            this.onProAppChecked(result);
        }

        protected void onProAppChecked(Boolean result) {
            if (result && !PrivateSpaceActivity.this.promoShown) {
                PrivateSpaceActivity.this.showDialog(204);
                PrivateSpaceActivity.this.promoShown = true;
            }

        }
    }

    /**
     * Runs the remote version check in the background, then compares the stored new version code
     * with the last one the user dismissed.
     */
    public class NewVersionCheckTask extends AsyncTask<String, Void, Boolean> {

        protected Boolean doInBackground(String... vParams) {
            return this.fetchNewVersion(vParams);
        }

        protected Boolean fetchNewVersion(String... params) {
            return TaskHelper.checkNewVersion(PrivateSpaceActivity.this.getApplicationContext());
        }

        protected void onPostExecute(Boolean result) {
            this.onNewVersionChecked(result);
        }

        protected void onNewVersionChecked(Boolean result) {
            long newVersionCode = AppPrefs.getNewVersionCode(PrivateSpaceActivity.this.appContext);
            // Example: a new code of 45 against a last-notified 44 shows dialog 203. After "not
            // now" stores 45, the same result shows nothing.
            if (result && newVersionCode > AppPrefs.getLastNewVersionNotified(PrivateSpaceActivity.this.appContext)) {
                PrivateSpaceActivity.this.showDialog(203);
            }

        }
    }

    /**
     * Expects exactly two parameters, the recipient at index 0 and the subject at index 1, as
     * onCreate passes them. A long toast is shown before sending and after the result.
     */
    class AuthMailTask extends AsyncTask<String, Void, Boolean> {

        protected void onPreExecute() {
            Toast.makeText(PrivateSpaceActivity.this, R.string.toast_sending_mail, Toast.LENGTH_LONG).show();
        }

        protected Boolean doInBackground(String... vParams) {
            return this.sendAuthMail(vParams);
        }

        protected Boolean sendAuthMail(String... params) {
            String to = params[0];
            String subject = params[1];
            return MailSender.send(PrivateSpaceActivity.this, to, subject);
        }

        protected void onPostExecute(Boolean result) {
            this.onAuthMailSent(result);
        }

        protected void onAuthMailSent(Boolean result) {
            if (result) {
                Toast.makeText(PrivateSpaceActivity.this, R.string.toast_send_mail_succeeded, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(PrivateSpaceActivity.this, R.string.toast_send_mail_failed, Toast.LENGTH_LONG).show();
            }

        }
    }

    public class SmsStatusReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions refresh the messaging badge in either direction, showing or hiding it
            // to match the current state.
            if (action.equals("welvelix.sms.receivestatus") || action.equals("welvelix.intent.action.TRANSACTION_COMPLETED_ACTION")) {
                MessageManager mmgr = MessageManager.getInstance(PrivateSpaceActivity.this.getApplicationContext());
                if (mmgr.hasNewMessages()) {
                    PrivateSpaceActivity.this.showTabIndicator("MessageThread");
                } else {
                    PrivateSpaceActivity.this.hideTabIndicator("MessageThread");
                }

                return;
            }
        }
    }

    /**
     * Reacts to the call-log change broadcast by showing the Calllog badge when there are new
     * calls; it never hides the badge.
     */
    private class CallLogReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("welvelix.intent.action.CALL_LOG_CHANGED")) {
                CallLogHelper callLog = new CallLogHelper(PrivateSpaceActivity.this.getApplicationContext());
                if (callLog.hasNewCalls()) {
                    PrivateSpaceActivity.this.showTabIndicator("Calllog");
                    return;
                }
            }

        }
    }
}
