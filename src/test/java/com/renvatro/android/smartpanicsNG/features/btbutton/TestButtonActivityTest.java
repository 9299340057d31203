/*
 * Tests for the screen that checks a paired Bluetooth button. openTest sets btButtonType, opens
 * the screen from settings, and checks both the instruction text for that type and that the app's
 * Bluetooth lock is held. Each test simulates a press for its button type and waits until the
 * result image shows the success drawable.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.FlicButtonService;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import flic.FlicButton;
import flic.FlicManager;
import flic.FlicScanWizard;
import prefs.BtPreferences;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** Settings ▸ Test the Bluetooth button shows success when the paired button's press arrives. */
@RunWith(RobolectricTestRunner.class)
public class TestButtonActivityTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // The button is marked configured before any settings screen opens.
        BtPreferences.setConfigured(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SettingsHost openTest(int buttonType, int instructions) {
        Enrolment.configure(server, "btButtonType", buttonType);
        SettingsHost host = SettingsHost.open();
        assertTrue(host.tap(R.id.rowBtTest) instanceof TestButtonActivity);
        assertEquals(RenvaTroApplication.getInstance().getString(instructions),
                ((TextView) host.findViewById(R.id.textViewExplicacionPair)).getText().toString());
        // The lock must be held while the test screen is open; flicPressShowsSuccessWithoutAlarm
        // checks it is released once the screen closes.
        assertTrue(RenvaTroApplication.getInstance().isBluetoothLocked());
        return host;
    }

    private static int icon(SettingsHost host) {
        // The success check compares the resource id the image's drawable was created from, read
        // through its Robolectric shadow.
        return shadowOf(((ImageView) host.findViewById(R.id.buttonSimulationTest)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void flicPressShowsSuccessWithoutAlarm() {
        FlicButton button = new FlicButton("flic-0401", "80:E4:DA:70:04:01");
        // The scan is started before the button is added nearby, with a listener that ignores
        // every callback.
        FlicManager.getInstance().getScanWizard().startScan(new FlicScanWizard.Listener() {
            public void onDiscovered(FlicScanWizard w, String a, int r, boolean p, int l) { }
            public void onScanError(FlicScanWizard w, int e) { }
            public void onConnected(FlicScanWizard w, String a) { }
            public void onCompleted(FlicScanWizard w, FlicButton b) { }
        });
        FlicManager.getInstance().addNearbyButton(button);
        SettingsHost host = openTest(1, R.string.bt_btn_test_instructions);
        // FlicButtonService is started only after the test screen is open, and the click comes
        // after that.
        Robolectric.buildService(FlicButtonService.class).create().startCommand(0, 1);
        button.click();
        TestBackend.idleUntil(() -> icon(host) == R.drawable.ic_asistente_tb_exito);
        // No activity is started, so the press only confirms the test and opens no alarm screen.
        assertNull(shadowOf(RenvaTroApplication.getInstance()).getNextStartedActivity());

        assertTrue(host.tap(R.id.btnCerrar) instanceof SettingsFragment);
        assertFalse(RenvaTroApplication.getInstance().isBluetoothLocked());
    }

    @Test
    public void valrtPressConfirmsTheTest() {
        SettingsHost host = openTest(2, R.string.bt_btn_valrt_test_instructions);
        // A Valrt press is simulated by starting ValrtService with ACTION_PRESSED, and its success
        // also shows in the static testConfirmed flag.
        Robolectric.buildService(ValrtService.class, new Intent().setAction(ValrtService.ACTION_PRESSED)).create().startCommand(0, 1);
        TestBackend.idleUntil(() -> icon(host) == R.drawable.ic_asistente_tb_exito);
        assertTrue(ValrtService.testConfirmed);
    }
}
