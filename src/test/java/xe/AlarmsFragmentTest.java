package xe;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.login.Credentials;
import backend.BackendServer;
import executors.ExecutorProvider;
import model.LoginResponse;
import requests.RequestRunner;
import schedulers.IoScheduler;
import testsupport.TestBackend;
import ui.ApiCallback;

/** J50 (the tab's part): the MY ALARMS entries of the account, each handed to the host by its kind. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsFragmentTest {

    /** Stands in for HomeActivity, which hosts the tab and acts on the entries. */
    public static class Host extends FragmentActivity implements AlarmsFragment.AlarmActionListener {
        final List<String> actions = new ArrayList<>();

        @Override public void onAlarmUrlClick(AlarmItem item) { actions.add("url " + item.getUrl()); }
        @Override public void onAlarmCallClick(AlarmItem item) { actions.add("call " + item.getPhone()); }
        @Override public void onAlarmComposeClick(AlarmItem item) { actions.add("compose " + item.getAlertCode()); }
    }

    private BackendServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private Host open(String myAlarms) {
        server = TestBackend.start();
        JsonObject config = server.store.get("accounts", 100).getAsJsonObject("config");
        config.add("myAlarms", JsonParser.parseString(myAlarms));
        JsonObject changes = new JsonObject();
        changes.add("config", config);
        server.store.update("accounts", 100, changes);
        LoginResponse[] reply = new LoginResponse[1];
        RequestRunner runner = new RequestRunner(IoScheduler.get(), ExecutorProvider.get());
        runner.setRequest(new Credentials("Ana Pérez", "1155550000"));
        runner.execute(new ApiCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse value) {
                reply[0] = value;
            }
        });
        TestBackend.idleUntil(() -> reply[0] != null);
        RenvaTroApplication.getDataManager().setLoginResponse(reply[0], false);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AlarmsFragment()).commitNow();
        return host;
    }

    @Test
    public void eachEntryGoesToItsAction() {
        Host host = open("[{\"name\":\"Portal vecinal\",\"url\":\"http://127.0.0.1/portal\"},"
                + "{\"name\":\"Central\",\"phone\":\"1140004000\"},{\"name\":\"Emergencia médica\",\"alertCode\":\"EM\"}]");
        ListView list = host.findViewById(R.id.lvMyAlarms);

        assertEquals("Central", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
        for (int i = 0; i < 3; i++) {
            list.performItemClick(null, i, i);
        }

        assertEquals(List.of("url http://127.0.0.1/portal", "call 1140004000", "compose EM"), host.actions);
    }

    @Test
    public void noEntriesSaysSo() {
        Host host = open("[]");

        assertEquals(View.VISIBLE, host.findViewById(R.id.tvNoAlarms).getVisibility());
    }
}
