/*
 * Forwards enrolment values to the application's server-settings and connection-config objects and
 * stores nothing itself, so each read sees whatever those objects hold at that moment.
 */
package prefs;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** The enrolment server and the name and phone typed or scanned at enrolment. */
public class Preferences {

    public static void setServerUrl(String url) { RenvaTroApplication.getServerSettings().setServerUrl(url); }
    /**
     * The port stays text as given, e.g. the "8080" of a scanned code; no number check is made
     * here.
     */
    public static void setServerPort(String port) { RenvaTroApplication.getServerSettings().setServerPort(port); }
    public static String getName() { return RenvaTroApplication.getConnectionConfig().getName(); }
    public static String getPhone() { return RenvaTroApplication.getConnectionConfig().getPhone(); }
    public static void setName(String name) { RenvaTroApplication.getConnectionConfig().setName(name); }
    public static void setPhone(String phone) { RenvaTroApplication.getConnectionConfig().setPhone(phone); }
}
