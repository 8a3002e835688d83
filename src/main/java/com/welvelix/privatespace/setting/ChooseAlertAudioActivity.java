/*
 * Edits alert sound settings: follow the system sound, mute, vibration, and a notification sound
 * picked through the system ringtone picker. Toggle changes are written to AppPrefs or AppSettings
 * at once, while followSystemSound and muted mirror them and drive updatePanelState. That method
 * dims the panels and covers them with a click-swallowing overlay when following the system, and
 * hides the sound panel when muted. onCreate loads the stored sound, then builds the lists that
 * set the fields and views updatePanelState reads, and only then calls it.
 */
package com.welvelix.privatespace.setting;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.common.CommonUtils;
import com.welvelix.common.Logger;
import com.welvelix.common.activity.ThinkActivity;
import com.welvelix.common.ui.thinklist.ThinkList;
import com.welvelix.common.ui.thinklist.ThinkListAdapter;
import com.welvelix.common.ui.thinklist.ThinkListClickable;
import com.welvelix.common.ui.thinklist.ThinkListElement;
import com.welvelix.common.ui.thinklist.ThinkListTextItem;
import com.welvelix.common.ui.thinklist.ThinkListToggleItem;
import com.welvelix.privatespace.AppPrefs;
import com.welvelix.privatespace.AppSettings;
import com.welvelix.privatespacefree.R;

import java.util.LinkedList;
import java.util.List;

public class ChooseAlertAudioActivity extends ThinkActivity {

    private static final Logger logger = new Logger(ChooseAlertAudioActivity.class.getName());
    
    public final static String defaultNotificationUri = Settings.System.DEFAULT_NOTIFICATION_URI
            .toString();
    
    /**
     * Item ids come from the init methods: 0 is follow system, 1 is mute, 2 is vibration.
     */
    private ThinkListToggleItem.ToggleClickListener toggleListener
    	= new ThinkListToggleItem.ToggleClickListener() {
		
		@Override
		public boolean canToggle(View itemView, int groupId, int itemId, boolean newState) {
		    // Follow system can always be toggled; the others get false while following the
		    // system, e.g. tapping mute with followSystemSound true.
		    boolean allowChange = true;
            switch (itemId) {
                case 0:
                    allowChange = true;
                    break;
                default:
                    allowChange = !followSystemSound;
                    break;
            }

            return allowChange;
		}
		
		@Override
		public void onToggleChanged(View itemView, int groupId, int itemId, boolean newState) {
            switch (itemId) {
                case 0:
                    // Animated only for this toggle, so the panels fade as following the system is
                    // switched on or off.
                    AppPrefs.setAlertFollowSystem(appContext, newState);
                    followSystemSound = newState;
                    updatePanelState(true);
                    break;
                case 1:
                	// Redraws without animation, only showing or hiding the sound panel.
                	userSettings.setAlertAudioMuted(newState);
                	muted = newState;
                	updatePanelState(false);
                    break;
                case 2:
                	// Vibration affects no panel, so no redraw is needed.
                	userSettings.setVibrationAlertEnabled(newState);
                    break;
            }
		}
	};

	/**
	 * Starts from settings in initMuteList and is kept in step by the mute toggle.
	 */
	private boolean muted = false;

	private ThinkList muteListView;

	/**
	 * Starts from AppPrefs in initFollowSystemList and is kept in step by the follow-system
	 * toggle.
	 */
	private boolean followSystemSound = false;

	private ThinkListTextItem currentAudioItem = null;
    
    private ThinkListTextItem chooseAudioItem = null;
	private ThinkList chooseAudioListView;

	/**
	 * Null when settings hold no sound URI; replaced by picks from the ringtone picker.
	 */
	private Uri selectedAudioUri;

	private Context appContext;

	private AppSettings userSettings;

	private ThinkListClickable.ItemClickListener audioItemClickListener = new ThinkListClickable.ItemClickListener() {

		@Override
		public void onThinkItemClick(View view, int position, int itemId) {
			// Id 0, the current sound row, plays a 3000 ms preview when a sound is set; id 1 opens
			// the system picker for notification sounds.
			switch (itemId) {
			case 0:
				// play example audio
				if (selectedAudioUri != null) {
					logger.i("Play the exmaple audio:" + selectedAudioUri);
					CommonUtils.playAudio(appContext, selectedAudioUri, 3000L);
				}
				break;
			case 1:
				Intent pickRingtoneIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				pickRingtoneIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				// Request code 20 is matched in onActivityResult.
				startActivityForResult(pickRingtoneIntent, 20);
				break;
			default:
				break;
			}	
		}
		
	};

