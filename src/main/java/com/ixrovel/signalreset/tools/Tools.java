package com.ixrovel.signalreset.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

/**
 * Useful methods for handling various things (Package-wide helper)
 */
public class Tools {
	/**
	 * Log an event message
	 * @param context The active context
	 * @param message The message to log
	 */	
	public static void Alert(Context context, CharSequence message) {
		// The context is unused; messages go only to the debug log under the "SignalReset" tag.
		Log.d("SignalReset", message.toString());
	}

	/**
	 * Tells us if the SignalService is currently running
	 * @param context The current active context
	 */	
	public static boolean isMyServiceRunning(Context context) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE lifts the cap so that every running service is checked.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        // Matched by the fully qualified class name string, so renaming or moving
	        // SignalService makes this always return false.
	        if ("com.ixrovel.signalreset.SignalService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Is in airplane mode
	 * @param context The current active context
	 */		
	public static boolean isInAirplaneMode(Context context) {
		try {
				if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) == 1) {
					return true;
				}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		// A missing setting counts as not in airplane mode.
		return false;
	}	
	
	/**
	 * Go to airplane mode
	 * @param context The current active context
	 */		
	public static void gotoAirplaneMode(Context context) {
		try {
			// Acts only when the flag is exactly 0, so any other stored value is left untouched; a
			// missing setting changes nothing and is silently swallowed.
			if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) == 0) {
				Alert(context, "Entering AirplaneMode");
				Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON,1);
				// The broadcast follows the write, and its "state" extra must match the value just
				// stored.
				Intent intentAirplane = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intentAirplane.putExtra("state", true);
				context.sendBroadcast(intentAirplane);						
			}
		} catch (Settings.SettingNotFoundException e) {
			
		}
	}
	
	/**
	 * Exit airplane mode
	 * @param context The current active context
	 */		
	public static void exitAirplaneMode(Context context) {
		try {
			if (Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON) == 1) {
				Alert(context, "Exiting AirplaneMode");
				Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON,0);
				Intent intentAirplane = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
				intentAirplane.putExtra("state", false);
				context.sendBroadcast(intentAirplane);	
			}
		} catch (Settings.SettingNotFoundException e) {
		}
	}		
}
