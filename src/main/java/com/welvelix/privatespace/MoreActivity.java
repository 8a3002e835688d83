/*
 * Fills the More tab with a clickable menu list, a gallery of other apps, share and store actions,
 * and upgrade and earn-points buttons that are hidden for pro licences. Menu items carry fixed
 * ids, and the single itemClickListener switches on them. Gallery clicks go through trackPromotion
 * to both analytics and AppSettings. Store failures share one managed dialog, id 1, whose text
 * comes from dialogMessage. onPrepareDialog refreshes that text on every show because
 * onCreateDialog builds the dialog only once.
 */
package com.welvelix.privatespace;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvelix.common.IntentUtils;
import com.welvelix.common.Tracker;
import com.welvelix.common.tab.TabContentActivity;
import com.welvelix.common.tab.TabHostActivity;
import com.welvelix.common.ui.MarketHelper;
import com.welvelix.common.ui.dialog.DialogBuilder;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListClickable;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListTextItem;
import com.welvelix.privatespace.dialog.RateDialogFragment;
import com.welvelix.privatespace.more.AboutActivity;
import com.welvelix.privatespace.more.FaqActivity;
import com.welvelix.privatespace.setting.view.MoreAppsGallery;
import com.welvelix.privatespace.util.LicenseHelper;
import com.welvelix.privatespacefree.R;

import java.util.LinkedList;
import java.util.List;

public class MoreActivity extends TabContentActivity {

    /**
     * Message of the last store error. It is written right before showDialog(1) and read by
     * onCreateDialog and onPrepareDialog.
     */
    private String dialogMessage = null;

    /**
     * Assigned in onCreate. Only the more-apps case uses it; other code calls
     * Tracker.getInstance() directly.
     */
    private Tracker analytics = null;

    /**
     * Supplies the normal icon, selected icon and tab name as resource ids.
     */
    public static TabHostActivity.TabInfo.ResourceProvider createTabSpec() {
        return new TabHostActivity.TabInfo.ResourceProvider() {

            @Override
            public int getIconResId() {
                return R.drawable.ic_tab_more;
            }

            @Override
            public int getSelectedIconResId() {
                return R.drawable.ic_tab_more_h;
            }

            @Override
            public int getNameResId() {
                return R.string.tab_name_more;
            }
        };
    }

    private void shareApp() {
        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the sharing app each
        // time.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                getText(R.string.share_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                getText(R.string.share_text));

        startActivity(Intent.createChooser(shareIntent,
                getText(R.string.choose_share_method_title)));
    }

    /**
     * Init the main menu.
     */
    private void populateMenu() {
        // Items are matched by the id given as the second argument, not by list position, so
        // reordering the list needs no change in itemClickListener. The ids are FAQ 0, feedback 1,
        // rate 3, about 4 and more apps 5.
        List<ThinkListElement> itemList = new LinkedList<ThinkListElement>();

        ThinkListTextItem helpItem = new ThinkListTextItem(this,
                0, getString(R.string.title_message_faq));
        helpItem.setThinkItemClickListener(itemClickListener);
        itemList.add(helpItem);

        ThinkListTextItem feedback = new ThinkListTextItem(
                this, 1, getString(R.string.item_text_feedback));
        feedback.setThinkItemClickListener(itemClickListener);
        itemList.add(feedback);

        ThinkListTextItem rate = new ThinkListTextItem(this, 3,
                getString(R.string.item_text_rate));
        rate.setThinkItemClickListener(itemClickListener);
        itemList.add(rate);

        ThinkListTextItem aboutItem = new ThinkListTextItem(this, 4,
                getString(R.string.item_text_about));
        aboutItem.setThinkItemClickListener(itemClickListener);
        itemList.add(aboutItem);

        ThinkListTextItem moreAppsItem = new ThinkListTextItem(this,
                5, getString(R.string.item_text_more_apps));
        moreAppsItem.setThinkItemClickListener(itemClickListener);
        itemList.add(moreAppsItem);

        ThinkList listView = (ThinkList) findViewById(R.id.tlv_more);
        listView.setAdapter(new ThinkListAdapter(itemList));
    }

    @Override
    protected void setupTitleBar(ImageButton leftButton, TextView titleText,
                                 ImageButton rightButton) {
        // The left button is hidden, and the right one gets the share image whose click is handled
        // by onShareButtonClicked.
        leftButton.setVisibility(View.GONE);
        titleText.setText(R.string.title_message_more);
        rightButton.setImageResource(R.drawable.title_button_share_select);
    }

