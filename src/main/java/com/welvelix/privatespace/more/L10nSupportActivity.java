/*
 * Offers a one-item list that opens a mail chooser for translation help. The item depends on
 * whether the device language is in a fixed set. onCreate builds the title bar and then
 * initItemList, which checks the default locale's language with isSupportedLanguage. An
 * unsupported language gets item id 1, to request a new translation. A supported language gets
 * item id 2, to update the existing one. Both items share itemClickListener, which switches on
 * that id, sends a tracker event and starts a mail chooser with a flag that differs between the
 * two cases.
 */
package com.welvelix.privatespace.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvelix.common.MailUtils;
import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListClickable.ItemClickListener;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListItem;
import com.welvelix.privatespacefree.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class L10nSupportActivity extends ThinkActivity {
    private Context appContext;

    /**
     * Switches on the id given to the ThinkListItem constructor, not on the list position; any id
     * other than 1 or 2 does nothing.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {

        @Override
        public void onItemClick(View v, int position, int id) {
            switch (id) {
            case 1: {
                Tracker.getInstance().sendEvent("L10nSupportActions", "ItemClicked", "NewLang", 0L);
                // Passes true for the new-language case, while case 2 passes false; otherwise both
                // cases build the same chooser.
                Intent intent = MailUtils.createMailIntent(L10nSupportActivity.this, "PrivateSpace_Free", true);
                startActivity(Intent.createChooser(intent, getString(R.string.choose_mail_method_title)));
                break;
            }
            case 2: {
                Tracker.getInstance().sendEvent("L10nSupportActions", "ItemClicked", "HelpL10n", 0L);
                Intent intent = MailUtils.createMailIntent(L10nSupportActivity.this, "PrivateSpace_Free", false);
                startActivity(Intent.createChooser(intent, getString(R.string.choose_mail_method_title)));
                break;
            }
            }
        }
    };

    /**
     * Builds the set on each call and compares in lowercase, so "JA" matches "ja" and returns
     * true, "de" returns false, and null returns false before any lookup.
     */
    private boolean isSupportedLanguage(String lang) {
        Set<String> supportedLanguages = new HashSet<String>();
        supportedLanguages.add("en");
        supportedLanguages.add("es");
        supportedLanguages.add("fr");
        supportedLanguages.add("ja");
        supportedLanguages.add("ko");
        supportedLanguages.add("zh");
        return (lang != null)
                && supportedLanguages.contains(lang.toLowerCase());
    }

    private void initTitleBar() {
        ImageButton backButton = (ImageButton) this.findViewById(R.id.btn_title_left_button);
        backButton.setImageResource(R.drawable.title_button_back_select);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L10nSupportActivity.this.finish();
            }
        });

        TextView titleTextView = (TextView) this.findViewById(R.id.tv_title);
        titleTextView.setText(R.string.title_l10n_support);
    }

    private void doNothing() {

    }

    private void initItemList() {
        List<ThinkListElement> itemList = new LinkedList<ThinkListElement>();
        // Only the language part is checked, so Chinese in any region, such as zh_CN or zh_TW,
        // counts as supported and gets item 2.
        if (!isSupportedLanguage(Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()))) {
            ThinkListItem item1 = new ThinkListItem(this, 1, this.getString(R.string.item_text_translate_new));
            item1.setComment(this.getString(R.string.item_comment_translate_new));
            item1.setThinkItemClickListener(itemClickListener);
            itemList.add(item1);
        } else {
            ThinkListItem item2 = new ThinkListItem(this, 2, this.getString(R.string.item_text_update_l10n));
            item2.setComment(this.getString(R.string.item_comment_update_l10n));
            item2.setThinkItemClickListener(itemClickListener);
            itemList.add(item2);
        }

        // The adapter always receives exactly one item, chosen by the branch above.
        ThinkList thinkList = (ThinkList) this.findViewById(R.id.tlv_l10n_support);
        ThinkListAdapter adapter = new ThinkListAdapter(itemList);
        thinkList.setAdapter(adapter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this.getApplicationContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_l10n_support);
        initTitleBar();
        doNothing();
        initItemList();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
