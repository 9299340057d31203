/*
 * Reads and writes enrolment and login flags and strings in the private preferences file CONFIG.
 * Every call opens the file through the application instance. Writes use apply(), which updates
 * memory at once and saves to disk in the background.
 */
package state;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** Enrolment and login flags in the shared preferences file "CONFIG" (TERMS, CONFIG_FINISHED, ...). */
public class AppState {

    private static SharedPreferences prefs() {
        return RenvaTroApplication.getInstance().getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    }

    /**
     * All boolean setters share this helper, so each flag is one key in the same file.
     */
    private static void put(String key, boolean value) { prefs().edit().putBoolean(key, value).apply(); }

    public static void setTermsRequired(boolean required) { put("TERMS", required); }
    public static void setConfigFinished(boolean finished) { put("CONFIG_FINISHED", finished); }
    public static void setLoggedIn(boolean loggedIn) { put("LOGGED_IN", loggedIn); }
    public static void setGeofencesUpdated(boolean updated) { put("GEOFENCES_UPDATED", updated); }

    public static String getAcceptedLicense() { return prefs().getString("ACCEPTED_LICENSE", ""); }
    public static void setAcceptedLicense(String license) { prefs().edit().putString("ACCEPTED_LICENSE", license).apply(); }

    /** The dealer of the last login, sent with the next one. */
    public static String getDealer() { return prefs().getString("DEALER", ""); }
    public static void setDealer(String dealer) { prefs().edit().putString("DEALER", dealer).apply(); }

    /**
     * Removes every key in the file, including the licence and dealer. Afterwards the string
     * getters return their empty-string defaults.
     */
    public static void clear() { prefs().edit().clear().apply(); }
}
