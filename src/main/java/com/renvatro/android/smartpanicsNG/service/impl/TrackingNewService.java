/*
 * A started foreground service that is controlled only through intent actions. Any start other
 * than ACTION_STOP posts the ongoing notification and creates one location tracker if none is
 * running; this includes a system restart with a null intent. The tracker's callback ignores each
 * location it receives. ACTION_STOP and onDestroy both release the tracker through stopTracker.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.renvatro.android.Security24.R;

import ah.LocationTracker;
import app.device.AlarmTypes;
import notifications.NotificationHelper;

/**
 * Keeps location updates running in the foreground while this phone's geofences are registered
 * (GeofenceHelper starts and stops it), so that their transitions are detected.
 */
public class TrackingNewService extends Service {

    public static final String ACTION_START = "com.renvatro.android.smartpanicsNG.START_TRACKING_GEOFENCE_SERVICE";
    public static final String ACTION_STOP = "com.renvatro.android.smartpanicsNG.STOP_TRACKING_GEOFENCE_SERVICE";
    static final int NOTIFICATION_ID = 402;

    private LocationTracker tracker;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopTracker();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every start that is not a stop, so the notification is always posted. Repeated
        // starts reuse NOTIFICATION_ID, which replaces the existing notification instead of adding
        // another.
        startForeground(NOTIFICATION_ID, new NotificationHelper(this)
                .createBuilder(getString(R.string.app_name), getString(R.string.notificacion_geofence_service)).setOngoing(true).build());
        // The null check stops repeated start commands from creating a second tracker.
        if (tracker == null) {
            tracker = new LocationTracker(this, location -> {
            }, AlarmTypes.LOCATION_UPDATES_INTERVAL, true);
            tracker.start();
        }
        // After the process is killed, the system restarts the service with a null intent, which
        // then takes the start path above.
        return START_STICKY;
    }

    private void stopTracker() {
        // Nulling the field makes a second call a no-op, for example onDestroy running after
        // ACTION_STOP.
        if (tracker != null) {
            tracker.stop();
            tracker = null;
        }
    }

    @Override
    public void onDestroy() {
        stopTracker();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only, so binding always returns null.
        return null;
    }
}
