/*
 * Handles a broadcast that checks whether the Bluetooth button must be reconnected. When
 * ValrtService.mustReconnect is set, it logs the attempt and, if a button address is stored,
 * initializes the shared BluetoothConnector and connects to that address, showing a toast if
 * either step fails.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.btbutton.ValrtService;

import logging.AppLogger;
import prefs.BtPreferences;
import bluetooth.BluetoothConnector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BTAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The application context, not the receiver's, is what the connector singleton and the
        // toast receive.
        Context mainContext = context.getApplicationContext();

        Log.d("BTAlarm", "Executed.");

        if (ValrtService.mustReconnect) {

            // One 14-character yyyyMMddHHmmss stamp is split at index 8 into its date and time
            // parts for both log entries.
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            new AppLogger().logEvent("BTAlarm",timestamp.substring(0,8),timestamp.substring(8,14),"MUST_RECONNECT_1","BTAlarm","","");

            String dispositivoAddress = BtPreferences.getButtonAddress();

            if ( !dispositivoAddress.equals("")){
                new AppLogger().logEvent("BTAlarm",timestamp.substring(0,8),timestamp.substring(8,14),"MUST_RECONNECT_2 "+dispositivoAddress,"BTAlarm","","");
                Log.d("BTAlarm", "Trying to connect to device: " + dispositivoAddress + " | " + BtPreferences.getButtonName());
                BluetoothConnector bluetoothConnector = BluetoothConnector.getInstance(mainContext);
                // connect runs only when initialize succeeds, because || short-circuits; both
                // failures show the same toast.
                if ( !bluetoothConnector.initialize() ||  ! bluetoothConnector.connect(dispositivoAddress)) {
                    Toast.makeText(mainContext, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            Log.d("BTAlarm", "BT Reconnect NOT NEEDED");
        }

    }

}
