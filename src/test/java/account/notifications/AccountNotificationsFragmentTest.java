/*
 * Drives the account's Notificaciones screen under Robolectric against a backend that is started
 * fresh for each test and stopped after it. One test checks that the list shows two rows, SMS
 * before mail, and that tapping a row fills a detail panel which its close label hides. Another
 * stores a queue row whose destino is a JSON array, expects the retry layout, then deletes that
 * row and retries. The last test opens the screen with the error flag and expects the
 * connection-error toast.
 */
package account.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testsupport.AccountScreens.text;

import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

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

/** The account's SMS queue (not the discarded ones) then its mail program; a row's detail panel. */
@RunWith(RobolectricTestRunner.class)
public class AccountNotificationsFragmentTest {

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
    public void listsSmsThenMailsAndShowsTheDetail() {
        View view = AccountScreens.view(AccountScreens.open(server, "Notificaciones"));
        ListView list = view.findViewById(R.id.list);
        // The adapter fills only after the backend answers, so the test idles until both rows are
        // present instead of asserting at once.
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("SMS | 1155550000 | Alarma de robo en Cuenta Demo", "Correo | ana@example.com | Resumen mensual de eventos"),
                AccountScreens.rows(list));

        // Position 1 is the mail row; the list's item-click listener is reached even though no row
        // view is passed.
        list.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_detail).getVisibility());
        assertEquals("Resumen mensual de eventos", text(view, R.id.labelAsunto));
        assertEquals("Destino: ana@example.com", text(view, R.id.labelDestino));
        view.findViewById(R.id.labelClose).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.layout_detail).getVisibility());
        // After the panel is closed, tapping position 0 reopens it with the SMS row's subject, so
        // the panel is filled again on each tap.
        list.performItemClick(null, 0, 0);
        assertEquals("Alarma de robo en Cuenta Demo", text(view, R.id.labelAsunto));
    }

    /** A queue row sent to two phones, which the list cannot read: the retry layout, then the list once it is gone. */
    @Test
    public void anUnreadableQueueOffersRetry() {
        JsonObject row = new JsonObject();
        row.addProperty("CuentaId", 100);
        row.addProperty("estado", 1);
        JsonArray phones = new JsonArray();
        phones.add("1155550000");
        phones.add("1155550001");
        row.add("destino", phones);
        // The insert returns the stored object with its generated Id, which is kept so that the
        // same row can be deleted before the retry.
        String id = server.store.insert("smsqueue", row).get("Id").getAsString();
        View view = AccountScreens.view(AccountScreens.open(server, "Notificaciones"));
        TestBackend.idleUntil(() -> view.findViewById(R.id.layoutReintentar).getVisibility() == View.VISIBLE);
        // Once the retry layout is showing, the refresh spinner must have stopped, so a failed
        // load does not leave it running.
        assertFalse(((SwipeRefreshLayout) view.findViewById(R.id.swipeContainer)).isRefreshing());

        server.store.delete("smsqueue", id);
        view.findViewById(R.id.buttonReintentar).performClick();
        ListView list = view.findViewById(R.id.list);
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.GONE, view.findViewById(R.id.layoutReintentar).getVisibility());
    }

    @Test
    public void serverErrorShowsToast() {
        AccountScreens.open(server, "Cuenta Demo", "Notificaciones", true);
        AccountScreens.connectionErrorToast();
    }
}
