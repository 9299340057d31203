package geo;

/** A pending address lookup; once cancelled its answer is dropped. */
public class GeocodeRequest {
    private volatile boolean cancelled;

    public void cancel() { cancelled = true; }

    public boolean isCancelled() { return cancelled; }
}
