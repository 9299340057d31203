/*
 * Every start first refreshes the foreground notification. A start with action ACTION_PRESSED is
 * handled as a press. Any other start, including a sticky restart with a null intent, initializes
 * Bluetooth and connects to the stored button address.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.FlicButtonService;

import bluetooth.BluetoothConnector;
import prefs.BtPreferences;

/**
 * Keeps the paired V.ALRT or beacon button connected (through {@link BluetoothConnector}) and
 * turns its presses (intent action {@link #ACTION_PRESSED}) into the alarm, as the Flic services do.
 */
public class ValrtService extends Service {

    public static final String ACTION_PRESSED = "com.renvatro.android.smartpanicsNG.BT_BUTTON_PRESSED";
    /** The button's link was lost: BTAlarmReceiver connects again. */
    public static boolean mustReconnect;
    /** A V.ALRT press arrived during the button test. */
    public static boolean testConfirmed;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FlicButtonService.showOngoing(this, 24003);
        if (intent != null && ACTION_PRESSED.equals(intent.getAction())) {
            // Button type 2 selects the test action "VALRT_TEST_CLICKED" and any other type
            // selects "BT_TEST_CLICKED". onPress uses this action only while a test runs.
            FlicButtonService.onPress(this, RenvaTroApplication.getSettings().getBtButtonType() == 2 ? "VALRT_TEST_CLICKED" : "BT_TEST_CLICKED");
        } else {
            BluetoothConnector connector = BluetoothConnector.getInstance(this);
            // If initialize fails, connect is never tried. Either failure sets mustReconnect to
            // true, and a successful connect clears it.
            mustReconnect = !connector.initialize() || !connector.connect(BtPreferences.getButtonAddress());
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
