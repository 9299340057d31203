/*
 * Puts the app in the state of an enrolled phone. login runs the app's own login request against
 * the test BackendServer and saves the reply as the user. enrol adds the connection name, phone
 * and CONFIG flags. configure and modules overwrite chosen keys of one member of account 100's
 * record.
 */
package testsupport;

import android.content.Context;

import com.google.gson.JsonObject;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.login.Credentials;
import backend.BackendServer;
import executors.ExecutorProvider;
import model.LoginResponse;
import requests.RequestRunner;
import schedulers.IoScheduler;
import ui.ApiCallback;

/** A phone enrolled before a test: a login against the stand-in kept as the session, and the CONFIG flags enrolment leaves. */
public final class Enrolment {

    private Enrolment() {
    }

    public static LoginResponse login(String name, String phone) {
        // A one-element array lets the anonymous callback hand its reply back to this method.
        // onNext fills the slot, and idleUntil runs the looper until it is set.
        LoginResponse[] reply = new LoginResponse[1];
        RequestRunner runner = new RequestRunner(IoScheduler.get(), ExecutorProvider.get());
        runner.setCredentials(new Credentials(name, phone));
        runner.execute(new ApiCallback<LoginResponse>() {
            @Override
            public void onNext(LoginResponse value) {
                reply[0] = value;
            }
        });
        TestBackend.idleUntil(() -> reply[0] != null);
        // The saved reply becomes the app's current user, which later screens read as the session.
        RenvaTroApplication.getInstance().saveUser(reply[0], false);
        return reply[0];
    }

    /** The seeded user enrolled; termsPending as after a login whose terms are still to accept. */
    public static LoginResponse enrol(boolean termsPending) {
        LoginResponse reply = login("Ana Pérez", "1155550000");
        RenvaTroApplication.getConnectionConfig().setName("Ana Pérez");
        RenvaTroApplication.getConnectionConfig().setPhone("1155550000");
        // TERMS and CONFIG_FINISHED are always opposite: terms still pending means setup is not
        // finished. commit writes synchronously, so the flags are in place before the next step
        // reads them.
        RenvaTroApplication.getInstance().getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit()
                .putBoolean("TERMS", termsPending).putBoolean("CONFIG_FINISHED", !termsPending).commit();
        return reply;
    }

    /** Sets values of the seeded account's config on the stand-in (as the company would). */
    public static void configure(BackendServer server, Object... pairs) {
        set(server, "config", pairs);
    }

    /** Sets values of the seeded account's modules on the stand-in (what NotificationCounters and the AWCC flags read). */
    public static void modules(BackendServer server, Object... pairs) {
        set(server, "modules", pairs);
    }

    /**
     * Deep-copies the member object, overlays the pairs (even index a String key, odd index a
     * value turned into a Gson tree), and writes the whole member back. Keys not given keep their
     * stored values. For example, configure(server, "a", 1) changes only config.a to 1.
     */
    private static void set(BackendServer server, String member, Object... pairs) {
        JsonObject config = server.store.get("accounts", 100).getAsJsonObject(member).deepCopy();
        for (int i = 0; i < pairs.length; i += 2) {
            config.add((String) pairs[i], new com.google.gson.Gson().toJsonTree(pairs[i + 1]));
        }
        JsonObject changes = new JsonObject();
        changes.add(member, config);
        server.store.update("accounts", 100, changes);
    }
}
