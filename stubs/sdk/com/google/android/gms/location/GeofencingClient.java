// Stand-in for com.google.android.gms.location.GeofencingClient (Play services can't run under Robolectric): geofences kept in memory per application.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {
    // One store per Application, as Play services keeps one set per app: request id -> geofence and its PendingIntent.
    private static final Map<Context, Map<String, Pair<Geofence, PendingIntent>>> STORE = new WeakHashMap<>();
    private final Map<String, Pair<Geofence, PendingIntent>> geofences;

    GeofencingClient(Context context) {
        synchronized (STORE) {
            geofences = STORE.computeIfAbsent(context.getApplicationContext(), k -> new LinkedHashMap<>());
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (STORE) {
            // Geofences are only recorded here: no location is watched and the PendingIntent is
            // never sent, whereas Play services sends it on each transition.
            for (Geofence geofence : request.getGeofences()) geofences.put(geofence.getRequestId(), Pair.create(geofence, pendingIntent));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (STORE) {
            geofences.values().removeIf(entry -> entry.second.equals(pendingIntent));
        }
        return Tasks.forResult(null);
    }

    /** Not in the real API: the geofences registered now, in the order added. */
    public List<Geofence> getGeofences() {
        List<Geofence> list = new ArrayList<>();
        synchronized (STORE) {
            for (Pair<Geofence, PendingIntent> entry : geofences.values()) list.add(entry.first);
        }
        return list;
    }
}
