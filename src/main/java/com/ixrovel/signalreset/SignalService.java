/*
 * Service that owns one PhoneStateHandler, registered with TelephonyManager for service-state
 * changes while the service lives. Each start request first makes sure the handler exists, then
 * acts on the extras. toReset triggers an immediate reset. A serviceState integer is wrapped in a
 * ServiceState and passed to the handler as if the phone had reported it.
 */
package com.ixrovel.signalreset;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ixrovel.signalreset.tools.Tools;

public class SignalService extends Service
{
	private PhoneStateHandler m_phoneStateHandler = null;
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is driven only by start requests.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Tools.Alert(this,"SignalService onStartCommand");
        startHandler();

        // The intent may be null, because a START_STICKY restart can deliver none; the handler is
        // still created and registered in that case.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("toReset", false)){
        	m_phoneStateHandler.resetSignal();
        }
       
        if( intent != null && intent.getExtras() != null &&  intent.getExtras().containsKey("serviceState")){
        	// Only the state field is set; every other ServiceState field keeps its default.
        	ServiceState serviceState = new ServiceState();
        	serviceState.setState(intent.getExtras().getInt("serviceState"));
        	m_phoneStateHandler.onServiceStateChanged(serviceState);
        }
         return START_STICKY;
    }
    
    private void startHandler()
    {
    	// Created once per service instance; later start requests reuse it, so the listener is
    	// never registered twice.
    	if( m_phoneStateHandler == null){
    		Tools.Alert(this, "Starting Service");
    	    m_phoneStateHandler = new PhoneStateHandler(this);
    	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	    telephonyManager.listen(m_phoneStateHandler, PhoneStateHandler.LISTEN_SERVICE_STATE);
    	}
    }
    
	@Override
	public void onDestroy()
	{
		Tools.Alert(this, "Stopping Service");
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    // LISTEN_NONE unregisters the handler so it gets no callbacks after the service is gone.
	    telephonyManager.listen(m_phoneStateHandler, PhoneStateHandler.LISTEN_NONE);
		super.onDestroy();
	}
}
