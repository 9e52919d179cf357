/*
 * Watches the phone's service state and recovers a lost signal by cycling airplane mode. When
 * service drops and isSignalOk also fails, scheduleReset sets an alarm 30 seconds ahead. That
 * alarm broadcasts to ServiceReceiver with toReset, which SignalService turns into a resetSignal
 * call. startReset then enters airplane mode and sets m_isReseting, and the next state change seen
 * in airplane mode exits it again. m_resetIntent marks a pending alarm and m_startResetTimestamp
 * marks a shown ongoing notification; both clear when service returns.
 */
package com.ixrovel.signalreset;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ixrovel.signalreset.tools.Tools;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class PhoneStateHandler extends PhoneStateListener
{
	Timer m_timer;
	TimerTask m_timerTask;
	Context m_context;
	/**
	 * True from startReset until the following state change, telling a reset's airplane mode apart
	 * from one the user turned on.
	 */
	boolean m_isReseting = false;
	AlarmManager m_alarmManager = null;
	Intent m_intent = null;
	/**
	 * Non-null exactly while an alarm is pending; scheduleReset checks it to avoid a second alarm.
	 */
	PendingIntent m_resetIntent = null;
	/**
	 * Zero means no ongoing notification is shown; otherwise it holds that notification's start
	 * time in milliseconds, used for the duration text.
	 */
	long m_startResetTimestamp = 0;
	SharedPreferences m_settings = null;
	
	public PhoneStateHandler(Context context)
	{
		super();
		m_context = context;
		
		m_settings = m_context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
		
		// The intent each alarm broadcasts: explicit to ServiceReceiver, carrying the toReset
		// flag.
		m_intent = new Intent("com.ixrovel.signalreset.ServiceReceiver");
		m_intent.setClass(m_context, ServiceReceiver.class);
		m_intent.putExtra("toReset", true);
	}
	
	public AlarmManager getAlarmManager()
	{
		if( m_alarmManager == null && m_context != null){
			m_alarmManager = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
		}
		return m_alarmManager;
	}
	
	/**
	 * Static, so shared by every instance; each call returns the current value and then increments
	 * it, giving 100000, 100001 and so on, so each scheduled PendingIntent gets its own request
	 * code.
	 */
	static int m_requestCode = 100000;
	public static int getRequestCode()
	{
		return m_requestCode++;
	}

	@Override
	public void onServiceStateChanged(ServiceState serviceState) {
		  Tools.Alert(m_context, "Service Changed: " + serviceState);
		  isSignalOk();
		  // Airplane mode while resetting means this state change came from the reset itself, so
		  // it is undone here.
		  if( m_isReseting && Tools.isInAirplaneMode(m_context)){
			  Tools.Alert(m_context, "Reseting exiting AirplaneMode");
			  Tools.exitAirplaneMode(m_context);
			  m_isReseting = false;
		  }
		  else if( Tools.isInAirplaneMode(m_context) ){
			  // Airplane mode set by the user: nothing is scheduled or cancelled.
			  Tools.Alert(m_context, "Volutary AirplaneMode");
		  }
		  else{
			  m_isReseting = false;
			  // A reset is scheduled only when both checks fail; STATE_OUT_OF_SERVICE with a known
			  // network type and country code counts as OK and goes to the cancel branch.
			  if( serviceState.getState() != ServiceState.STATE_IN_SERVICE && !isSignalOk() ){
				  scheduleReset();
				  setOnGoingNotification(true);
			  }
			  else{
				  Tools.Alert(m_context, "In Service or Obtaining service");
				  cancelSheduleReset();
				  // Only full service ends the ongoing notification; other states that pass
				  // isSignalOk leave it shown.
				  if( serviceState.getState() == ServiceState.STATE_IN_SERVICE){
					setOnGoingNotification(false);
				  }
			  }
		  }
	}
	
	private void cancelSheduleReset() {
		AlarmManager alarmManager = getAlarmManager();
		if( m_resetIntent != null && alarmManager != null){
			Tools.Alert(m_context, "Cancel Schedule AirplaneMode");
			alarmManager.cancel(m_resetIntent);
		}
		m_isReseting = false;
		// Airplane mode is exited here even when no reset was in progress.
		Tools.exitAirplaneMode(m_context);
		m_resetIntent = null;
	}

	public void scheduleReset()
	{
		AlarmManager alarmManager = getAlarmManager();
		// While an alarm is pending, repeated lost-service callbacks keep the first 30-second
		// deadline.
		if( alarmManager != null && m_resetIntent == null){
			Tools.Alert(m_context,"Schedule AirplaneMode");
			Calendar cal = Calendar.getInstance();
	    	cal.add(Calendar.SECOND, 30);
	    	
	    	m_resetIntent = PendingIntent.getBroadcast(m_context, getRequestCode(), m_intent, PendingIntent.FLAG_CANCEL_CURRENT);
	        // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the alarm.
	        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), m_resetIntent);
		}
	}
	

	private void startReset() {
		Tools.Alert(m_context, "Going to reset");
		m_isReseting = true;
		// The reset uses up the scheduled alarm, so a signal still lost afterwards schedules anew.
		AlarmManager alarmManager = getAlarmManager();
		if( m_resetIntent != null && alarmManager != null){
			alarmManager.cancel(m_resetIntent);
		}
		m_resetIntent = null;
		Tools.gotoAirplaneMode(m_context);
	}
	
	public void resetSignal()
	{
		startReset();
	}

	public void setOnGoingNotification(boolean enable){
		if( m_settings.getBoolean("EnableNotification", true) ){
			NotificationManager notificationManager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // A notification is posted only if none is shown yet, so repeated scheduling does not
	        // alert again; it is removed only if one was shown.
	        if( enable && m_startResetTimestamp == 0){
	        	CharSequence tickerText = "Reseting active";
	        	m_startResetTimestamp = System.currentTimeMillis();
	        	Notification notification = new Notification(R.drawable.icon, tickerText, m_startResetTimestamp );
	        	
	        	m_settings = m_context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
	        	if( m_settings.getBoolean("EnableSound", true) ){
	         	   notification.defaults |= Notification.DEFAULT_SOUND;
	        	}
	        	if( m_settings.getBoolean("EnableVibration", true) ){
	         	   notification.defaults |= Notification.DEFAULT_VIBRATE;
	        	}
	        	notification.flags |= Notification.FLAG_ONGOING_EVENT;
	        	CharSequence contentTitle = "Reseting active";
	        	CharSequence contentText = "Schedule for reset";
	        	Intent notificationIntent = new Intent(m_context, MainActivity.class);
	        	PendingIntent contentIntent = PendingIntent.getActivity(m_context, 0, notificationIntent, 0);
	        	notification.setLatestEventInfo( m_context, contentTitle, contentText, contentIntent);

	        	// ID 1 is the ongoing notification and ID 2 the ended one, so they never replace
	        	// each other.
	        	notificationManager.notify(1, notification);
	        }
	        else if( !enable && m_startResetTimestamp > 0 ){
	        	notificationManager.cancel(1);
	        	// Runs before the timestamp is cleared, because it needs the start time for the
	        	// duration.
	        	setEndedNotification();
	        	m_startResetTimestamp = 0;
	        }
		}
	}
	
	public void setEndedNotification()
	{
		if( m_settings.getBoolean("EnableNotification", true) ){
			NotificationManager notificationManager = (NotificationManager)m_context.getSystemService(Context.NOTIFICATION_SERVICE);
			CharSequence tickerText = "Stopped reset";
			long endedTimestamp = System.currentTimeMillis();
			Notification notification = new Notification(R.drawable.icon, tickerText, endedTimestamp);
			
			m_settings = m_context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE);
			if( m_settings.getBoolean("EnableSound", true) ){
			   notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if( m_settings.getBoolean("EnableVibration", true) ){
			   notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
			// FLAG_AUTO_CANCEL removes the notification when the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			CharSequence contentTitle = "Stopped reset";
			// Integer division floors the seconds, so an end 45,500 ms after the start reads 45.
			CharSequence contentText = "Reset operation took " + (endedTimestamp - m_startResetTimestamp)/1000 + " seconds";
			Intent notificationIntent = new Intent(m_context, MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(m_context, 0, notificationIntent, 0);
			notification.setLatestEventInfo( m_context, contentTitle, contentText, contentIntent);

			notificationManager.notify(2, notification);
		}
	}
	
	public boolean isSignalOk()
	{
		TelephonyManager telephonyManager = 
		    ((TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE));
		
		int simState = telephonyManager.getSimState();
		// An unknown SIM state is counted as ready.
		boolean isSimReady = (simState == TelephonyManager.SIM_STATE_READY || simState == TelephonyManager.SIM_STATE_UNKNOWN);
		// The signal counts as OK only when all three hold: a non-empty network country code, a
		// ready or unknown SIM, and a known network type.
		if( telephonyManager.getNetworkCountryIso() != null
			&& telephonyManager.getNetworkCountryIso().length() > 0
			&& isSimReady
			&& telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN
			){	
			return true;
		}
		return false;
	}
}
