/*
 * A single static hook that clears the stored login in the data manager. No network call or
 * re-login happens here.
 */
package eh;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** Forgets the current session before the phone connects with newly scanned server data. */
public class ConnectionReset {

    public static void reset() {
        RenvaTroApplication.getDataManager().clearLogin();
    }
}
