/*
 * As a foreground service, it attaches one listener instance to each paired button, so that same
 * object can be removed in onDestroy. The static helpers are shared with the other button
 * services. showOngoing gives each service a notification under the id it passes, and onPress
 * routes a press using BtPreferences.isConfigured and the application's Bluetooth lock.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import flic.FlicButton;
import flic.FlicManager;
import notifications.NotificationHelper;
import prefs.BtPreferences;

/**
 * Listens to the paired Flic (1) buttons while the app runs (a foreground service). A press while
 * no button is configured (pairing) or while a button test runs only sends a local broadcast;
 * otherwise it starts the alarm the button's action names.
 */
public class FlicButtonService extends Service {

    /**
     * Kept as a field rather than a new lambda per button, so removeEventListener receives the
     * very instance that was added.
     */
    private final FlicButton.Listener listener = button -> onPress(this, "BT_TEST_CLICKED");

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showOngoing(this, 24001);
        for (FlicButton button : FlicManager.getInstance().getPairedButtons()) {
            button.addEventListener(listener);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (FlicButton button : FlicManager.getInstance().getPairedButtons()) {
            button.removeEventListener(listener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The ongoing notification a foreground service must show. */
    public static void showOngoing(Service service, int id) {
        // Each button service passes its own id (24001, 24002 or 24003), so their notifications
        // stay apart.
        service.startForeground(id, new NotificationHelper(service)
                .createBuilder(service.getString(R.string.app_name), service.getString(R.string.bt_service_running)).build());
    }

    /**
     * A press of a button: while pairing, "PANIC_BUTTON_CLIKED" for the link page; during a test,
     * the test's action; otherwise the app opens with EXTRA_FROM_BUTTON, and Home starts the alarm
     * of {@link BtPreferences#getAction()} without PIN.
     */
    public static void onPress(Context context, String testAction) {
        // Pairing wins over testing. With no configured button the result is always
        // "PANIC_BUTTON_CLIKED", whatever the lock. Configured and locked gives testAction.
        // Configured and unlocked gives null, which takes the alarm path.
        String local = !BtPreferences.isConfigured() ? "PANIC_BUTTON_CLIKED"
                : RenvaTroApplication.getInstance().isBluetoothLocked() ? testAction : null;
        if (local != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(local));
        } else {
            // NEW_TASK is required because the context may be a service rather than an activity.
            context.startActivity(new Intent(context, SplashActivity.class).putExtra("EXTRA_FROM_BUTTON", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
