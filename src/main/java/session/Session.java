/*
 * Static shortcuts that each read one value from the application's session object on every call.
 * Nothing is cached here, so each call reflects the login reply the session holds at that moment.
 */
package session;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import model.LoginResponse;

/** The current session, read from the saved login reply; the tracking values are the defaults of a device's config. */
public class Session {

    public static LoginResponse getLoginResponse() { return RenvaTroApplication.getSession().getLoginResponse(); }
    public static String getToken() { return RenvaTroApplication.getSession().getToken(); }
    public static String getTelIdKey() { return RenvaTroApplication.getSession().getTelIdKey(); }
    public static String getPhoneId() { return RenvaTroApplication.getSession().getPhoneId(); }
    public static int getUserType() { return RenvaTroApplication.getSession().getUserType(); }
    public static String getImageBaseURL() { return RenvaTroApplication.getSession().getImageBaseURL(); }
    /**
     * These tracking values are the same session values TrackingPreferences falls back to when the
     * phone has no saved setting of its own.
     */
    public static int getTrackingEnabled() { return RenvaTroApplication.getSession().getTrackingEnabled(); }
    public static int getTrackingDistance() { return RenvaTroApplication.getSession().getTrackingDistance(); }
    public static int getTrackingTime() { return RenvaTroApplication.getSession().getTrackingTime(); }
    public static int getSpeedMax() { return RenvaTroApplication.getSession().getSpeedMax(); }
    public static boolean getBatteryControl() { return RenvaTroApplication.getSession().getBatteryControl(); }
    public static boolean getHeartBeatControl() { return RenvaTroApplication.getSession().getHeartBeatControl(); }
}
