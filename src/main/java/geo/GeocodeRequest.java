/*
 * cancel sets a volatile flag, so the change is visible to other threads at once.
 */
package geo;

/** A pending address lookup, which can be cancelled. */
public class GeocodeRequest {
    private volatile boolean cancelled;

    public void cancel() { cancelled = true; }
}
