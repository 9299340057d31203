/*
 * Scans for buttons, connects to one over GATT and turns its notifications into service starts.
 * getInstance keeps one instance per application context, and initialize must run before connect
 * because it fills in the adapter. Scan results are posted to EventBus as Beacon events. connect
 * opens a GATT link whose callbacks set ValrtService.mustReconnect from the link state, enable
 * key-press notifications once services are found, and start ValrtService with ACTION_PRESSED on
 * each notification. start picks which foreground service keeps the saved button heard.
 */
package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.ValrtService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.Flic2ButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.FlicButtonService;

import org.greenrobot.eventbus.EventBus;

import java.util.UUID;

import beacons.Beacon;
import prefs.BtPreferences;

/**
 * The Bluetooth link to a V.ALRT or beacon button: finds buttons nearby (each posted as a
 * {@link Beacon} on the EventBus), connects to one over GATT and hands its key presses to
 * {@link ValrtService}. A lost link sets {@link ValrtService#mustReconnect}.
 */
public class BluetoothConnector {

    /** The button's key service and its key-press characteristic (notified on each press). */
    static final UUID KEY_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID KEY_PRESS = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor that onServicesDiscovered writes ENABLE_NOTIFICATION_VALUE to, so that the
     * button starts sending key-press notifications.
     */
    static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BluetoothConnector instance;
    private final Context context;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;

    /**
     * Kept as one field because stopScan must pass the same callback object that startScan got;
     * every result is posted unfiltered, so subscribers can get the same address many times.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            EventBus.getDefault().post(new Beacon(result.getDevice().getAddress()));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt link, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                ValrtService.mustReconnect = false;
                // Discovery is asynchronous and ends in onServicesDiscovered, where notifications
                // get enabled.
                link.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The link is not closed here; the gatt field keeps it until the next connect
                // closes it.
                ValrtService.mustReconnect = true;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt link, int status) {
            BluetoothGattService service = link.getService(KEY_SERVICE);
            BluetoothGattCharacteristic key = service == null ? null : service.getCharacteristic(KEY_PRESS);
            BluetoothGattDescriptor config = key == null ? null : key.getDescriptor(NOTIFY_CONFIG);
            // A missing service, characteristic or descriptor leaves notifications off with no
            // error. Both steps are needed: setCharacteristicNotification routes notifications to
            // this callback locally, and the descriptor write asks the button to send them.
            if (config != null && link.setCharacteristicNotification(key, true)) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                link.writeDescriptor(config);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic characteristic) {
            // The changed value is not read; any notification counts as one press.
            context.startService(new Intent(context, ValrtService.class).setAction(ValrtService.ACTION_PRESSED));
        }
    };

    private BluetoothConnector(Context context) {
        this.context = context;
    }

    public static synchronized BluetoothConnector getInstance(Context context) {
        // Compared by identity with the application context, which is the same object for every
        // caller in one process, so the instance is normally built once; holding the application
        // context rather than an activity keeps no screen alive.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BluetoothConnector(context.getApplicationContext());
        }
        return instance;
    }

    /** True when the phone has Bluetooth and it is on. */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is kept even when Bluetooth is off; only the return value reports that.
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Connects to the button at this address (after {@link #initialize()}); false if that can't start. */
    @SuppressWarnings("MissingPermission")
    public boolean connect(String address) {
        // checkBluetoothAddress wants upper-case form such as "00:11:22:AA:BB:CC"; a lower-case
        // address is refused and false is returned.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (gatt != null) {
            // Closing the previous link first keeps at most one GATT client open.
            gatt.close();
        }
        // autoConnect false makes a direct attempt; the outcome arrives later in
        // onConnectionStateChange, so true means only that the attempt started.
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    /** Keeps the saved button heard: the Flic services for a Flic button (type 1), else this link. */
    public void start() {
        if (!BtPreferences.isConfigured()) {
            return;
        }
        // The button type comes from the session settings: type 1 starts two other button
        // services, and any other value starts ValrtService.
        if (RenvaTroApplication.getSettings().getBtButtonType() == 1) {
            ContextCompat.startForegroundService(context, new Intent(context, FlicButtonService.class));
            ContextCompat.startForegroundService(context, new Intent(context, Flic2ButtonService.class));
        } else {
            ContextCompat.startForegroundService(context, new Intent(context, ValrtService.class));
        }
    }

    /** Looks for buttons nearby while Bluetooth is on. */
    @SuppressWarnings("MissingPermission")
    public void scan() {
        // initialize runs each time, so Bluetooth switched on since the last call is picked up;
        // the scanner is null while Bluetooth is off.
        if (initialize() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().startScan(scanCallback);
        }
    }

    @SuppressWarnings("MissingPermission")
    public void stopScan() {
        // Does nothing unless an earlier initialize found an adapter; checking isEnabled as well
        // avoids reaching for a scanner while Bluetooth is off.
        if (adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }
}
