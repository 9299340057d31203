/*
 * Builds the server base URL by joining the configured host and port with a colon; no scheme is
 * added here.
 */
package app.device;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

public class NetworkUtils {

    /** "scheme://host:port" of the app's server. */
    public static String getBaseUrl() {
        return RenvaTroApplication.getServerConfig().getHost() + ":" + RenvaTroApplication.getServerConfig().getPort();
    }
}
