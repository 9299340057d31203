/*
 * An immutable carrier of the chosen beacon. Subscribers read it through getBeacon.
 */
package events;

import beacons.Beacon;

/** Posted on the EventBus when the user picks a beacon. */
public class BeaconEvent {
    private final Beacon beacon;

    public BeaconEvent(Beacon beacon) { this.beacon = beacon; }

    public Beacon getBeacon() { return beacon; }
}
