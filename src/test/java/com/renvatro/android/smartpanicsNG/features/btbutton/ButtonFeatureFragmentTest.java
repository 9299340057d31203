/*
 * Robolectric tests for the screen that lists nearby beacon-type buttons. Each test sets the
 * shadow Bluetooth adapter on or off and makes one device visible, either as an LE scan result or
 * as a Beacon posted on EventBus. It then opens the screen from the settings host and picks the
 * only row through choose. The panel below the list then shows either the link page or the
 * sync-failed page, which the tests find through the screen's child fragment manager. open sets
 * host, and choose and the assertions read it afterwards.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsHost;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import app.ui.panic.BluetoothLinkFragment;
import app.ui.panic.SyncFailedFragment;
import backend.BackendServer;
import beacons.Beacon;
import prefs.BtPreferences;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** Settings ▸ Bluetooth button (beacon types) lists the buttons nearby; the chosen one is linked, or the sync-failed page shows. */
@RunWith(RobolectricTestRunner.class)
public class ButtonFeatureFragmentTest {

    /**
     * The adapter comes from the system BluetoothManager, so shadowOf(adapter) changes the enabled
     * state and scan results that the code under test sees.
     */
    private final Application app = RenvaTroApplication.getInstance();
    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private BackendServer server;
    private SettingsHost host;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // This runs before every test, so each screen opened later sees btButtonType 3 on a
        // backend started fresh for that test.
        Enrolment.configure(server, "btButtonType", 3);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ButtonFeatureFragment open() {
        host = SettingsHost.open();
        ButtonFeatureFragment screen = (ButtonFeatureFragment) host.tap(R.id.rowBtBeacons);
        // The panel starts hidden, so the visibility wait at the end of choose can only pass after
        // a row is tapped.
        assertEquals(View.GONE, host.findViewById(R.id.btPanel).getVisibility());
        return screen;
    }

    /** Waits for the beacon's row and taps it. */
    private void choose(String address) {
        RecyclerView list = host.findViewById(R.id.list);
        // The test waits for exactly one row because the row at index 0 is then the only
        // candidate; each test puts just one device in range.
        TestBackend.idleUntil(() -> list.getChildCount() == 1);
        TextView row = (TextView) list.getChildAt(0);
        // The row text is the device address, which ties the row to the device this test added.
        assertEquals(address, row.getText().toString());
        row.performClick();
        // This waits only until the panel is visible, whichever page it holds; callers then wait
        // for the specific page type.
        TestBackend.idleUntil(() -> host.findViewById(R.id.btPanel).getVisibility() == View.VISIBLE);
    }

    @Test
    public void buttonFoundIsLinkedByItsFirstPress() {
        shadowOf(adapter).setEnabled(true);
        // The ScanResult has no scan record, an RSSI of -60 and a timestamp of 0; only the device
        // address is checked later.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("C3:00:00:00:05:01"), null, -60, 0));
        ButtonFeatureFragment screen = open();
        choose("C3:00:00:00:05:01");
        TestBackend.idleUntil(() -> screen.getChildFragmentManager().findFragmentById(R.id.btPanel) instanceof BluetoothLinkFragment);
        assertEquals(app.getString(R.string.bt_link_explain, "Garnet"), ((TextView) host.findViewById(R.id.explanation)).getText().toString());
        // Choosing the row stores the address and starts ValrtService before the button has been
        // pressed at all.
        assertEquals("C3:00:00:00:05:01", BtPreferences.getButtonAddress());
        assertEquals(ValrtService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // A press is simulated by starting ValrtService with ACTION_PRESSED (flags 0, startId 1).
        // Only after this does the configured flag turn true, followed by the sync_ok toast and
        // the start of SelectActionBtActivity.
        Robolectric.buildService(ValrtService.class, new Intent().setAction(ValrtService.ACTION_PRESSED)).create().startCommand(0, 1);
        TestBackend.idleUntil(BtPreferences::isConfigured);
        assertEquals(app.getString(R.string.sync_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(SelectActionBtActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Whether the link page's receiver of the button's first press is still registered. */
    private boolean listening(Fragment page) throws ReflectiveOperationException {
        // The page's private receiver field is read by reflection. If this field or mReceivers is
        // renamed, getDeclaredField throws NoSuchFieldException, a ReflectiveOperationException,
        // and the test fails.
        Field receiver = BluetoothLinkFragment.class.getDeclaredField("receiver");
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receiver.setAccessible(true);
        receivers.setAccessible(true);
        // The LocalBroadcastManager keeps registered receivers as keys of its mReceivers map. This
        // method returns true only while the page's own receiver object is one of those keys.
        return ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app))).containsKey(receiver.get(page));
    }

    @Test
    public void closedLinkPageNoLongerListens() throws ReflectiveOperationException {
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice("C3:00:00:00:05:03"), null, -60, 0));
        ButtonFeatureFragment screen = open();
        choose("C3:00:00:00:05:03");
        TestBackend.idleUntil(() -> screen.getChildFragmentManager().findFragmentById(R.id.btPanel) instanceof BluetoothLinkFragment);
        Fragment page = screen.getChildFragmentManager().findFragmentById(R.id.btPanel);
        // The receiver must be registered while the link page is shown, so the false result after
        // closing is a real change.
        assertTrue(listening(page));
        host.tap(R.id.btnCerrar);
        assertFalse(listening(page));
    }

    @Test
    public void bluetoothOffShowsSyncFailedUntilItIsTurnedOn() {
        // With Bluetooth off and no scan result added, the only way the device reaches the list is
        // the Beacon posted on EventBus two lines below.
        shadowOf(adapter).setEnabled(false);
        ButtonFeatureFragment screen = open();
        EventBus.getDefault().post(new Beacon("C3:00:00:00:05:02"));
        choose("C3:00:00:00:05:02");
        TestBackend.idleUntil(() -> screen.getChildFragmentManager().findFragmentById(R.id.btPanel) instanceof SyncFailedFragment);
        // Sending the adapter's STATE_ON broadcast is enough for the sync-failed page to go away;
        // the panel is then hidden again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        TestBackend.idleUntil(() -> host.findViewById(R.id.btPanel).getVisibility() == View.GONE);
    }
}
