/*
 * Pairs a fixed vehicle with a mutable visibility value, so the list can hide or show a vehicle
 * without replacing its entry.
 */
package app.vehicle.model;

import com.renvatro.android.smartpanicsNG.domain.awcc.MobileDevice;

/** A vehicle in the show/hide list, with its View visibility. */
public class MovilItem {
    private final MobileDevice movil;
    private int visibility;

    public MovilItem(MobileDevice movil, int visibility) {
        this.movil = movil;
        this.visibility = visibility;
    }

    public MobileDevice getMovil() { return movil; }
    public int getVisibility() { return visibility; }
    public void setVisibility(int visibility) { this.visibility = visibility; }
}
