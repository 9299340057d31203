/*
 * Robolectric tests for the Flic pairing wizard opened from settings with btButtonType 1.
 * openWizard moves to the scanning page, pair makes a Flic 2 button appear in the fake manager,
 * and each test either waits for settings to return or checks that the wizard stayed. Tests seed
 * smartrelboton records in the test backend's store to get an accepted button, a reused action, or
 * a refusal. The Flic managers are singletons shared by all tests, so setUp stops their scans and
 * one test forgets the button it left paired.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.Flic2ButtonService;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.device.AlarmTypes;
import app.device.DeviceUtils;
import backend.BackendServer;
import flic.FlicButton;
import flic.FlicManager;
import flic2.Flic2Button;
import flic2.Flic2Manager;
import prefs.BtPreferences;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** Settings ▸ Bluetooth button pairs a Flic button; the server checks it by IMEI, then by UUID. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    private final Application app = RenvaTroApplication.getInstance();
    private BackendServer server;
    private SettingsHost host;

    @Before
    public void setUp() {
        server = TestBackend.start();
        Enrolment.configure(server, "btButtonType", 1);
        // Both permissions are granted by default so the scan can start;
        // scanWaitsForThePermissionsToBeGranted denies them again.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // No scan of an earlier test's wizard is left listening.
        Flic2Manager.getInstance().stopScan();
        FlicManager.getInstance().stopScan();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Fragment shown() {
        return host.shown();
    }

    /** Opens the wizard and goes to the page where the scan runs (or, with toLinkPage, the one after). */
    private ViewPager openWizard(boolean toLinkPage) {
        host = SettingsHost.open();
        // tap returns the screen now shown. The first Next moves to the page where the scan runs.
        assertTrue(host.tap(R.id.rowBtButton) instanceof ConfigurationActivity);
        host.tap(R.id.buttonSettingsNext);
        if (toLinkPage) {
            // A second Next goes one page further. When a button is already configured, this lands
            // on page index 2, as the tests assert.
            host.tap(R.id.buttonSettingsNext);
        }
        return host.findViewById(R.id.configPager);
    }

    private void pair(String uuid) {
        // The address is built from the last two characters of the uuid; for example, "flic2-0101"
        // gives "80:E4:DA:70:01:01".
        Flic2Manager.getInstance().addNearbyButton(new Flic2Button(uuid, "80:E4:DA:70:01:" + uuid.substring(uuid.length() - 2)));
    }

    private static boolean paired(String uuid) {
        // This checks whether the manager's current paired list holds a button with this uuid.
        return Flic2Manager.getInstance().getPairedButtons().stream().anyMatch(button -> button.getUuid().equals(uuid));
    }

    @Test
    public void newButtonIsAcceptedAndItsAlarmIsAskedFor() {
        openWizard(false);
        pair("flic2-0101");
        // Once the server accepts the button, the wizard returns to settings by itself; no tap is
        // needed.
        TestBackend.idleUntil(() -> shown() instanceof SettingsFragment);
        assertTrue(BtPreferences.isConfigured());
        assertEquals("flic2-0101", BtPreferences.getButtonId());
        Intent started = shadowOf(host.home).getNextStartedActivity();
        assertEquals(SelectActionBtActivity.class.getName(), started.getComponent().getClassName());
        Intent service;
        // Started services are drained until a Flic2ButtonService start with no action is found.
        // If none exists, Robolectric returns null and the test fails with a NullPointerException.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!Flic2ButtonService.class.getName().equals(service.getComponent().getClassName()) || service.getAction() != null);
    }

    @Test
    public void samePhonePairsItsButtonAgainWithItsAction() {
        JsonObject record = new JsonObject();
        record.addProperty("CuentaId", 100);
        record.addProperty("srb_button_uuid", "flic2-0102");
        // The record carries this phone's IMEI and the button's uuid, so the server matches it by
        // IMEI first.
        record.addProperty("srb_spimei", DeviceUtils.getImei(app));
        record.addProperty("srb_action", AlarmTypes.FIRE);
        // The store returns the new record with its Id; the test later expects the app to keep
        // this Id as the action id.
        String id = server.store.insert("smartrelboton", record).get("Id").getAsString();
        openWizard(false);
        pair("flic2-0102");
        TestBackend.idleUntil(() -> shown() instanceof SettingsFragment);

        ViewPager pager = openWizard(true);
        assertTrue(shown() instanceof ConfigurationActivity);
        // Reaching page 2 again has unpaired the earlier button, which lets the same uuid be
        // paired a second time and its stored FIRE action be picked up.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(Flic2Manager.getInstance().getPairedButtons().isEmpty());
        pair("flic2-0102");
        TestBackend.idleUntil(() -> shown() instanceof SettingsFragment);
        assertEquals(AlarmTypes.FIRE, BtPreferences.getAction());
        assertEquals(id, BtPreferences.getActionId());
    }

    @Test
    public void buttonOfAnotherPhoneIsRefusedAndForgotten() {
        openWizard(false);
        pair("flic2-0007");
        // The refusal shows as the bt_already_exist toast. The wizard then returns to settings,
        // leaving nothing configured or paired.
        TestBackend.idleUntil(() -> app.getString(R.string.bt_already_exist).equals(ShadowToast.getTextOfLatestToast()));
        TestBackend.idleUntil(() -> shown() instanceof SettingsFragment);
        assertFalse(BtPreferences.isConfigured());
        assertTrue(Flic2Manager.getInstance().getPairedButtons().isEmpty());
    }

    @Test
    public void linkPageOpensWhenForgettingAButtonKeepsFailing() {
        boolean[] radioOff = {false};
        int[] tries = {0};
        // equals throws while radioOff is set until it has been called 1000 times, and tries
        // counts every call made in that state.
        FlicButton stuck = new FlicButton("flic-0301", "80:E4:DA:70:03:01") {
            @Override
            public boolean equals(Object other) {
                if (radioOff[0] && ++tries[0] < 1000) {
                    throw new IllegalStateException("radio off");
                }
                return super.equals(other);
            }
        };
        openWizard(false);
        FlicManager.getInstance().addNearbyButton(stuck);
        TestBackend.idleUntil(() -> shown() instanceof SettingsFragment);
        assertEquals("flic-0301", BtPreferences.getButtonId());

        radioOff[0] = true;
        ViewPager pager = openWizard(true);
        assertTrue(shown() instanceof ConfigurationActivity);
        assertEquals(2, pager.getCurrentItem());
        // Fewer than 10 calls shows the wizard stopped trying to forget the button after a few
        // failures, yet still opened page 2, instead of retrying until the throws stop.
        assertTrue(tries[0] < 10);
        // The throw is turned off before forgetting the button, so the singleton manager does not
        // keep it paired for later tests.
        radioOff[0] = false;
        FlicManager.getInstance().forgetButton(stuck);
    }

    @Test
    public void scanWaitsForThePermissionsToBeGranted() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        openWizard(false);
        String[] asked = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        // The denied result is delivered to the shown screen. The button added next must then stay
        // unpaired even after the main looper is idled.
        shown().onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        pair("flic2-0401");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof ConfigurationActivity);
        assertFalse(paired("flic2-0401"));

        shadowOf(app).grantPermissions(asked);
        // Granting the permissions and delivering the granted result resumes the scan, and the
        // button already nearby is paired.
        shown().onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestBackend.idleUntil(() -> shown() instanceof SettingsFragment);
        assertEquals("flic2-0401", BtPreferences.getButtonId());
    }

    @Test
    public void closingTheWizardStopsTheScansAndItOpensAgain() {
        openWizard(false);
        host.tap(R.id.btnCerrar);
        // The close button is tapped twice in all before settings is shown again.
        assertTrue(host.tap(R.id.btnCerrar) instanceof SettingsFragment);
        pair("flic2-0501");
        // After closing, a button appearing nearby is not paired, which shows every scan was
        // stopped.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(paired("flic2-0501"));

        host.tap(R.id.rowBtButton);
        // The page count is taken right after reopening, to show the pager builds its pages again
        // on a second open.
        int pagesShown = ((ViewPager) host.findViewById(R.id.configPager)).getChildCount();
        host.tap(R.id.buttonSettingsNext);
        TestBackend.idleUntil(() -> shown() instanceof SettingsFragment);
        assertEquals("flic2-0501", BtPreferences.getButtonId());
        assertTrue(pagesShown > 0);
    }
}