	private LinearLayout chooseAudioPanel;

	private View alertAudioPanelView;

	private View overlayPanel;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        userSettings = AppSettings.getInstance(getApplicationContext());
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_choose_alert_audio);
        
        String audioUriString = userSettings.getAlertAudioUri();
        if (audioUriString != null) {
        	selectedAudioUri = Uri.parse(audioUriString);
        }
        
        initTitleBar();
        alertAudioPanelView = findViewById(R.id.alert_audio_panel);
        chooseAudioPanel = (LinearLayout) findViewById(R.id.choose_alert_audio_panel);
        overlayPanel =  findViewById(R.id.overlay_panel);
        initFollowSystemList();
        initMuteList();
        initAudioList();
        
        updatePanelState(false);        
        
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns another result code and changes nothing.
        if(resultCode == RESULT_OK){
            switch(requestCode){
                case 20:
                    handlePickedRingtone(data);
                    break;
            }
        }
    }
    
	private void handlePickedRingtone(Intent data) {
		// The picker returns a null URI when the user chooses silence.
		Uri result = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // Runs when no sound was set or the pick differs; picking the already selected sound again
        // does nothing.
        if (selectedAudioUri == null || !selectedAudioUri.equals(result)) {
        	if (result != null) {
        	    selectedAudioUri = result;
        	    Ringtone ringtone = RingtoneManager.getRingtone(appContext, selectedAudioUri);
        	    // If the ringtone can't be loaded, the new URI is kept in memory but neither the
        	    // label nor the setting is updated.
        	    if (ringtone != null) {
        	        String title = ringtone.getTitle(appContext);
                    String currentAudioString = getString(R.string.item_text_current_alert_audio) + " (" + title + ")";
                    currentAudioItem.setTitleText(currentAudioString);
                    userSettings.setAlertAudioUri(selectedAudioUri.toString());
        	    }
        	} else {
        		selectedAudioUri = null;
        		String translatedNoAudioString
        			= getString(R.string.text_no_audio);
                String currentAudioString = getString(R.string.item_text_current_alert_audio) + " (" + translatedNoAudioString + ")";
                currentAudioItem.setTitleText(currentAudioString);

        		// The empty string stands for no sound in settings.
        		userSettings.setAlertAudioUri("");
        	}
        }
	}
	
	/**
	 * Four cases from two flags. Following the system shows the overlay, removes the audio rows'
	 * listeners and dims to 0.5 alpha, instantly or over 100 ms, with fillAfter holding it.
	 * Otherwise the overlay goes, the listeners return, and the fade back to full alpha over 300
	 * ms happens only when animate is true. Muted always hides the sound panel.
	 */
	private void updatePanelState(boolean animate) {
		if (followSystemSound) {
		    overlayPanel.setVisibility(View.VISIBLE);
			chooseAudioItem.setThinkItemClickListener(null);
			currentAudioItem.setThinkItemClickListener(null);
			// Swallow clicks so the covered items can't be used
			overlayPanel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			
		    if (muted) {
		    	// Because a view with animation won't be set to invisible
		    	chooseAudioPanel.clearAnimation();
		        chooseAudioPanel.setVisibility(View.INVISIBLE);
		    } else {
		        chooseAudioPanel.setVisibility(View.VISIBLE);
		    }
			
		    Animation anim = new AlphaAnimation(1.0F, 0.5F);
            if (animate) {
                anim.setDuration(100);
            } else {
                anim.setDuration(0);
            }
            anim.setFillAfter(true);

			alertAudioPanelView.setAnimation(anim);
			// The hidden sound panel is left without the fade.
			if (!muted) {
				chooseAudioPanel.setAnimation(anim);
			}
			muteListView.setAnimation(anim);
		} else {
		    overlayPanel.setVisibility(View.GONE);
		    overlayPanel.setOnClickListener(null);
			chooseAudioItem.setThinkItemClickListener(audioItemClickListener);
			currentAudioItem.setThinkItemClickListener(audioItemClickListener);
			
			if (muted) {
				// Because a view with animation won't be set to invisible
				chooseAudioPanel.clearAnimation();
				chooseAudioPanel.setVisibility(View.INVISIBLE);
			} else {
				chooseAudioPanel.setVisibility(View.VISIBLE);
			}
			
			if (animate) {
				// Only animate when the follow-system toggle changes
				Animation anim = new AlphaAnimation(0.5F, 1.0F);
				anim.setDuration(300);
				anim.setFillAfter(true);

				alertAudioPanelView.startAnimation(anim);
				if (!muted) {
					chooseAudioPanel.setAnimation(anim);
				}
				muteListView.setAnimation(anim);
			}
		}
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
        title.setText(R.string.title_choose_alert_audio);
    }
    
    private void initAudioList() {
        List<ThinkListElement> list = new LinkedList<ThinkListElement>();

        // The current sound's title is added in parentheses after the label, or the no-audio text
        // when no ringtone is found.
        String currentAudioString = getString(R.string.item_text_current_alert_audio);
        Ringtone ringtone = RingtoneManager.getRingtone(appContext, selectedAudioUri);
        if (ringtone != null) {
        	String title = ringtone.getTitle(appContext);
        	currentAudioString += " (" + title + ")";
        } else {
            String translatedNoAudioString
                = getString(R.string.text_no_audio);
            currentAudioString += " (" + translatedNoAudioString + ")";
        }

        ThinkListTextItem currentAudioItem = new ThinkListTextItem(this, 0, currentAudioString,
                false);
        // Starts without a listener; updatePanelState, which runs after this, assigns it according
        // to the follow-system state.
        currentAudioItem.setThinkItemClickListener(null);

        list.add(currentAudioItem);
        this.currentAudioItem = currentAudioItem;
        
        ThinkListTextItem chooseAudioItem = new ThinkListTextItem(this, 1, getString(R.string.item_text_choose_audio));
        chooseAudioItem.setThinkItemClickListener(audioItemClickListener);
        
        list.add(chooseAudioItem);
        this.chooseAudioItem = chooseAudioItem;
        
        this.chooseAudioListView  = (ThinkList) findViewById(R.id.tlv_choose_alert_audio);
        ThinkListAdapter audioListAdapter = new ThinkListAdapter(list);
        chooseAudioListView.setAdapter(audioListAdapter);
    }

	private void initFollowSystemList() {
		 List<ThinkListElement> list = new LinkedList<ThinkListElement>();
		 followSystemSound = AppPrefs.isAlertFollowSystem(getApplicationContext());
		 // Id 0 matches the follow-system case in both listener methods.
		 ThinkListToggleItem followSysSoundItem = new ThinkListToggleItem(this, 0, getString(R.string.item_text_alert_follow_sys), followSystemSound);
		 followSysSoundItem.setToggleButtonClickListener(toggleListener);

		 list.add(followSysSoundItem);
	   
		 // This list view is not kept. The muteListView field is set in initMuteList.
		 ThinkList followSystemListView = (ThinkList) findViewById(R.id.tlv_alert_follow_sys);
		 ThinkListAdapter followSystemListAdapter = new ThinkListAdapter(list);
		 followSystemListView.setAdapter(followSystemListAdapter);	
	}

	private void initMuteList() {
        List<ThinkListElement> list = new LinkedList<ThinkListElement>();

        // Vibration takes id 2 and is listed first, above mute with id 1.
        ThinkListToggleItem vibrationItem = new ThinkListToggleItem(this, 2, getString(R.string.item_text_vibration_alert),
                userSettings.isVibrationAlertEnabled());
        vibrationItem.setToggleButtonClickListener(toggleListener );

        list.add(vibrationItem);
        
        muted = userSettings.isAlertAudioMuted();
        ThinkListToggleItem muteAlertAudioItem = new ThinkListToggleItem(this, 1, getString(R.string.item_text_alert_audio_mute),
                muted);
        muteAlertAudioItem.setToggleButtonClickListener(toggleListener);
        list.add(muteAlertAudioItem);

        // Kept so updatePanelState can dim and restore this list with the other panels.
        this.muteListView = (ThinkList) findViewById(R.id.tlv_alert_audio_mute);
        ThinkListAdapter muteListAdapter = new ThinkListAdapter(list);
        muteListView.setAdapter(muteListAdapter);
    }
}
