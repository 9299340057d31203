/*
 * Opens the zones screen against a TestBackend started for each test. It checks the two zone rows,
 * each showing the description with the code in parentheses, plus a second cell where the zone has
 * one. It also covers the failing-server variant and a stored zone whose description is an object
 * instead of text; both must end in the connection-error toast.
 */
package app.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonParser;
import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The account's zones (no partitions, no zone "0"), by code. */
@RunWith(RobolectricTestRunner.class)
public class AccountZonesFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheAccountsZones() {
        ListView list = AccountScreens.view(AccountScreens.open(server, "Zonas")).findViewById(R.id.list);
        // Waits for exactly two rows, so an extra row, such as a partition or zone "0", would keep
        // the wait from ending.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(List.of("Puerta principal (001) | General", "Cocina (002)"), AccountScreens.rows(list));
    }

    @Test
    public void serverErrorShowsToast() {
        AccountScreens.open(server, "Cuenta Demo", "Zonas", true);
        AccountScreens.connectionErrorToast();
    }

    @Test
    public void unreadableReplyShowsToastAndStopsTheSpinner() {
        // Replaces one stored zone's description with a JSON object, so the reply cannot be read
        // as a list of zones.
        server.store.update("zonas", 2, JsonParser.parseString("{\"descripcion\":{}}").getAsJsonObject());
        View view = AccountScreens.view(AccountScreens.open(server, "Zonas"));
        AccountScreens.connectionErrorToast();
        // The refresh spinner must stop when parsing fails, not only on network errors.
        assertFalse(((SwipeRefreshLayout) view.findViewById(R.id.swipeContainer)).isRefreshing());
    }
}
