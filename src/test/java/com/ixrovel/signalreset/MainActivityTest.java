/*
 * Drives the main screen under Robolectric the way a launcher would. Each test resolves the
 * launcher intent from the packaged manifest, builds and sets up the activity, and then idles the
 * main looper so that popups posted during startup appear. Results are read back through several
 * sources: the shared preferences file named by MainActivity.PREFS_NAME, the shadowed
 * application's queues of started services and activities, the package manager's component states
 * and the latest popup window. Within one test, a second launch sees the preferences and shadow
 * state left by the first, which is how stored values and a second popup are checked.
 */
package com.ixrovel.signalreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

/** Jobs 1-6: the main screen, its switches and its popups, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Robolectric's application for the current test. Preferences, the package manager and the
     * shadow queues all hang off it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher activity of the packaged manifest and lets the posted popups show. */
    MainActivity launch() throws Exception {
        // Resolving the launcher intent, rather than naming the class, checks that the manifest
        // routes the launcher to a MainActivity subclass. asSubclass throws ClassCastException if
        // it does not.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainActivity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
        // setup() runs create, start, post-create, resume and visible, so the layout is attached
        // before the looper is idled.
        MainActivity main = Robolectric.buildActivity(activity, launcher).setup().get();
        // Without idling the main looper, popups posted during startup would not be showing yet,
        // and getLatestPopupWindow would not find them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE. The name comes from the activity, so the test and the app read
        // the same file.
        return app.getSharedPreferences(MainActivity.PREFS_NAME, 0);
    }

    boolean checked(MainActivity main, int id) {
        // Casts the view to ToggleButton, so an id that names another view type throws
        // ClassCastException.
        return ((ToggleButton) main.findViewById(id)).isChecked();
    }

    @Test
    public void mainScreenStoresFirstRunDefaultsThenShowsStoredValues() throws Exception {
        // On the first launch nothing is stored yet, so the sound, vibration and notification
        // defaults must be written as true. The service switch stays off because no SignalService
        // is reported running.
        MainActivity main = launch();
        // Prints the visible text of the main layout to the test output. Nothing is asserted on
        // it.
        System.out.println("Main screen: " + ShadowView.innerText(main.findViewById(R.id.layout_main)));
        assertTrue(prefs().getBoolean("EnableSound", false));
        assertTrue(prefs().getBoolean("EnableVibration", false));
        assertTrue(prefs().getBoolean("EnableNotification", false));
        assertFalse(checked(main, R.id.serviceToggleButton));
        assertTrue(checked(main, R.id.soundToggleButton));

        // commit() writes synchronously, so all three values are false before the relaunch reads
        // them.
        prefs().edit().putBoolean("EnableSound", false).putBoolean("EnableVibration", false)
                .putBoolean("EnableNotification", false).commit();
        // The second launch expects the service switch on only because a running SignalService
        // entry is faked in ActivityManager here.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SignalService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        main = launch();
        assertTrue(checked(main, R.id.serviceToggleButton));
        assertFalse(checked(main, R.id.soundToggleButton));
        assertFalse(checked(main, R.id.vibrationToggleButton));
        assertFalse(checked(main, R.id.notificationToggleButton));
    }

    @Test
    public void serviceSwitchStartsAndStopsServiceAndReceiver() throws Exception {
        MainActivity main = launch();
        ComponentName receiver = new ComponentName(app, ServiceReceiver.class);
        PackageManager pm = app.getPackageManager();

        // Turning the switch on must start SignalService and enable ServiceReceiver. The
        // DONT_KILL_APP flag means changing the receiver's state does not kill the app process.
        main.findViewById(R.id.serviceToggleButton).performClick();
        assertEquals(SignalService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        assertEquals(PackageManager.DONT_KILL_APP, shadowOf(pm).getComponentEnabledSettingFlags(receiver));
        // The activity's m_editor is committed before EnableService is read back, so the stored
        // value is checked only after that commit.
        main.m_editor.commit();
        assertTrue(prefs().getBoolean("EnableService", false));

        // A second click turns the switch off: a stop of SignalService is queued and the receiver
        // is disabled again.
        main.findViewById(R.id.serviceToggleButton).performClick();
        assertEquals(SignalService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void resetNowPutsPhoneIntoAirplaneMode() throws Exception {
        // Airplane mode starts off, so the 1 read later can only come from the reset.
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        MainActivity main = launch();
        main.findViewById(R.id.resetSignalButton).performClick();
        // The reset button does not change settings itself. It starts SignalService with the
        // toReset extra set to true.
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBooleanExtra("toReset", false));

        // Handing that intent to a real service instance runs the reset path, with flags 0 and
        // start id 1.
        Robolectric.buildService(SignalService.class, started).create().startCommand(0, 1);
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
        // The first broadcast must be ACTION_AIRPLANE_MODE_CHANGED with state true, announcing
        // that the setting is now on.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, broadcast.getAction());
        assertTrue(broadcast.getBooleanExtra("state", false));
    }

    @Test
    public void notificationSwitchesAreSavedAndKeptInLine() throws Exception {
        MainActivity main = launch();
        // The three switches are linked. With sound off and vibration still on, notification stays
        // on. Turning vibration off as well switches notification off and stores false.
        main.findViewById(R.id.soundToggleButton).performClick();
        assertFalse(prefs().getBoolean("EnableSound", true));
        assertTrue(checked(main, R.id.notificationToggleButton));

        main.findViewById(R.id.vibrationToggleButton).performClick();
        assertFalse(prefs().getBoolean("EnableVibration", true));
        assertFalse(checked(main, R.id.notificationToggleButton));
        assertFalse(prefs().getBoolean("EnableNotification", true));

        // Turning vibration back on re-enables notification. Turning notification off then clears
        // both sound and vibration, in the views and in preferences.
        main.findViewById(R.id.vibrationToggleButton).performClick();
        assertTrue(checked(main, R.id.notificationToggleButton));
        assertTrue(prefs().getBoolean("EnableNotification", false));

        main.findViewById(R.id.notificationToggleButton).performClick();
        assertFalse(checked(main, R.id.vibrationToggleButton));
        assertFalse(checked(main, R.id.soundToggleButton));
        assertFalse(prefs().getBoolean("EnableVibration", true));
        assertFalse(prefs().getBoolean("EnableNotification", true));
    }

    @Test
    public void donationPopupAsksLaterOrOpensMarket() throws Exception {
        // No donation package is installed here, so the popup shows without the uninstall button.
        launch();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNull(popup.getContentView().findViewById(R.id.unistallButton));
        // Ask later only dismisses the popup. The relaunch below then exercises the market button
        // on the popup it shows.
        popup.getContentView().findViewById(R.id.askLaterButton).performClick();
        assertFalse(popup.isShowing());

        launch();
        popup = shadowOf(app).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.takeToMarketButton).performClick();
        // The market link names the donation package.
        assertEquals("market://details?id=com.ixrovel.signalresetdonate",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(popup.isShowing());
    }

    @Test
    public void uninstallPopupOpensMarketAndClosesWhenDonationAppInstalled() throws Exception {
        // Installing a package with the donation package name makes the popup show its uninstall
        // button.
        PackageInfo donate = new PackageInfo();
        donate.packageName = "com.ixrovel.signalresetdonate";
        shadowOf(app.getPackageManager()).installPackage(donate);
        MainActivity main = launch();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.unistallButton));

        // The uninstall button opens the market page of this app's own package and finishes the
        // activity.
        popup.getContentView().findViewById(R.id.unistallButton).performClick();
        assertEquals("market://details?id=com.ixrovel.signalreset",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(main.isFinishing());
    }
}
