/*
 * Ties the service's lifetime to a stop broadcast. The receiver is registered once, in onCreate,
 * as not exported, so broadcasts from other apps do not reach it, and it is removed in onDestroy.
 * Each start command reposts the same foreground notification, and the service cannot be bound.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.renvatro.android.Security24.R;

import notifications.NotificationHelper;

/** Foreground service that runs while the chat list shows; the broadcast ACTION_STOP ends it. */
public class ChatService extends Service {

    public static final String ACTION_STOP = "com.renvatro.android.smartpanicsNG.service.impl.ChatService.STOP";
    private static final int NOTIFICATION_ID = 410;

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered in onCreate rather than on each start, so repeated start commands do not add
        // receivers; onDestroy unregisters it exactly once.
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter(ACTION_STOP), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, new NotificationHelper(this)
                .createBuilder(getString(R.string.app_name), getString(R.string.chat)).build());
        // Not sticky, so after the process is killed the chat notification does not come back on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
