/*
 * Registers circular geofences with the Play services geofencing client and records the outcome as
 * flags in the private "CONFIG" preferences. Each new set replaces whatever was registered before.
 * addGeofences first removes everything tied to the cached broadcast PendingIntent. Its completion
 * callback stops location tracking, turns each enabled model geofence into a never-expiring
 * exit/dwell geofence and adds them; a successful add starts a LocationTracker and the tracking
 * service again. removeGeofences only removes and updates the flag, and every registration and
 * removal goes through the same PendingIntent aimed at GeofenceReceiver. The companion compares an
 * old and a new list to decide whether a reload is needed.
 */
package ah;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.receiver.GeofenceReceiver;
import com.renvatro.android.smartpanicsNG.service.impl.TrackingNewService;

import app.device.AlarmTypes;

import notifications.NotificationHelper;
import logging.AppLogger;
import state.AppState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public final class GeofenceHelper {
    /**
     * Static holder for isGeofenceListChanged, so callers can compare lists without building a
     * helper or a geofencing client.
     */
    public static final Companion companion = new Companion();
    private final GeofencingClient geofencingClient;
    /**
     * Null until the first add or remove, then reused by every later call through
     * getGeofencePendingIntent.
     */
    private PendingIntent pendingIntent;
    private final Context context;
    /**
     * Created by startLocationUpdates and stopped by stopTrackingService; the field keeps the
     * stopped tracker rather than being set back to null.
     */
    private LocationTracker locationClient;
    private LocationTracker.OnLocationListener locationCallback;

    public GeofenceHelper(Context mContext) {
        this.context = mContext;
        this.geofencingClient = LocationServices.getGeofencingClient(mContext);
    }

    /**
     * Runs when removing the previous registrations completes. Both outcomes set the AppState
     * flag, but only a successful removal goes on to build and add the new list, so a failed
     * removal leaves the old geofences in place.
     */
    private static final void onPreviousGeofencesRemoved(final GeofenceHelper helper, final ArrayList geofenceList, Task task) {
        if (task.isSuccessful()) {
            helper.logMessage("Geofence: Local geofences removed");
            AppState.setGeofencesUpdated(true);
            helper.logMessage("Geofence: Creating " + geofenceList.size() + " local geofences");
            // Tracking is stopped before the new set is registered and starts again only in
            // onGeofencesCreated, so it stays off if nothing is added or the add fails.
            helper.stopTrackingService();
            ArrayList<com.google.android.gms.location.Geofence> geofences = new ArrayList<>();
            Iterator geofenceIterator = geofenceList.iterator();
            while (geofenceIterator.hasNext()) {
                model.Geofence geofence = (model.Geofence)geofenceIterator.next();
                // Only entries with enabled equal to 1 are registered. If none are enabled the
                // list stays empty, no add is made and no CONFIG flag is written.
                if (geofence.getEnabled() == 1) {
                    double latitud = geofence.getLatitud();
                    double longitud = geofence.getLongitud();
                    float radio = geofence.getRadio();
                    // The model id becomes the request id so transitions can be matched back to a
                    // model geofence. An expiration of -1 never expires, and with a 10000 ms
                    // loitering delay a dwell fires after 10 seconds inside; enter transitions are
                    // not requested.
                    geofences.add(new com.google.android.gms.location.Geofence.Builder().setRequestId(geofence.getId()).setCircularRegion(latitud, longitud, radio).setExpirationDuration(-1L).setTransitionTypes(com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_EXIT | com.google.android.gms.location.Geofence.GEOFENCE_TRANSITION_DWELL).setLoiteringDelay(10000).build());
                }
            }
            
            if (!geofences.isEmpty()) {
                try {
                    // Without fine location permission this returns silently, writing no flags and
                    // leaving tracking stopped.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(helper.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    } else {
                        // The request and the shared PendingIntent go to the client together, and
                        // the result is handled in onGeofencesCreated.
                        helper.geofencingClient.addGeofences(helper.buildGeofencingRequest(geofences), helper.getGeofencePendingIntent())
                            .addOnCompleteListener(result -> GeofenceHelper.onGeofencesCreated(helper, result));
                    }
                } catch (Exception e) {
                    // Exceptions thrown by the add call itself are only logged, so the CONFIG
                    // flags keep their earlier values.
                    helper.logMessage("Geofence: Exception error creating geofences: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        } else {
            helper.logMessage("Geofence: Error removing local geofences");
            AppState.setGeofencesUpdated(true);
        }
    }

    /**
     * On success both flags are cleared and location updates start; on failure both are set to
     * true, so any add failure is recorded as a permission error as well.
     */
    private static final void onGeofencesCreated(GeofenceHelper helper, Task task) {
        SharedPreferences.Editor settings = helper.context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit();
        if (task.isSuccessful()) {
            helper.logMessage("Geofence: Geofences created");
            settings.putBoolean("CONFIGURE_GEOFENCE", false);
            settings.putBoolean("GEOFENCE_PERMISSION_ERROR", false);
            helper.startLocationUpdates();
        } else {
            helper.logMessage("Geofence: Error creating geofences");
            settings.putBoolean("CONFIGURE_GEOFENCE", true);
            settings.putBoolean("GEOFENCE_PERMISSION_ERROR", true);
        }
        // commit writes synchronously, so the flags are on disk before this callback returns.
        settings.commit();
    }

    /**
     * Fallback used when the tracking service cannot be started. Tapping opens SplashActivity with
     * the CHECK_GEOFENCE_FLAG_ACTION action, and the fixed id 400 makes a repeated notice replace
     * the previous one.
     */
    private final void showForegroundNotification() {
        Intent intent = new Intent(this.context, SplashActivity.class);
        intent.setAction("CHECK_GEOFENCE_FLAG_ACTION");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        String notificationMessage = this.context.getResources().getString(R.string.notificacion_geofence_service);
        final NotificationCompat.Builder builder = new NotificationHelper(this.context)
                .createBuilder(this.context.getResources().getString(R.string.app_name), notificationMessage);
        builder.setOngoing(false);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        Notification notification = builder.build();
        NotificationManagerCompat.from(this.context).notify(400, notification);
    }

    /**
     * Result of a plain removal. Success clears CONFIGURE_GEOFENCE and failure sets it;
     * GEOFENCE_PERMISSION_ERROR and the AppState flag are left as they are.
     */
    private static final void onGeofencesRemoved(GeofenceHelper helper, Task task) {
        SharedPreferences.Editor settings = helper.context.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit();
        if (task.isSuccessful()) {
            helper.logMessage("Geofence: Local geofences removed");
            settings.putBoolean("CONFIGURE_GEOFENCE", false);
        } else {
            helper.logMessage("Geofence: Error removing local geofences");
            settings.putBoolean("CONFIGURE_GEOFENCE", true);
        }
        settings.commit();
    }

    private final PendingIntent getGeofencePendingIntent() {
        Log.d("@_GeofenceHelper", "getGeofencePendingIntent");
        // Created once and reused, so removeGeofences matches the same PendingIntent that
        // addGeofences registered with. API 31 and later must say whether the intent is mutable.
        if (this.pendingIntent == null) {
            Intent intent = new Intent(this.context, GeofenceReceiver.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        return this.pendingIntent;
    }

    /**
     * Initial trigger 6 is INITIAL_TRIGGER_EXIT (2) plus INITIAL_TRIGGER_DWELL (4), matching the
     * transition types, so a device already inside a region gets a dwell event at registration.
     */
    private final GeofencingRequest buildGeofencingRequest(ArrayList<com.google.android.gms.location.Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        builder.setInitialTrigger(6);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Called only after a successful add. Each call builds a new LocationTracker with the
     * AlarmTypes interval, starts it, then starts the tracking service.
     */
    private final void startLocationUpdates() {
        // The callback ignores every location it receives.
        this.locationCallback = location -> GeofenceHelper.onLocationUpdate(location);
        this.locationClient = new LocationTracker(this.context, this.locationCallback, AlarmTypes.LOCATION_UPDATES_INTERVAL, true);
        this.locationClient.start();
        this.startTrackingService();
    }

    // Location updates need no handling here
    private static final void onLocationUpdate(Location it) {
    }

    /**
     * On API 26 and later the service is started as a foreground service. Any exception is
     * swallowed and replaced by a notification the user can tap to reopen the app.
     */
    private final void startTrackingService() {
        try {
            Intent startTrackingServiceIntent = new Intent(this.context, TrackingNewService.class);
            startTrackingServiceIntent.setAction("com.renvatro.android.smartpanicsNG.START_TRACKING_GEOFENCE_SERVICE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.context.startForegroundService(startTrackingServiceIntent);
            } else {
                this.context.startService(startTrackingServiceIntent);
            }
        } catch (Exception ex) {
            this.showForegroundNotification();
        }
    }

    /**
     * The stop request goes through startService. Its exceptions are ignored; the tracker is
     * stopped either way.
     */
    private final void stopTrackingService() {
        try {
            Intent stopIntent = new Intent(this.context, TrackingNewService.class);
            stopIntent.setAction("com.renvatro.android.smartpanicsNG.STOP_TRACKING_GEOFENCE_SERVICE");
            this.context.startService(stopIntent);
        } catch (Exception ignored) {
        }
        // A tracker exists only if startLocationUpdates ran earlier, hence the null check.
        LocationTracker locationObj = this.locationClient;
        if (locationObj != null) {
            locationObj.stop();
        }
        this.locationCallback = null;
    }

    private final void logMessage(String message) {
        new AppLogger().log(message);
        Log.i("@_GeofenceHelper", message);
    }

    /**
     * Entry point for a new list. Removing first makes the list replace the current registrations
     * instead of adding to them, and all further work happens in onPreviousGeofencesRemoved.
     */
    public final void addGeofences(final ArrayList<model.Geofence> geofenceList) {
        this.geofencingClient.removeGeofences(this.getGeofencePendingIntent())
           .addOnCompleteListener(result -> GeofenceHelper.onPreviousGeofencesRemoved(this, geofenceList, result));
    }

    /**
     * Removes every geofence tied to the shared PendingIntent and reports the result in
     * onGeofencesRemoved. Exceptions thrown by the call itself are printed and no flag is written.
     */
    public final void removeGeofences() {
        try {
            logMessage("Geofence borrar: Borrar geocercas");
            geofencingClient.removeGeofences(this.getGeofencePendingIntent())
                    .addOnCompleteListener(result -> GeofenceHelper.onGeofencesRemoved(this, result));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final class Companion {
        private Companion() {
            super();
        }

        /**
         * Returns true when the sizes differ, when any new entry has no old entry with the same
         * id, or when a same-id entry differs in enabled, type, coordinates, name or radius. Two
         * empty lists give false. Example: old [A r=50, B] and new [B, A r=60] reaches A, finds
         * the radius differs and returns true.
         */
        public final boolean isGeofenceListChanged(ArrayList<model.Geofence> listOfOld, ArrayList<model.Geofence> listOfNew) {
            boolean isChanged = false;
            if (listOfNew.size() == listOfOld.size()) {
                // same size, compare without considering order
                Iterator newGeoIterator = listOfNew.iterator();
                while (newGeoIterator.hasNext()) {
                    model.Geofence newGeo = (model.Geofence)newGeoIterator.next();
                    boolean matches = false;
                    Iterator oldGeoIterator = listOfOld.iterator();
                    while (oldGeoIterator.hasNext()) {
                        model.Geofence oldGeo = (model.Geofence)oldGeoIterator.next();
                        if (Objects.equals(newGeo.getId(), oldGeo.getId())) {
                            // Coordinates and radius are compared with ==, so even the smallest
                            // numeric change counts as a change.
                            if (newGeo.getEnabled() == oldGeo.getEnabled() && Objects.equals(newGeo.getGeoType(), oldGeo.getGeoType()) && newGeo.getLatitud() == oldGeo.getLatitud() && newGeo.getLongitud() == oldGeo.getLongitud() && Objects.equals(newGeo.getNombre(), oldGeo.getNombre()) && newGeo.getRadio() == oldGeo.getRadio()) {
                                matches = true;
                                // This continue only moves to the next old entry, so a later old
                                // entry with the same id is still checked.
                                continue;
                            }
                            // A same-id entry with any differing field ends the comparison at
                            // once.
                            return true;
                        }
                    }
                    if (!matches) {
                        isChanged = true;
                    }
                }
            } else {
                // differents sizes, changed, reload
                isChanged = true;
            }

            return isChanged;
        }
    }
}
