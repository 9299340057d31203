/*
 * Runs a LocationTracker only while tracking mode is 2; its fixes pass through onLocation before
 * report queues them. The synchronized start, stop and isTracking methods share the tracker field.
 * All reports go to one packet queue, which is registered on the first report and reused
 * afterwards.
 */
package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ah.LocationTracker;
import app.device.UrlParams;
import queue.PacketBuilder;
import queue.PacketQueue;
import queue.PacketUrl;
import uh.TrackingPreferences;

/**
 * Periodic position reports while tracking is on (mode 2): a fix every tracking time, reported to
 * the alarm handler (event "TRK") when the phone moved the tracking distance or the time passed,
 * and not in hide mode.
 */
public class TrackingLocationManager {
    private final Context context;
    private LocationTracker tracker;
    private Location lastSent;
    /**
     * Stays -1 until the first report registers the handler URL with PacketQueue.
     */
    private long queueId = -1;

    public TrackingLocationManager(Context context) {
        this.context = context;
    }

    public void startTracking() { startTracking(false); }

    /** Starts when tracking is on; with reportNow the last known position is sent at once. */
    @SuppressWarnings("MissingPermission")
    public synchronized void startTracking(boolean reportNow) {
        // Stopping first means a second start never leaves two trackers running.
        stopTracking();
        if (TrackingPreferences.getTrackingEnabled() != 2) {
            return;
        }
        // Converts minutes to milliseconds, with at least one minute: 0 gives 60000, and 5 gives
        // 300000.
        long interval = Math.max(1, TrackingPreferences.getTrackingTime()) * 60_000L;
        tracker = new LocationTracker(context, this::onLocation, interval, true);
        tracker.start();
        if (reportNow) {
            try {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // The last GPS fix may be old, but it still becomes lastSent, and later fixes are
                // compared with it. A missing permission is caught and skipped.
                Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last != null) {
                    report(last);
                }
            } catch (SecurityException ignored) {
            }
        }
    }

    public synchronized void stopTracking() {
        if (tracker != null) {
            tracker.stop();
            tracker = null;
        }
    }

    public synchronized boolean isTracking() { return tracker != null; }

    private void onLocation(Location location) {
        long minutes = Math.max(1, TrackingPreferences.getTrackingTime()) * 60_000L;
        // Reports when nothing was sent yet, when the fix is at least the preference distance in
        // metres from the last one sent, or when the fixes' timestamps are an interval apart. With
        // 100 and 5 minutes, a fix 50 metres away and 3 minutes later is dropped.
        if (lastSent == null || lastSent.distanceTo(location) >= TrackingPreferences.getDistance()
                || location.getTime() - lastSent.getTime() >= minutes) {
            report(location);
        }
    }

    private void report(Location location) {
        // In hide mode lastSent is left unchanged, so later fixes are still measured from the last
        // one actually sent.
        if (TrackingPreferences.isHideMode()) {
            return;
        }
        lastSent = location;
        if (queueId < 0) {
            queueId = PacketQueue.getInstance().register(new PacketUrl("/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true)));
        }
        PacketQueue.getInstance().enqueue(PacketBuilder.event(context, "TRK", location, null), queueId);
    }
}
