package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvatro.android.Security24.R;

import notifications.NotificationHelper;

/** Foreground service of the battery and heartbeat controls; the stop action ends it. */
public class BatteryService extends Service {

    public static final String ACTION_STOP = "com.renvatro.android.smartpanicsNG.STOP_BATTERY_SERVICE";
    static final int NOTIFICATION_ID = 403;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, new NotificationHelper(this)
                .createBuilder(getString(R.string.app_name), getString(R.string.battery_service_running)).setOngoing(true).build());
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
