/*
 * Checks the periodic Bluetooth alarm receiver against Robolectric's Bluetooth shadows. Each test
 * saves a fixed button address, and fire() sets ValrtService.mustReconnect before calling
 * BTAlarmReceiver.onReceive directly. With the flag set and the adapter on, the receiver opens one
 * GATT link to the saved device. The connection callbacks on that link then clear the flag and set
 * it again, and a characteristic change starts ValrtService with ACTION_PRESSED. With the flag
 * clear, or the adapter off, no link is opened, and the off case shows a toast.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.ValrtService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import prefs.BtPreferences;

/** Every 15 minutes the saved V.ALRT / beacon button is connected again if its link was lost. */
@RunWith(RobolectricTestRunner.class)
public class BTAlarmReceiverTest {

    private static final String ADDRESS = "C3:00:00:00:06:01";
    private final Application app = RenvaTroApplication.getInstance();
    /**
     * adapter and device come from the application's BluetoothManager, so they are the same
     * shadowed objects the receiver reaches.
     */
    private final BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private final BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);

    @Before
    public void setUp() {
        BtPreferences.setButtonAddress(ADDRESS);
    }

    private void fire(boolean mustReconnect) {
        // mustReconnect is static and carries over between calls, so each fire sets it explicitly
        // before the receiver reads it.
        ValrtService.mustReconnect = mustReconnect;
        new BTAlarmReceiver().onReceive(app, new Intent(app, BTAlarmReceiver.class));
    }

    @Test
    public void lostButtonIsConnectedAgainAndItsPressesArrive() {
        shadowOf(adapter).setEnabled(true);
        fire(true);
        // Exactly one GATT link shows a single connect attempt per alarm.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // A successful connection clears the flag, so the next alarm leaves the button alone.
        assertFalse(ValrtService.mustReconnect);

        BluetoothGatt link = shadowOf(device).getBluetoothGatts().get(0);
        // The characteristic has a random UUID, so the press is reported for a characteristic the
        // test never registered.
        shadowOf(link).getGattCallback().onCharacteristicChanged(link, new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        Intent press = shadowOf(app).getNextStartedService();
        assertEquals(ValrtService.class.getName(), press.getComponent().getClassName());
        assertEquals(ValrtService.ACTION_PRESSED, press.getAction());

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // A dropped link sets the flag again, so the next alarm retries the connection.
        assertTrue(ValrtService.mustReconnect);
    }

    @Test
    public void connectedButtonIsLeftAloneAndBluetoothOffIsReported() {
        shadowOf(adapter).setEnabled(true);
        fire(false);
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        // With Bluetooth off, even a pending reconnect opens no link. The toast shown uses the
        // not-supported string.
        shadowOf(adapter).setEnabled(false);
        fire(true);
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());
        assertEquals(app.getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
