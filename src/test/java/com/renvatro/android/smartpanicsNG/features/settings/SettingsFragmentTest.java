/*
 * Checks that the settings menu rows, opened through SettingsHost on Home's second tab, lead to
 * their screens. These are version, tracking, and the server test, which must log in and return to
 * the menu. Another test checks that the Bluetooth rows' visibility follows the account's button
 * type on the backend.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.ServerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import settings.VersionFragment;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** The settings menu (Home ▸ menu ▸ Settings): its rows open their screens; close returns to it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void versionShowsTheInstalledVersionAndCloses() {
        SettingsHost host = SettingsHost.open();
        assertTrue(host.tap(R.id.rowVersion) instanceof VersionFragment);
        // The expected text is the installed build's version name, so this assertion has to change
        // with it.
        assertEquals("24.10.08-702", ((TextView) host.findViewById(R.id.tvVersion)).getText().toString());
        assertTrue(host.tap(R.id.btnCerrar) instanceof SettingsFragment);
    }

    @Test
    public void trackingRowOpensThisPhonesTrackingScreen() {
        SettingsHost host = SettingsHost.open();
        host.tap(R.id.rowTracking);
        // The tracking row starts an activity instead of swapping fragments, so the check reads
        // Home's recorded starts.
        assertEquals(SeguimientoActivity.class.getName(), shadowOf(host.home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverTestFromTheMenuLogsIn() {
        SettingsHost host = SettingsHost.open();
        assertTrue(host.tap(R.id.rowServer) instanceof ServerFragment);
        host.findViewById(R.id.buttonTest).performClick();
        // There are two waits: first for the login toast from the server reply, then for the
        // screen to return to the menu.
        TestBackend.idleUntil(() -> RenvaTroApplication.getInstance().getString(R.string.login_ok).equals(ShadowToast.getTextOfLatestToast()));
        TestBackend.idleUntil(() -> host.shown() instanceof SettingsFragment);
    }

    @Test
    public void bluetoothRowsFollowTheAccountsButtonType() {
        // Each case is a button type followed by the expected visibility of the button, beacons
        // and test rows. Type 0 hides all three, 1 shows button and test, and 3 shows beacons and
        // test.
        int[][] cases = {{0, View.GONE, View.GONE, View.GONE}, {1, View.VISIBLE, View.GONE, View.VISIBLE}, {3, View.GONE, View.VISIBLE, View.VISIBLE}};
        for (int[] c : cases) {
            Enrolment.configure(server, "btButtonType", c[0]);
            // A new host per case makes the menu read the type just configured.
            SettingsHost host = SettingsHost.open();
            assertEquals(c[1], host.findViewById(R.id.rowBtButton).getVisibility());
            assertEquals(c[2], host.findViewById(R.id.rowBtBeacons).getVisibility());
            assertEquals(c[3], host.findViewById(R.id.rowBtTest).getVisibility());
        }
    }
}
