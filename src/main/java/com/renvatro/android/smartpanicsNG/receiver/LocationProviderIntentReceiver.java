/*
 * Remembers the last GPS state it reported, so repeated provider broadcasts send one event per
 * actual change, and the first broadcast always sends. Events go to the packet queue destination
 * given at creation, and the remembered state lasts only as long as this receiver instance.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import queue.PacketBuilder;
import queue.PacketQueue;

/** Tells the alarm server when the phone's GPS is switched on ("GPSON") or off ("GPSOFF"). */
public class LocationProviderIntentReceiver extends BroadcastReceiver {
    private final long queueId;
    private Boolean gpsOn;

    private LocationProviderIntentReceiver(long queueId) {
        this.queueId = queueId;
    }

    public static BroadcastReceiver create(long queueId) {
        return new LocationProviderIntentReceiver(queueId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean on = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        // gpsOn is null until the first broadcast; after that, a broadcast that finds GPS in the
        // same state sends nothing.
        if (gpsOn == null || gpsOn != on) {
            gpsOn = on;
            PacketQueue.getInstance().enqueue(PacketBuilder.event(context, on ? "GPSON" : "GPSOFF", null, null), queueId);
        }
    }
}