    public void trackPromotion(String subcategory) {
        // Each gallery click is both sent as an analytics event and recorded through AppSettings
        // under "MoreTools" with the same subcategory.
        Tracker.getInstance()
                .trackEvent("Promotion", "ButtonClicked", subcategory,
                        0
                );
        // record the promotion click in settings
        AppSettings.getInstance(getApplicationContext())
                .addPromotionRecord("MoreTools",
                        subcategory);
    }

    private MoreAppsGallery appsGallery;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_more;
    }

    @Override
    protected void onShareButtonClicked() {
        shareApp();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This class never calls setContentView, so the views looked up below must come from the
        // layout named by getLayoutResId and can only be found after super.onCreate.
        super.onCreate(savedInstanceState);
        analytics = Tracker.getInstance();

        appsGallery = (MoreAppsGallery) findViewById(R.id.more_apps_gallery);
        // appClickListener is a field initializer, so it already exists when onCreate runs.
        appsGallery.setOnAppClickListener(appClickListener);

        populateMenu();

        Button earnPointsButton = (Button) findViewById(R.id.btn_earn_points_for_free);
        earnPointsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(MoreActivity.this,
                        EarnPointsActivity.class));

            }
        });
        Button upgradeButton = (Button) findViewById(R.id.btn_upgrade_to_pro);
        upgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // A failure to open the store page becomes dialog 1 showing the exception's
                    // message.
                    MarketHelper.openAppPage(MoreActivity.this,
                            "com.welvelix.privatespace");
                } catch (MarketHelper.OpenMarketException e) {
                    MoreActivity.this.dialogMessage = e.getMessage();
                    showDialog(1);
                }

            }
        });
        TextView upgradeDes = (TextView) findViewById(R.id.tv_upgrade_to_pro);

        // A pro licence hides both routes to pro and the upgrade description.
        if (LicenseHelper.isPro(getApplicationContext())) {
            earnPointsButton.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.GONE);
            upgradeDes.setVisibility(View.GONE);
        }
    }

    private MoreAppsGallery.OnAppClickListener appClickListener = new MoreAppsGallery.OnAppClickListener() {
        @Override
        public void onAppClick(View view, String subcategory) {
            trackPromotion(subcategory);
        }
    };

    private ThinkListClickable.ItemClickListener itemClickListener = new ThinkListClickable.ItemClickListener() {

        @Override
        public void onThinkItemClick(View itemView, int position, int itemId) {
            // Switches on the item's id, not its position, and ids with no case are ignored.
            switch (itemId) {
                case 4: {
                    Intent intent = new Intent(MoreActivity.this,
                            AboutActivity.class);
                    startActivity(intent);
                    break;
                }
                case 0: {
                    Intent intent = new Intent(MoreActivity.this,
                            FaqActivity.class);
                    startActivity(intent);
                    break;
                }

                case 1:
                    Intent chooseIntent = IntentUtils
                            .createFeedbackEmailIntent(MoreActivity.this.getApplicationContext());
                    startActivity(Intent.createChooser(chooseIntent,
                            getString(R.string.choose_mail_method_title)));
                    break;

                case 2:
                    shareApp();
                    break;

                case 5:
                    try {
                        // The event is tracked before opening, so it is recorded even when the
                        // store cannot be opened.
                        analytics.trackEvent("MoreActivity",
                                "ButtonClicked", "MoreApps", 0);
                        MarketHelper.openMoreApps(MoreActivity.this);
                    } catch (MarketHelper.OpenMarketException e) {
                        dialogMessage = e.getMessage();
                        showDialog(1);
                    }
                    break;
                case 3:
                    // The rate dialog is shown as a fragment under the tag "rate", outside the
                    // managed-dialog path.
                    RateDialogFragment.newInstance(true).show(getSupportFragmentManager(), "rate");
                    break;
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 1:
                // With no message set, no dialog is built and null is returned.
                if (dialogMessage != null) {
                    dialog = new DialogBuilder(this)
                            .setMessage(dialogMessage)
                            .setPositiveButton(R.string.btn_ok, null).create();
                }
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            // The managed dialog is cached after its first creation. Without this step, a second
            // store error would show the first message.
            case 1:
                ((AlertDialog) dialog).setMessage(dialogMessage);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so tracking covers the time the tab is visible.
        Tracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Tracker.getInstance().activityStop(this);
    }
}
