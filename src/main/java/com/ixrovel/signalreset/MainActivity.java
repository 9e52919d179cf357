/*
 * Settings screen for the signal reset. One toggle starts or stops SignalService and turns
 * ServiceReceiver on or off with it. A button asks the service for an immediate reset. Three
 * toggles store sound, vibration and notification choices in the preferences file that
 * PhoneStateHandler reads. onCreate attaches every listener first, then writes default values for
 * missing keys, then calls UpdateInterface, so restoring saved state runs through those same
 * listeners. It also shows a donation popup, and when the donate package is installed, a second
 * popup pointing at this app's store page.
 */
package com.ixrovel.signalreset;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.ixrovel.signalreset.tools.Tools;

public class MainActivity extends Activity {
    /**
     * PhoneStateHandler opens the same file through this constant, so both sides see the same
     * settings.
     */
    public static final String PREFS_NAME = "MyPrefsFile";
    
    /**
     * One editor is shared by all listeners; its writes reach storage only when a later commit
     * runs.
     */
    SharedPreferences.Editor m_editor = null;
    SharedPreferences m_settings = null;
    
    ToggleButton m_serviceToggleButton = null;
    ToggleButton m_soundToggleButton = null;
    ToggleButton m_vibrationToggleButton = null;
    ToggleButton m_notificationToggleButton = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        m_settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        m_editor = m_settings.edit();
        
