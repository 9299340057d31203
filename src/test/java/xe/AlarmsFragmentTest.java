package xe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;
import com.renvatro.android.smartpanicsNG.features.talerts.ShowWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import testsupport.Enrolment;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** Home's MY ALARMS tab; each entry opens its page, calls its phone or composes its alert. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsFragmentTest {

    private static final String ENTRIES = "[{\"name\":\"Portal vecinal\",\"url\":\"http://127.0.0.1/portal?u={username}\"},"
            + "{\"name\":\"Central\",\"phone\":\"1140004000\"},{\"name\":\"Emergencia médica\",\"alertCode\":\"EM\",\"icon\":\"EM\",\"color\":-65536}]";
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HomeActivity open(String entries) {
        Enrolment.configure(server, "myAlarms", JsonParser.parseString(entries));
        return HomeTabs.open(1);
    }

    @Test
    public void entriesOpenThePageTheCallOrTheAlert() {
        HomeActivity home = open(ENTRIES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ListView list = home.findViewById(R.id.lvMyAlarms);
        assertEquals("Central", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());

        list.performItemClick(null, 0, 0);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(ShowWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("act_my_alarms", page.getStringExtra("from_activity"));
        assertEquals("http://127.0.0.1/portal?u={username}", page.getStringExtra("EXTRA_URL"));

        list.performItemClick(null, 1, 1);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1140004000", call.getDataString());

        list.performItemClick(null, 2, 2);
        Intent compose = shadowOf(home).getNextStartedActivity();
        assertEquals(AlertaComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("EM", compose.getStringExtra("EXTRA_ALERT_CODE"));
        assertEquals("Mis alarmas", compose.getStringExtra("EXTRA_TITLE"));
        assertEquals(-65536, compose.getIntExtra("EXTRA_COLOR", 0));
    }

    @Test
    public void callWithoutThePhonePermissionDoesNothing() {
        HomeActivity home = open(ENTRIES);
        ListView list = home.findViewById(R.id.lvMyAlarms);

        list.performItemClick(null, 1, 1);

        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void noEntriesSaysSo() {
        HomeActivity home = open("[]");

        assertEquals(View.VISIBLE, home.findViewById(R.id.tvNoAlarms).getVisibility());
    }
}
