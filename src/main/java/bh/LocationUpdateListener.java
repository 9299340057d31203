/*
 * Receives either a full location fix or a notice that none is available.
 */
package bh;

import ah.LocationTracker;

/** A fix in detail (longitude first), or word that none can be had. */
public interface LocationUpdateListener {
    /**
     * Longitude comes before latitude, so implementers must not swap them.
     */
    void onLocationUpdate(LocationTracker tracker, double longitude, double latitude, float accuracy, String gps, float speed, float bearing);

    void onNoLocationsFound();
}
