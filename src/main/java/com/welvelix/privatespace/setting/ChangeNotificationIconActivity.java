/*
 * Lists the notification icon choices from MessageManager, highlights the one whose type matches
 * the stored setting, and saves a new pick from the title-bar button. Each row gets its list
 * position as item id, so the click listener can index straight back into iconItems. selectedItem
 * holds the pick until saving, and settings are written and RESULT_OK set only when the picked
 * type differs from the stored one.
 */
package com.welvelix.privatespace.setting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvelix.common.Tracker;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListClickable;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListIconItem;
import com.welvelix.common.ui.thinklist.ThinkListSelector;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespace.message.MessageManager;
import com.welvelix.privatespacefree.R;

import java.util.LinkedList;
import java.util.List;

public class ChangeNotificationIconActivity extends ThinkActivity {
    
    private AppSettings userSettings;

    /**
     * One choice: iconType is the value stored in settings, icon is a drawable resource id for the
     * row, and a null title becomes the empty string.
     */
    static public class IconItem {

        public String title = "";
        public int iconType;
        public int icon;
        public boolean selected = false;
        
        public IconItem(int iconType, int icon, String title, boolean selected) {
            this.iconType = iconType;
            this.icon = icon;
            this.selected = selected;
            
            if (title != null) {
                this.title = title;
            }
        }
        
    }
    
    private Context appContext;
    /**
     * Read once in onCreate and compared with the pick when saving.
     */
    private int currentIconType;
    private ThinkListSelector iconListAdapter;
    
    private List<IconItem> iconItems = null;
	/**
	 * Stays null until a row matches currentIconType or the user taps a row.
	 */
	private IconItem selectedItem;
    
    private Tracker tracker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        userSettings = AppSettings.getInstance(getApplicationContext());
        tracker = Tracker.getInstance();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_choose_notification_type);
        
        initLayout();
        
        currentIconType = userSettings.getNotificationIconType();
        iconItems = MessageManager.getNotificationIconItems(appContext);
        populateIconList();
    }

    private void initTitleBar() {
        ImageButton imageButton = (ImageButton) findViewById(R.id.btn_title_left_button);
        imageButton.setImageResource(R.drawable.title_button_back_select);
        imageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.title_choose_notify_icon);
        
        Button save = (Button) findViewById(R.id.btn_title_right_button_txt);
        save.setText(R.string.btn_save);
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                saveSelection();
            }
        });
    }

    private void initLayout() {
        initTitleBar();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    private void populateIconList() {
        List<ThinkListElement> list = new LinkedList<ThinkListElement>();
        
        // Falls back to row 0 when no type matches; selectedItem then stays null, so saving
        // without a tap just finishes.
        int selectedIndex = 0;
        for (int i = 0; i < iconItems.size(); i++) {
        	
        	IconItem iconItem = iconItems.get(i);
        	
            String name = iconItem.title;
            int type = iconItem.iconType;
            Drawable icon = appContext.getResources().getDrawable(iconItem.icon);
            
            // The position i doubles as the item id the click listener receives.
            ThinkListIconItem iconItemView = new ThinkListIconItem(this, i, name);
            iconItemView.setItemIcon(icon);
            iconItemView.getItemIcon().setBackgroundResource(R.drawable.dark_listitem_bg_selected_color);
            
            // If several items share the stored type, the last one is highlighted and selected.
            if (currentIconType == type) {
                selectedItem = iconItem;
                selectedIndex = i;
            }
            iconItemView.setThinkItemClickListener(itemClickListener);

            list.add(iconItemView);
        }
        
        ThinkList iconListView = (ThinkList) findViewById(R.id.tlv_choose_notif_icon_type);
        iconListAdapter = new ThinkListSelector(list, selectedIndex);
        iconListView.setAdapter(iconListAdapter);
    }
    
    private ThinkListClickable.ItemClickListener itemClickListener
        = new ThinkListClickable.ItemClickListener() {

        @Override
        public void onThinkItemClick(View view, int position, int itemId) {
            // Ignores ids outside the list.
            if (itemId < iconItems.size()) {
            	IconItem item = iconItems.get(itemId);
                selectedItem = item;

                iconListAdapter.select(itemId);
                // Redraws the rows so the highlight moves to the tapped one.
                iconListAdapter.refresh();

                tracker.sendEvent("ChangeIconType", "ItemClicked",
                        "icon-" + iconItems.get(itemId).iconType, 0);
            }
        }
    };
    
    /**
     * Example: stored type 2 and picked type 2 just finish with no result set; picked type 3
     * stores 3, sets RESULT_OK and finishes.
     */
    void saveSelection() {
    	if(selectedItem!=null && selectedItem.iconType != currentIconType)
    	{
    		tracker.sendEvent("ChangeNotifIcon", "ButtonClicked", "ChangeSuccess", 0);
            userSettings.setNotificationIconType(selectedItem.iconType);
    		setResult(RESULT_OK);
    		finish();
    	}else{
    		finish();
    	}
    }
}
