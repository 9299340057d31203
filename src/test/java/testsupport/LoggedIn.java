/*
 * Sets the application's testMode flag, then logs in through Enrolment.login, which saves the
 * reply as the user. The flag is set first so it is already in place during the login.
 */
package testsupport;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/** Logs the phone in on the backend stand-in (fixed test IMEI) and keeps the session, as enrolment does. */
public final class LoggedIn {

    private LoggedIn() {
    }

    public static void as(String name, String phone) {
        RenvaTroApplication.testMode = true;
        Enrolment.login(name, phone);
    }
}
