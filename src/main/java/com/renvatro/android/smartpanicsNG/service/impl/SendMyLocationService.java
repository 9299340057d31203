/*
 * Runs on a WorkManager background thread. It takes the freshest fix that the location service has
 * cached, preferring GPS over the network provider. It then wraps that fix in a "TRK" event packet
 * and hands it to the shared packet queue. The work reports success as soon as the packet is
 * queued.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.device.UrlParams;
import queue.PacketBuilder;
import queue.PacketQueue;
import queue.PacketUrl;

/** One-time work: reports the phone's last known position to the alarm handler (event "TRK"). */
public class SendMyLocationService extends Worker {

    public SendMyLocationService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    @SuppressWarnings("MissingPermission")
    public Result doWork() {
        Location last = null;
        try {
            LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            // Reads only the cached value and never requests a new fix, so the result can be old
            // or null.
            last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last == null) {
                last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException ignored) {
        }
        // Registers the handler URL with the queue on every run and enqueues the event under the
        // returned id. If permission is missing or neither provider has a fix, last stays null and
        // the packet is built with null.
        long queue = PacketQueue.getInstance().register(new PacketUrl("/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true)));
        PacketQueue.getInstance().enqueue(PacketBuilder.event(getApplicationContext(), "TRK", last, null), queue);
        return Result.success();
    }
}