        m_serviceToggleButton = findViewById(R.id.serviceToggleButton);
        m_serviceToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Intent intent = new Intent("com.ixrovel.signalreset.SignalService");
				intent.setClass(MainActivity.this, SignalService.class);
				if( isChecked)
				{
					startService(intent);
				}
				else
				{
					stopService(intent);
				}
				// enable the receiver only while the service is on
				int componentState = (isChecked) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
				// While the receiver is disabled it gets no broadcasts, so the reset alarms
				// scheduled by PhoneStateHandler cannot reach the service; DONT_KILL_APP keeps
				// this process alive during the change.
				ComponentName component = new ComponentName(MainActivity.this, ServiceReceiver.class);
            	getPackageManager().setComponentEnabledSetting(component, componentState, PackageManager.DONT_KILL_APP);
				m_editor.putBoolean("EnableService", isChecked);
			}
		});
        Button button = findViewById(R.id.resetSignalButton);
        button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("com.ixrovel.signalreset.SignalService");
				intent.setClass(MainActivity.this, SignalService.class);
				// The toReset extra makes SignalService call resetSignal at once, creating the
				// service first if it is not running.
				intent.putExtra("toReset", true);
				startService(intent);
			}
		});
        
        m_soundToggleButton = findViewById(R.id.soundToggleButton);
        m_soundToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_editor.putBoolean("EnableSound", isChecked);
				// Switching sound on forces the notification toggle on, and switching both sound
				// and vibration off forces it off.
				updateNotificationButton();
				m_editor.commit();
			}
		});
        
        m_vibrationToggleButton = findViewById(R.id.vibrationToggleButton);
        m_vibrationToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_editor.putBoolean("EnableVibration", isChecked);
				updateNotificationButton();
				m_editor.commit();
			}
		});
        
        m_notificationToggleButton = findViewById(R.id.notificationToggleButton);
        m_notificationToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				m_editor.putBoolean("EnableNotification", isChecked);
				// Turning notifications off also clears sound and vibration; each setChecked that
				// changes a toggle runs that toggle's own listener.
				if( !isChecked)
				{
					m_vibrationToggleButton.setChecked(false);
					m_soundToggleButton.setChecked(false);
				}
				m_editor.commit();
			}
		});
        
        // Defaults are written only for missing keys, so a stored false survives; they match the
        // true defaults used by every getBoolean on these keys.
        if( !m_settings.contains("EnableVibration") ){
        	m_editor.putBoolean("EnableVibration", true);
        	m_editor.commit();
        }
        if( !m_settings.contains("EnableSound") ){
        	m_editor.putBoolean("EnableSound", true);
        	m_editor.commit();
        }
        if( !m_settings.contains("EnableNotification") ){
        	m_editor.putBoolean("EnableNotification", true);
        	m_editor.commit();
        }
        // The listeners are already attached, so each toggle this changes runs its listener; a
        // running service, for example, makes the service listener call startService again and
        // re-enable the receiver.
        UpdateInterface();
        
        ///////////////////////////////////////////////////////
        // donation stuff
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The donation popup is built and shown on every onCreate.
		final View popupView = inflater.inflate(R.layout.popup, findViewById(R.layout.main), false);

		// Create the PopupWindow
		final PopupWindow pw = new PopupWindow(popupView,
			getWindowManager().getDefaultDisplay().getWidth(),
			getWindowManager().getDefaultDisplay().getHeight(),
			 true
			);
		
		// but wait until activity is ready before we show the popup window
		findViewById(R.id.layout_main).post(new Runnable() {
			@Override
			public void run() {
				// showAtLocation needs a view attached to a window; the posted runnable runs after
				// the layout is attached.
				pw.showAtLocation((View) findViewById(R.id.layout_main), Gravity.CENTER, 0, 0);
			}
		});
		
		// action to dismiss popup window
		Button askLaterButton = popupView.findViewById(R.id.askLaterButton);
		askLaterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pw.dismiss();
			}
		});
		
		// action to dismiss popup window and take user to market we the donation app
		Button gotoMarket = popupView.findViewById(R.id.takeToMarketButton);
		gotoMarket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse("market://details?id=com.ixrovel.signalresetdonate"));
	        	startActivity(intent);
				pw.dismiss();
			}
		});
		
		 ///////////////////////////////////////////////////////
        // unistall stuff if donate app installed
		try {
			// getApplicationInfo throws NameNotFoundException when the donate package is absent,
			// which skips this whole block; the empty catch makes that the normal, no-popup path.
			getPackageManager().getApplicationInfo("com.ixrovel.signalresetdonate", 0);
			View unistallPopupView = inflater.inflate(R.layout.unistall_popup, findViewById(R.layout.main), false);

			// Create the PopupWindow
			final PopupWindow unistallPw = new PopupWindow(unistallPopupView,
					getWindowManager().getDefaultDisplay().getWidth(),
					getWindowManager().getDefaultDisplay().getHeight(),
				 true
				);
			
			// but wait until activity is ready before we show the popup window
			findViewById(R.id.layout_main).post(new Runnable() {
				@Override
				public void run() {
					// This runnable is queued on the same view after the donation popup's
					// runnable, so it runs second.
					unistallPw.showAtLocation((View) findViewById(R.id.layout_main), Gravity.CENTER, 0, 0);
				}
			});
			
			// action to dismiss popup window and take user to market to unistall this app
			Button unistallButton = unistallPopupView.findViewById(R.id.unistallButton);
			unistallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
		        	intent.setData(Uri.parse("market://details?id=com.ixrovel.signalreset"));
		        	startActivity(intent);
		        	// The activity closes after opening the store page.
		        	finish();
				}
			});
		} catch (PackageManager.NameNotFoundException e) {
		}
    }
    
    /**
     * Sets the notification toggle on when either sound or vibration is checked, and off only when
     * both are non-null and unchecked; while either is still null, an unchecked state changes
     * nothing.
     */
    void updateNotificationButton()
    {
    	if( (m_soundToggleButton != null && m_soundToggleButton.isChecked())
    			|| (m_vibrationToggleButton != null && m_vibrationToggleButton.isChecked()))
    	{
    		m_notificationToggleButton.setChecked(true);
    	}
    	else if( ((m_soundToggleButton != null && !m_soundToggleButton.isChecked())
    			&& (m_vibrationToggleButton != null && !m_vibrationToggleButton.isChecked()))
    		){
    		m_notificationToggleButton.setChecked(false);
    	}
    }
    
    /**
     * Pulls the toggles from live state: the service toggle from whether the service runs, the
     * other three from preferences, with true as the default.
     */
    void UpdateInterface()
    {
        if( m_serviceToggleButton != null){
        	m_serviceToggleButton.setChecked(Tools.isMyServiceRunning(this));
        }
        m_settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( m_soundToggleButton != null){
        	m_soundToggleButton.setChecked(m_settings.getBoolean("EnableSound", true));
        } 
        if( m_vibrationToggleButton != null){
        	m_vibrationToggleButton.setChecked(m_settings.getBoolean("EnableVibration", true));
        }
        if( m_notificationToggleButton != null){
        	m_notificationToggleButton.setChecked(m_settings.getBoolean("EnableNotification", true));
        }
    }    
}
