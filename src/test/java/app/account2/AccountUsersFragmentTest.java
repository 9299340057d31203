/*
 * Checks the users module of an account. Each row reads "name (code)", followed by " | type" only
 * when the user has a type label. A failed load must show the connection-error toast and leave the
 * pull-to-refresh spinner stopped.
 */
package app.account2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The account's users, "name (code)" with the type label. */
@RunWith(RobolectricTestRunner.class)
public class AccountUsersFragmentTest {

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
    public void listsUsersWithCodeAndType() {
        View view = AccountScreens.view(AccountScreens.open(server, "Usuarios"));
        ListView list = view.findViewById(R.id.list);
        // The adapter is set asynchronously, so the test waits until it exists and holds both
        // users before reading the rows.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The second user has no type label, so its row ends after the code with no " | " part.
        assertEquals(Arrays.asList("Ana Pérez (5) | Normal", "Carlos Gómez (12)"), AccountScreens.rows(list));
        assertEquals("Usuarios", AccountScreens.text(view, R.id.text_title));
    }

    @Test
    public void serverErrorShowsToastAndStopsTheSpinner() {
        View view = AccountScreens.view(AccountScreens.open(server, "Cuenta Demo", "Usuarios", true));
        AccountScreens.connectionErrorToast();
        // If the spinner stayed on after the error, the screen would look as if it were still
        // loading.
        assertTrue(!((SwipeRefreshLayout) view.findViewById(R.id.swipeContainer)).isRefreshing());
    }
}
