/*
 * Turns a geofencing broadcast into a user notification. The event is parsed from the intent, and
 * its transition picks the message text. Each triggering geofence's request id is then looked up
 * by name in the session's synced GEOFENCES rows. Errors are logged and unknown transitions are
 * dropped, with no notification in either case.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.AppLogger;
import notifications.NotificationHelper;

/**
 * Transitions of this phone's geofences (registered by GeofenceHelper): entering, leaving or staying
 * in one shows a notification naming the geofences, which opens the app.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    /**
     * All transitions use this one id, so a newer notification replaces the previous one instead
     * of stacking.
     */
    static final int NOTIFICATION_ID = 401;

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // A null event or an error ends here after logging; for a null event the logged text ends
        // with an empty code.
        if (event == null || event.hasError()) {
            new AppLogger().log("Geofence: transition error " + (event == null ? "" : event.getErrorCode()));
            return;
        }
        int text;
        // Any transition other than the three listed returns without logging or notifying.
        switch (event.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                text = R.string.geofence_transition_exit;
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                text = R.string.geofence_transition_dwell;
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                text = R.string.geofence_transition_enter;
                break;
            default:
                return;
        }
        StringBuilder names = new StringBuilder();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Names are joined with a comma and a space, with none before the first, so two
            // geofences give "first, second".
            names.append(names.length() == 0 ? "" : ", ").append(nameOf(geofence.getRequestId()));
        }
        // The joined names fill the chosen string's format argument.
        String message = context.getString(text, names);
        new AppLogger().log("Geofence: " + message);
        Intent open = new Intent(context, SplashActivity.class);
        // Request code 0 and an intent without extras, so every notification opens the splash
        // screen in the same way.
        PendingIntent content = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, new NotificationHelper(context)
                .createBuilder(context.getString(R.string.app_name), message).setAutoCancel(true).setContentIntent(content).build());
    }

    /** The geofence's name among this phone's synced geofences, else its id. */
    private static String nameOf(String id) {
        try {
            // The synced rows are reread and parsed on every lookup, once for each triggering
            // geofence.
            JSONArray rows = new JSONArray(RenvaTroApplication.getSession().getSyncedRows("GEOFENCES"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                if (id.equals(row.optString("Id"))) {
                    // Prefers the key Nombre, then nombre, and falls back to the id when neither
                    // is present.
                    return row.optString("Nombre", row.optString("nombre", id));
                }
            }
        } catch (JSONException ignored) {
            // no synced geofences
        }
        // Reached when no row has the id or when the rows fail to parse.
        return id;
    }
}
