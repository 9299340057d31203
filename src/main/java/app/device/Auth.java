/*
 * Holds process-wide static state: mutable session token and SMS-alert fields, plus a storage root
 * that prefers external app files.
 */
package app.device;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.File;

/** Session token for URLs built by hand (kept current by AppData), the SMS-alert flag and the storage root. */
public class Auth {

    public static String token;
    public static boolean showSmsAlert;

    public static String storageDir() {
        File dir = RenvaTroApplication.getInstance().getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal files
        // are the fallback; the path is always absolute.
        return (dir != null ? dir : RenvaTroApplication.getInstance().getFilesDir()).getAbsolutePath();
    }
}
