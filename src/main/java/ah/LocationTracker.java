/*
 * A tracker holds one LocationManager and one listener object, updates, which it registers with
 * every enabled provider among GPS and network. start keeps those registrations until stop.
 * requestLocation sets oneShot, so the first report, either the last known fix or a fresh update,
 * removes them. Each call checks permission, then providers, and on a screen may open the prompt
 * or the settings and return false; the caller must call again after that result. Reports come on
 * the main thread: updates use the main looper, and the last known fix is posted to a main
 * handler.
 */
package ah;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Locale;

import app.device.AlarmTypes;
import bh.LocationUpdateListener;

/**
 * Position fixes from the phone's GPS and network providers, every interval ms while started, or
 * one fix on request. On a screen (not in background use) a missing location permission is asked
 * for (request 34) and, with every provider off, the location settings are opened (request 1).
 */
public class LocationTracker {
    public static final int PERMISSION_REQUEST = 34, SETTINGS_REQUEST = 1;

    /** The one method the tracker calls; the nested listener types below are the names callers use. */
    public interface OnLocationListener {
        void onLocationUpdate(Location location);
    }

    /**
     * Lets a caller implement onLocationChanged instead; if it is left unimplemented, fixes are
     * dropped.
     */
    public interface LocationListener2 extends OnLocationListener {
        default void onLocationUpdate(Location location) { onLocationChanged(location); }

        default void onLocationChanged(Location location) { }
    }

    /**
     * It has the same single method as OnLocationListener, so a lambda fits.
     */
    public interface Callback extends OnLocationListener { }

    /**
     * Sends each fix to onLocationReceived, which implementers must supply.
     */
    public interface Listener extends OnLocationListener {
        default void onLocationUpdate(Location location) { onLocationReceived(location); }

        void onLocationReceived(Location location);
    }

    /**
     * These providers are asked for updates; the passive provider is only read for a last known
     * fix.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Context context;
    private final OnLocationListener listener;
    private final long interval;
    private final boolean background;
    private final LocationManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by requestLocation; cleared by start and by the first report after a one-shot request.
     */
    private boolean oneShot;
    /**
     * A single fixed listener object lets stop remove exactly the registrations that listen made.
     */
    private final LocationListener updates = this::report;

    public LocationTracker(Context context, OnLocationListener listener, long interval, boolean background) {
        this.context = context;
        this.listener = listener;
        this.interval = interval;
        this.background = background;
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns true when GPS or network is enabled; a disabled provider is never registered.
     */
    public boolean canTrack() {
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either permission is enough. If neither is granted, a screen gets the system prompt and
     * false returns at once; the answer arrives later at that activity's permission result, not
     * here.
     */
    private boolean allowed() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (!background && context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST);
        }
        return false;
    }

    @SuppressWarnings("MissingPermission")
    public void start() {
        oneShot = false;
        listen();
    }

    @SuppressWarnings("MissingPermission")
    private boolean listen() {
        if (!allowed()) {
            return false;
        }
        // Permission is checked before providers, so the settings screen opens only once
        // permission is granted.
        if (!canTrack()) {
            if (!background && context instanceof Activity) {
                ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), SETTINGS_REQUEST);
            }
            return false;
        }
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                // A minimum distance of 0 means updates arrive every interval even when the phone
                // has not moved. Registering the same listener again replaces that provider's
                // earlier request instead of adding a second one.
                manager.requestLocationUpdates(provider, interval, 0f, updates, Looper.getMainLooper());
            }
        }
        return true;
    }

    public void stop() {
        manager.removeUpdates(updates);
    }

    /** One fix: the last known position at once, else the next update. False when none can come. */
    @SuppressWarnings("MissingPermission")
    public boolean requestLocation() {
        // This is set before listen, so an update that arrives through the new registrations
        // already counts as the one shot.
        oneShot = true;
        if (!listen()) {
            return false;
        }
        Location last = lastKnown();
        // With no stored fix, the answer waits for the first update from an enabled provider;
        // nothing here times out.
        if (last != null) {
            // The report is posted rather than called, so true is returned first. The report then
            // removes the updates just requested.
            main.post(() -> report(last));
        }
        return true;
    }

    @SuppressWarnings("MissingPermission")
    private Location lastKnown() {
        Location best = null;
        // Passive is included because it can hold fixes other apps received. The newest by time
        // wins, e.g. a network fix at time 200 beats a GPS fix at time 100.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    private void report(Location location) {
        // Updates stop before the listener is told, so one request yields one report; after start,
        // reports keep coming.
        if (oneShot) {
            oneShot = false;
            stop();
        }
        if (listener != null) {
            listener.onLocationUpdate(location);
        }
    }

    /** One fix for a screen, reported to the listener, or to the screen itself when it listens and none is given. */
    public static void requestLocation(Activity activity, LocationUpdateListener listener) {
        // An explicit listener wins. Otherwise the activity is used if it implements
        // LocationUpdateListener; failing both, fixes are dropped.
        LocationUpdateListener target = listener != null ? listener
                : activity instanceof LocationUpdateListener ? (LocationUpdateListener) activity : null;
        // A one-element array lets the lambda reach its own tracker, which is assigned only after
        // the lambda is created.
        LocationTracker[] tracker = new LocationTracker[1];
        tracker[0] = new LocationTracker(activity, location -> {
            if (target != null) {
                // Longitude goes first, then latitude. A null provider is sent as an empty string;
                // other names are upper-cased with a fixed locale, so the phone's language does
                // not change them.
                target.onLocationUpdate(tracker[0], location.getLongitude(), location.getLatitude(), location.getAccuracy(),
                        location.getProvider() == null ? "" : location.getProvider().toUpperCase(Locale.US), location.getSpeed(), location.getBearing());
            }
        }, AlarmTypes.LOCATION, false);
        // False means permission or providers were missing, though the prompt or the settings
        // screen may already have been started.
        if (!tracker[0].requestLocation() && target != null) {
            target.onNoLocationsFound();
        }
    }
}
