/*
 * Checks the syncs that run after a login. The test logs in through a RequestRunner and stores the
 * reply in the data manager and session. It then runs SyncTask, ContactSync and DataSync one after
 * another against the test backend, and reads back what each one stored. A shared recorder
 * collects every callback in order, so a test can wait on the number of results before the next
 * step. Two more tests cover a sync run with no session, and an account login whose group must
 * match.
 */
package le;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.login.Credentials;
import backend.BackendServer;
import executors.ExecutorProvider;
import login.AccountRequestRunner;
import model.LoginResponse;
import notificationcounters.NotificationCounters;
import request.AccountCredentials;
import requests.RequestRunner;
import schedulers.IoScheduler;
import testsupport.TestBackend;
import ui.ApiCallback;

/** The syncs after a login: modules and contacts of the account and geofences of this phone are stored. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private BackendServer server;
    /**
     * Holds section numbers or "error" in the order the callbacks arrive. Tests wait on its size,
     * so each sync must report exactly once.
     */
    private final List<Object> results = new ArrayList<>();

    /**
     * Adds the updated section number on success and the literal "error" on failure, so a test can
     * compare the whole run with one list.
     */
    private final MenuCallbacks recorder = new MenuCallbacks() {
        @Override
        public void onSectionUpdated(int section) {
            results.add(section);
        }

        @Override
        public void onError() {
            results.add("error");
        }
    };

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the credentials, runs the request and blocks until onSuccess fills the one-slot array.
     * The array is needed because the anonymous callback can only write to an effectively final
     * holder. Only onSuccess is overridden, so a failed login never fills the slot.
     */
    private LoginResponse login(RequestRunner runner, Credentials credentials) {
        LoginResponse[] reply = new LoginResponse[1];
        runner.setCredentials(credentials);
        runner.execute(new ApiCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse value) {
                reply[0] = value;
            }
        });
        TestBackend.idleUntil(() -> reply[0] != null);
        return reply[0];
    }

    @Test
    public void syncsStoreModulesMenuContactsAndGeofences() throws Exception {
        LoginResponse reply = login(new RequestRunner(IoScheduler.get(), ExecutorProvider.get()), new Credentials("Ana Pérez", "1155550000"));
        // The syncs read the session, so the login reply and an empty module set must be stored
        // before any sync starts.
        RenvaTroApplication.getDataManager().setLoginResponse(reply, false);
        RenvaTroApplication.getSession().setModules(new LoginResponse.Modules(), new ArrayList<>());
        // Seeds a geofence tied to this device's IMEI, which DataSync is expected to return as the
        // only GEOFENCES row.
        server.store.insert("smarttrackgeofense", com.google.gson.JsonParser.parseString("{\"Nombre\":\"Casa\",\"Imei\":\""
                + RenvaTroApplication.getDevice().getImei() + "\"}").getAsJsonObject());

        // Each sync starts only after the previous one has reported. The order 1, 2, 3 in the
        // results therefore matches the order of the calls.
        new SyncTask().load(recorder);
        TestBackend.idleUntil(() -> results.size() == 1);
        new ContactSync().load(recorder);
        TestBackend.idleUntil(() -> results.size() == 2);
        new DataSync().load(recorder);
        TestBackend.idleUntil(() -> results.size() == 3);

        assertEquals(List.of(1, 2, 3), results);
        assertEquals(1, awcc.AlarmState.getState());
        assertEquals(1, new NotificationCounters().getCommandsCount());
        assertEquals("MI ENTORNO", RenvaTroApplication.prefs().getMainMenuItems().get(0).getTitle());
        assertEquals(2, new JSONArray(RenvaTroApplication.getSession().getSyncedRows("CONTACTS")).length());
        JSONArray geofences = new JSONArray(RenvaTroApplication.getSession().getSyncedRows("GEOFENCES"));
        assertEquals(1, geofences.length());
        assertEquals("Casa", geofences.getJSONObject(0).getString("Nombre"));
    }

    @Test
    public void syncWithoutSessionFails() {
        // No login was stored in this test, so the sync reports onError instead of a section.
        new ContactSync().load(recorder);
        TestBackend.idleUntil(() -> results.size() == 1);
        assertEquals(List.of("error"), results);
    }

    @Test
    public void accountLoginNeedsTheUsersAccountAndGroup() {
        LoginResponse ok = login(new AccountRequestRunner(IoScheduler.get(), ExecutorProvider.get()),
                new AccountCredentials("Ana Pérez", "1155550000", "100", "5"));
        assertEquals(100, ok.getAccount().getId());
        // The same user with group "6" instead of "5" still gets a reply, but getAccount() is null
        // rather than the login failing.
        LoginResponse wrongGroup = login(new AccountRequestRunner(IoScheduler.get(), ExecutorProvider.get()),
                new AccountCredentials("Ana Pérez", "1155550000", "100", "6"));
        assertNull(wrongGroup.getAccount());
    }
}
