/*
 * Gives the alarm tests shared setup: it starts the test backend and logs the seeded user in
 * through Enrolment. It also reads back, from Robolectric's captured log, which contacts were sent
 * an SMS.
 */
package queue;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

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
        // Both startLoggedIn and tests that change the stored user call this, so the login always
        // uses the same seeded credentials.
        Enrolment.login("Ana Pérez", "1155550000");
    }

    /** The contacts texted so far ("name (phone)"), in order, as the app's log records each SMS to a contact. */
    public static List<String> textedContacts() {
        // Takes the text after the marker up to and including the first ')' of each message. For
        // "... SEND SMS TO CONTACT Name (123) ..." that gives "Name (123)". Only messages logged
        // under the RenvaTroLog tag are read.
        String sent = "SEND SMS TO CONTACT ";
        return ShadowLog.getLogsForTag("RenvaTroLog").stream().map(log -> log.msg).filter(msg -> msg.contains(sent))
                .map(msg -> msg.substring(msg.indexOf(sent) + sent.length(), msg.indexOf(')') + 1)).collect(Collectors.toList());
    }
}
