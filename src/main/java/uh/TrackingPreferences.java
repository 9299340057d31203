/*
 * Keeps this phone's own tracking settings in the private file TRACKING. The enabled mode,
 * distance and time fall back to the session's login values when unset.
 */
package uh;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * This phone's tracking settings (file "TRACKING"): mode 0 unavailable, 1 available and off, 2 on;
 * distance (m) and time (min) between reports; hide mode (no reports). Unset values come from the
 * login settings.
 */
public class TrackingPreferences {

    private static SharedPreferences prefs() {
        return RenvaTroApplication.getInstance().getSharedPreferences("TRACKING", Context.MODE_PRIVATE);
    }

    /**
     * Until a setter writes the key, each read returns the current session value; after that the
     * saved value wins over any later login. Example: with no ENABLED key and a session mode of 1,
     * this returns 1; after setTrackingEnabled(2) it returns 2.
     */
    public static int getTrackingEnabled() { return prefs().getInt("ENABLED", RenvaTroApplication.getSession().getTrackingEnabled()); }
    public static int getDistance() { return prefs().getInt("DISTANCE", RenvaTroApplication.getSession().getTrackingDistance()); }
    public static int getTrackingTime() { return prefs().getInt("TIME", RenvaTroApplication.getSession().getTrackingTime()); }
    /**
     * Hide mode has no session default and stays off until setHidden(true).
     */
    public static boolean isHideMode() { return prefs().getBoolean("HIDDEN", false); }

    public static void setTrackingEnabled(int mode) { prefs().edit().putInt("ENABLED", mode).apply(); }
    public static void setTrackingDistance(int meters) { prefs().edit().putInt("DISTANCE", meters).apply(); }
    public static void setTrackingTime(int minutes) { prefs().edit().putInt("TIME", minutes).apply(); }
    public static void setSpeedMax(int speed) { prefs().edit().putInt("SPEED_MAX", speed).apply(); }
    public static void setBatteryControl(boolean on) { prefs().edit().putBoolean("BATTERY", on).apply(); }
    public static void setHeartBeatControl(boolean on) { prefs().edit().putBoolean("HEARTBEAT", on).apply(); }
    public static void setHidden(boolean hidden) { prefs().edit().putBoolean("HIDDEN", hidden).apply(); }
}
