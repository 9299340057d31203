// Stand-in for com.google.android.gms.location.GeofencingEvent (Play services can't run under Robolectric): the transition a geofence PendingIntent delivers.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    /** Not in the real API: the extras a transition intent carries here (transition type, request ids of the geofences). */
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";

    private final int transition;
    private final List<Geofence> geofences = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
    }

    /** Null when the intent carries no geofence transition. */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null || !intent.hasExtra(EXTRA_TRANSITION) ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return transition == -1;
    }

    public int getErrorCode() {
        return hasError() ? 1000 : 0;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return new ArrayList<>(geofences);
    }
}
