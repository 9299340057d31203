package queue;

import backend.BackendServer;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** Starts the backend stand-in and logs the seeded user in, as enrolment leaves the app. */
public final class AlarmTestSupport {

    private AlarmTestSupport() {
    }

    public static BackendServer startLoggedIn() {
        BackendServer server = TestBackend.start();
        login();
        return server;
    }

    /** Logs the seeded user in again (after a test changed the user's stored record). */
    public static void login() {
        Enrolment.login("Ana Pérez", "1155550000");
    }
}
