/*
 * Forwards each broadcast to SignalService as an explicit start request. A SERVICE_STATE
 * broadcast's integer state extra is copied as serviceState, and a toReset flag, as on
 * PhoneStateHandler's alarm intent, is copied through.
 */
package com.ixrovel.signalreset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrovel.signalreset.tools.Tools;

public class ServiceReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Tools.Alert(context, "Service Receiver onReceive" + " intent:" + intent.getAction());

		Intent signalServiceIntent = new Intent("com.ixrovel.SignalService");
		if( intent != null && "android.intent.action.SERVICE_STATE".equals(intent.getAction())
				&& intent.getExtras() != null && intent.getExtras().containsKey("state") ){
			signalServiceIntent.putExtra("serviceState", intent.getExtras().getInt("state", 0));
		}
		if (intent.getExtras() != null && intent.getExtras().getBoolean("toReset", false)){
			signalServiceIntent.putExtra("toReset", true);
		}
		signalServiceIntent.setClass(context, SignalService.class);
		// If the service is already running, this only delivers another onStartCommand to it.
		context.startService(signalServiceIntent);
	}

}
