/*
 * Drives a paired Flic 2 button through a Robolectric run of Flic2ButtonService and checks where a
 * click goes. setUp registers one shared button object with the Flic2Manager singleton and starts
 * the service. What a click then does depends on state set just before it. With enrolment and
 * configuration in place, the click leads to the splash screen and on to Home. With an
 * unconfigured button, or while the button test is active, the click only sends local broadcasts.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.device.AlarmTypes;
import backend.BackendServer;
import flic2.Flic2Button;
import flic2.Flic2Manager;
import flic2.Flic2ScanListener;
import prefs.BtPreferences;
import state.AppState;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** A press of the paired button opens the app, and the splash opens Home, with EXTRA_FROM_BUTTON for the button's alarm. */
@RunWith(RobolectricTestRunner.class)
public class Flic2ButtonServiceTest {

    private final Application app = RenvaTroApplication.getInstance();
    private final Flic2Button button = new Flic2Button("flic2-0301", "80:E4:DA:70:03:01");

    @Before
    public void setUp() {
        // The scan is started, the button added and the main looper idled, in that order, so the
        // button joins during an active scan and any posted callbacks have run before the service
        // starts.
        Flic2Manager.getInstance().startScan(new Flic2ScanListener() {
            public void onScanStart() { }
            public void onScanStop() { }
            public void onScanResult(int result, int message, Flic2Button found) { }
            public void onButtonAlreadyConnected(Flic2Button found) { }
            public void onSyncing(String address) { }
        });
        Flic2Manager.getInstance().addNearbyButton(button);
        shadowOf(Looper.getMainLooper()).idle();
        // startCommand(0, 1) delivers one start with no flags and start id 1, as the system does
        // after startService.
        Robolectric.buildService(Flic2ButtonService.class).create().startCommand(0, 1);
    }

    @Test
    public void pressStartsTheChosenAlarm() {
        // Every flag is set before the click because the second test shows the service's reaction
        // changes with state set between clicks; the backend stays up for the whole flow.
        BackendServer server = TestBackend.start();
        Enrolment.enrol(false);
        AppState.setConfigFinished(true);
        BtPreferences.setConfigured(true);
        BtPreferences.setAction(AlarmTypes.FIRE);
        button.click();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("EXTRA_FROM_BUTTON", false));

        // The splash is built with the exact intent the service started, so it sees
        // EXTRA_FROM_BUTTON and must pass it on to Home.
        Robolectric.buildActivity(SplashActivity.class, started).setup();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals("com.renvatro.android.smartpanicsNG.features.home.HomeActivity", home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("EXTRA_FROM_BUTTON", false));
        assertEquals(AlarmTypes.TYPE_C_EXTRA, BtPreferences.getAction());
        server.stop();
    }

    @Test
    public void pressWhilePairingOrTestingOnlyTellsTheScreen() {
        // Actions are recorded in arrival order, so the expected list also checks that the
        // unconfigured click came before the test click.
        List<String> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter("PANIC_BUTTON_CLIKED");
        filter.addAction("BT_TEST_CLICKED");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
        // First click while not configured gives PANIC_BUTTON_CLIKED; the second, after
        // configuring and turning the button test on, gives BT_TEST_CLICKED.
        button.click();
        BtPreferences.setConfigured(true);
        RenvaTroApplication.getAppPreferences().setBtTestActive(true);
        button.click();
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the list stays
        // empty until this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("PANIC_BUTTON_CLIKED", "BT_TEST_CLICKED"), heard);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
