/*
 * Tests the tracking controls of a group member, reached from the GROUPS tab (index 4) through the
 * member's Controles button. Saving another member's settings must write that member's Config JSON
 * and queue a push for their phone. Turning on this phone's own tracking must start it locally and
 * queue no push. A high frequency picked by hand warns, a stored one does not, and another admin's
 * controls are unavailable. setUp seeds the group, logs in and grants fine location, and each test
 * calls open and then openTracking.
 */
package sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.BatteryService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;
import bf.FragmentNavigator;
import testsupport.GroupsHost;
import testsupport.TestBackend;
import uh.TrackingPreferences;

/** A member's tracking and controls, opened with Controls from the member panel. */
@RunWith(RobolectricTestRunner.class)
public class TrackingSettingsFragmentTest {

    private BackendServer server;
    private GroupsHost.Host host;

    @Before
    public void setUp() {
        server = TestBackend.start();
        GroupsHost.login(server);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Shows tab 4, taps the member's name, then taps Controles. Each click idles the main looper,
     * so the next text can appear before it is searched for.
     */
    private void open(String member) {
        host = GroupsHost.show(server, 4);
        GroupsHost.click(GroupsHost.waitForText(host, member));
        GroupsHost.click(GroupsHost.waitForText(host, "Controles"));
    }

    private void openTracking() {
        // The tracking row only appears once the member panel has loaded, so the test waits until
        // the row exists and is shown before clicking it. After the click the seguimientoToggle
        // must be visible.
        TestBackend.idleUntil(() -> host.findViewById(R.id.llTracking) != null && host.findViewById(R.id.llTracking).isShown());
        GroupsHost.click(host.findViewById(R.id.llTracking));
        assertTrue(host.findViewById(R.id.seguimientoToggle).isShown());
    }

    /**
     * Config is stored as a JSON string in the member's smartpaniccuenta row and parsed here. The
     * tests use row 8 for the other member and row 7 for the member on this phone.
     */
    private JSONObject config(int id) throws Exception {
        return new JSONObject(Store.value(server.store.get("smartpaniccuenta", id), "Config"));
    }

    @Test
    public void trackingOfAnotherPhoneIsSavedAndItsPhoneIsTold() throws Exception {
        open("Carlos Gómez");
        openTracking();
        Spinner frequency = host.findViewById(R.id.sFrecuencias);
        // The seeded member starts at frequency position 1 and a maximum speed label of 80Km/h.
        // The test then picks position 0 and a seek-bar progress of 10.
        assertEquals(1, frequency.getSelectedItemPosition());
        assertEquals("80Km/h", ((android.widget.TextView) host.findViewById(R.id.labelSpeedMax)).getText().toString());
        frequency.setSelection(0);
        ((SeekBar) host.findViewById(R.id.seekBarSpeedMax)).setProgress(10);
        GroupsHost.click(host.findViewById(R.id.btnAceptar));

        TestBackend.idleUntil(() -> host.getString(R.string.edit_tracking_ok_android).equals(ShadowToast.getTextOfLatestToast()));
        // Position 0 and progress 10 come back from the store as trackingDistance 3000,
        // trackingTime 30 and speedmax 100, with trackingEnabled 2.
        JSONObject saved = config(8);
        assertEquals(2, saved.getInt("trackingEnabled"));
        assertEquals(3000, saved.getInt("trackingDistance"));
        assertEquals(30, saved.getInt("trackingTime"));
        assertEquals(100, saved.getInt("speedmax"));
        // Saving another member's settings queues a push row. Its message must carry that member's
        // push id, so the notice reaches their phone.
        TestBackend.idleUntil(() -> !server.store.all("p_push_queue").isEmpty());
        assertTrue(Store.value(server.store.all("p_push_queue").get(0), "ppq_msg").contains("push-carlos"));
        // A BatteryService start is expected, yet local tracking stays off because the saved
        // member is not this phone.
        Intent battery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BatteryService.class.getName(), battery.getComponent().getClassName());
        assertFalse(RenvaTroApplication.getTrackingManager().isTracking());
    }

    @Test
    public void highFrequencyWhileTrackingWarns() {
        open("Carlos Gómez");
        openTracking();
        ((Spinner) host.findViewById(R.id.sFrecuencias)).setSelection(2);
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(GroupsHost.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), host.getString(R.string.high_frequency_alert)));
    }

    @Test
    public void aStoredHighFrequencyDoesNotWarnOnOpening() throws Exception {
        com.google.gson.JsonObject change = new com.google.gson.JsonObject();
        // Stores trackingDistance 500 in row 8's Config before the screen opens. The screen shows
        // that as spinner position 2, and opening must select it without warning.
        change.addProperty("Config", config(8).put("trackingDistance", 500).toString());
        server.store.update("smartpaniccuenta", 8, change);
        open("Carlos Gómez");
        openTracking();
        // Idling one second gives any delayed dialog time to appear before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(2, ((Spinner) host.findViewById(R.id.sFrecuencias)).getSelectedItemPosition());
        // Only dialogs that are still showing and contain the alert text count, so unrelated
        // dialogs do not fail the test.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
                && GroupsHost.find(d.getWindow().getDecorView(), host.getString(R.string.high_frequency_alert)) != null));
    }

    @Test
    public void turningThisPhonesTrackingOnStartsItHere() throws Exception {
        open("Ana Pérez");
        openTracking();
        assertFalse(RenvaTroApplication.getTrackingManager().isTracking());
        // Toggles tracking on and accepts. Row 7 must then save trackingEnabled 2, local
        // TrackingPreferences must match, the tracking manager must run, and no push may be queued
        // because the member is this phone.
        GroupsHost.click(host.findViewById(R.id.seguimientoToggle));
        GroupsHost.click(host.findViewById(R.id.btnAceptar));
        TestBackend.idleUntil(() -> host.getString(R.string.edit_tracking_ok_android).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, config(7).getInt("trackingEnabled"));
        assertEquals(2, TrackingPreferences.getTrackingEnabled());
        assertTrue(RenvaTroApplication.getTrackingManager().isTracking());
        assertTrue(server.store.all("p_push_queue").isEmpty());
    }

    @Test
    public void anotherAdminsTrackingIsNotAvailable() {
        open("Lucía Pérez");
        // Another admin's panel offers the tracking_not_available text instead of controls, so the
        // test only waits for that text.
        GroupsHost.waitForText(host, host.getString(R.string.tracking_not_available));
    }
}
