/*
 * Keeps a foreground notification while it watches for the low-battery broadcast. The first real
 * start registers a packet destination and the receiver and sends one report; later starts only
 * repost the notification. A start with the stop action stops the service instead, and onDestroy
 * undoes the registration only when one was made.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.renvatro.android.Security24.R;

import app.device.UrlParams;
import notifications.NotificationHelper;
import queue.PacketBuilder;
import queue.PacketQueue;
import queue.PacketUrl;

/**
 * The battery control of this phone, in the foreground: reports the battery level to the alarm
 * handler (event "BAT") when started and whenever the battery runs low. The stop action ends it.
 */
public class BatteryService extends Service {

    public static final String ACTION_STOP = "com.renvatro.android.smartpanicsNG.STOP_BATTERY_SERVICE";
    static final String EVENT_CODE = "BAT";
    static final int NOTIFICATION_ID = 403;

    /**
     * Stays -1 until the first start registers the destination; it also marks whether the receiver
     * is registered.
     */
    private long queueId = -1;

    private final BroadcastReceiver batteryLow = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            report();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked before startForeground, so a stop request does not post the notification again.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, new NotificationHelper(this)
                .createBuilder(getString(R.string.app_name), getString(R.string.battery_service_running)).setOngoing(true).build());
        if (queueId < 0) {
            queueId = PacketQueue.getInstance().register(new PacketUrl("/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true)));
            registerReceiver(batteryLow, new IntentFilter(Intent.ACTION_BATTERY_LOW));
            report();
        }
        // After the process is killed, the system may restart the service with a null intent; the
        // new instance has queueId -1, so it registers and reports again.
        return START_STICKY;
    }

    private void report() {
        PacketQueue.getInstance().enqueue(PacketBuilder.event(this, EVENT_CODE, null, null), queueId);
    }

    @Override
    public void onDestroy() {
        if (queueId >= 0) {
            unregisterReceiver(batteryLow);
            PacketQueue.getInstance().cancel(queueId);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
