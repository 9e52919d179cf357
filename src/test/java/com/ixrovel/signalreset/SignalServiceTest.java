/*
 * Exercises SignalService and PhoneStateHandler under Robolectric. Tests feed service-state
 * changes through the shadow TelephonyManager and through broadcasts, then read back the shadow
 * AlarmManager's scheduled alarms, the airplane-mode setting and posted notifications. Every test
 * starts with airplane mode off, ServiceReceiver enabled as the service switch would leave it, and
 * a service created and started with start id 1. Robolectric records intents that the receiver or
 * an alarm starts but does not deliver them, so deliverStartedService hands them to the running
 * service with a rising start id.
 */
package com.ixrovel.signalreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Jobs 7-9: service-state input, the reset cycle and its notifications. */
@RunWith(RobolectricTestRunner.class)
public class SignalServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Controller for the single service instance. Tests destroy it or deliver further start
     * commands through it.
     */
    ServiceController<SignalService> service;
    /**
     * Incremented before each further delivery, so later starts get ids 2, 3 and so on after the
     * initial 1.
     */
    int startId = 1;

    @Before
    public void startServiceWithReceiverEnabled() {
        // Airplane mode is set off first, so any later reading of 1 can only come from a reset.
        setAirplaneMode(0);
        // What the service switch does.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, ServiceReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        service = Robolectric.buildService(SignalService.class).create().startCommand(0, startId);
    }

    void setAirplaneMode(int on) {
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, on);
    }

    int airplaneMode() throws Exception {
        return Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
    }

    void changeState(int state) {
        ServiceState serviceState = new ServiceState();
        serviceState.setState(state);
        // Tests assert right after this call without idling, so the registered listener must
        // receive the change inside setServiceState.
        shadowOf(telephony).setServiceState(serviceState);
    }

    /** The host's part: hands the intent that the receiver started on to the running service. */
    void deliverStartedService() {
        // Idling first lets the broadcast or alarm reach the receiver, so its startService is
        // recorded before being taken off the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // withIntent replaces the controller's intent, so this start command carries exactly what
        // the receiver sent.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
    }

    List<ScheduledAlarm> scheduled() {
        return shadowOf(alarms).getScheduledAlarms();
    }

    Notification notification(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void serviceStateBroadcastReachesHandlerUntilServiceStops() {
        // A raw SERVICE_STATE broadcast reaches ServiceReceiver, which starts the service. Only
        // after that intent is delivered does one alarm get scheduled for the lost signal.
        app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE")
                .putExtra("state", ServiceState.STATE_OUT_OF_SERVICE));
        deliverStartedService();
        assertEquals(1, scheduled().size());

        changeState(ServiceState.STATE_IN_SERVICE);
        // A return to service cancels the pending alarm.
        assertEquals(0, scheduled().size());

        // After destroy, a new loss of signal schedules nothing, so the listener must be gone.
        service.destroy();
        changeState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(0, scheduled().size());
    }

    @Test
    public void lostSignalResetsThroughAlarmAndBackInServiceCancels() throws Exception {
        changeState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(1, scheduled().size());
        changeState(ServiceState.STATE_IN_SERVICE);
        assertEquals(0, scheduled().size());

        // The trigger time is bounded by clock readings taken before and after the change. For
        // example, before = 1000 requires a trigger between 31000 and now + 30000, so the alarm is
        // set 30 seconds out on the wall clock.
        long before = System.currentTimeMillis();
        changeState(ServiceState.STATE_OUT_OF_SERVICE);
        ScheduledAlarm alarm = scheduled().get(0);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= before + 30000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30000);

        // Firing the alarm starts the service again. Once delivered, the reset turns airplane mode
        // on, and the POWER_OFF state that follows turns it back off.
        shadowOf(alarms).fireAlarm(alarm);
        deliverStartedService();
        assertEquals(1, airplaneMode());
        changeState(ServiceState.STATE_POWER_OFF);
        assertEquals(0, airplaneMode());
        // Still lost after the reset: the next change schedules another one.
        changeState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(1, scheduled().size());
    }

    @Test
    public void pendingAlarmOrUserAirplaneModeSchedulesNoMore() throws Exception {
        // A second loss while an alarm is pending adds neither an alarm nor a notification, and no
        // ended notification appears under id 2.
        changeState(ServiceState.STATE_OUT_OF_SERVICE);
        changeState(ServiceState.STATE_OUT_OF_SERVICE);
        assertEquals(1, scheduled().size());
        assertEquals(1, shadowOf(notifications).size());
        assertNull(notification(2));

        changeState(ServiceState.STATE_IN_SERVICE);
        // If the user has turned airplane mode on before POWER_OFF, no reset is scheduled and the
        // setting stays at 1.
        setAirplaneMode(1);
        changeState(ServiceState.STATE_POWER_OFF);
        assertEquals(0, scheduled().size());
        assertEquals(1, airplaneMode());
    }

    @Test
    public void resetPostsOngoingThenEndedNotification() {
        changeState(ServiceState.STATE_OUT_OF_SERVICE);
        // Id 1 holds the ongoing notification. FLAG_ONGOING_EVENT must be set, and tapping it
        // opens MainActivity.
        Notification ongoing = notification(1);
        assertEquals("Reseting active", ongoing.tickerText.toString());
        assertEquals("Schedule for reset", shadowOf(ongoing).getContentText().toString());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // With no stored switch values, sound and vibration are both in the defaults.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, ongoing.defaults);
        assertEquals(MainActivity.class.getName(),
                shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

        changeState(ServiceState.STATE_IN_SERVICE);
        // The return to service cancels id 1 and posts the ended notice under id 2. It reports 0
        // seconds because both changes fall within the same second.
        assertNull(notification(1));
        assertEquals("Stopped reset", shadowOf(notification(2)).getContentTitle().toString());
        assertEquals("Reset operation took 0 seconds", shadowOf(notification(2)).getContentText().toString());
    }

    @Test
    public void notificationFollowsSwitchesAndCountsWholeSeconds() {
        app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putBoolean("EnableSound", false).commit();
        // A handler built directly on the application, outside any service, is enough to post
        // notifications.
        PhoneStateHandler handler = new PhoneStateHandler(app);
        handler.setOnGoingNotification(true);
        // With EnableSound stored as false, only vibration remains in the defaults.
        assertEquals(Notification.DEFAULT_VIBRATE, notification(1).defaults);

        // Backdating the start by 45500 ms yields 45 seconds, so the elapsed milliseconds are cut
        // down to whole seconds and the half second is dropped.
        handler.m_startResetTimestamp = System.currentTimeMillis() - 45500;
        handler.setOnGoingNotification(false);
        assertEquals("Reset operation took 45 seconds", shadowOf(notification(2)).getContentText().toString());

        // With EnableNotification false, not even the ongoing notification is posted. cancelAll
        // clears the earlier ones, so the zero count shows this.
        app.getSharedPreferences(MainActivity.PREFS_NAME, 0).edit().putBoolean("EnableNotification", false).commit();
        notifications.cancelAll();
        handler.setOnGoingNotification(true);
        assertEquals(0, shadowOf(notifications).size());
    }
}
