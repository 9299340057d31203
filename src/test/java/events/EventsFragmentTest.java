/*
 * Covers a member's event history in the groups screen against a local backend. event() inserts
 * rows into the server's recepcion table, timestamped a given number of milliseconds before now.
 * openEvents() shows the groups host and goes from a member to its events list, and the tests wait
 * for the list adapter to settle. events() switches the period filter and counts non-header rows.
 * restore() replaces the shown fragment with a new EventsFragment given the old one's arguments
 * and saved state. host is set by openEvents, so the helpers that read it only work after it.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import backend.BackendServer;
import bf.FragmentNavigator;
import json.JsonParser;
import testsupport.AccountScreens;
import testsupport.Enrolment;
import testsupport.GroupsHost;
import testsupport.TestBackend;

/** A member's event history, opened from the member panel. */
@RunWith(RobolectricTestRunner.class)
public class EventsFragmentTest {

    private BackendServer server;
    private GroupsHost.Host host;

    @Before
    public void setUp() {
        server = TestBackend.start();
        GroupsHost.login(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every row shares account 100 and the same display name. user decides whose history it
     * belongs to, ago is subtracted from now, and alert 1 is what the emergency filter keeps.
     */
    private void event(String user, long ago, String description, int alert) {
        JsonObject row = new JsonObject();
        row.addProperty("CuentaId", 100);
        row.addProperty("rec_iusuario", user);
        // The date is written with JsonParser.DATE_FORMAT in Locale.US, the form the app parses
        // from server rows.
        row.addProperty("fechaHora", new SimpleDateFormat(JsonParser.DATE_FORMAT, Locale.US).format(new Date(System.currentTimeMillis() - ago)));
        row.addProperty("descripcion", description);
        row.addProperty("alerta", alert);
        row.addProperty("cNombre", "Carlos Gómez");
        server.store.insert("recepcion", row);
    }

    private ListView openEvents(String member) {
        host = GroupsHost.show(server, 4);
        GroupsHost.click(GroupsHost.waitForText(host, member));
        GroupsHost.click(GroupsHost.waitForText(host, "Eventos"));
        return host.findViewById(R.id.listEventos);
    }

    @Test
    public void historyGroupsTheMembersEventsByDayAndFiltersEmergencies() {
        event("8", 1_000, "Pánico", 1);
        event("8", 2_000, "Llegada a casa", 0);
        // Two days back lands on another day, so the list gains a second header.
        event("8", 2 * 86_400_000L, "Salida", 0);
        event("7", 1_000, "Evento de Ana", 0);
        ListView list = openEvents("Carlos Gómez");
        GroupsHost.waitForText(host, "Carlos Gómez");
        // Five rows are expected: this member's three events plus two day headers. The other
        // user's row is not shown.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        assertEquals(true, ((com.renvatro.android.smartpanicsNG.domain.model.EventItem) list.getAdapter().getItem(0)).isHeader());
        GroupsHost.waitForText(host, "Pánico");
        GroupsHost.waitForText(host, "Llegada a casa");
        GroupsHost.waitForText(host, "Usuario: Carlos Gómez");
        assertNull(GroupsHost.find(host.tab.requireView(), "Evento de Ana"));

        GroupsHost.click(host.findViewById(R.id.ivEmergencia));
        // The emergency filter keeps only the alert-1 row and its header, 2 rows.
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 2);
        GroupsHost.waitForText(host, "Pánico");
    }

    /** The events shown once the period choice has reloaded the list. */
    private int events(ListView list, int choice) {
        host.findViewById(R.id.ivFiltro).performClick();
        host.findViewById(choice).performClick();
        // The old adapter is remembered so the wait ends only once the reload has set a new one.
        Object blank = list.getAdapter();
        TestBackend.idleUntil(() -> list.getAdapter() != blank);
        int events = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Headers add 0 and events add 1, so the total counts events alone.
            events += ((com.renvatro.android.smartpanicsNG.domain.model.EventItem) list.getAdapter().getItem(i)).isHeader() ? 0 : 1;
        }
        return events;
    }

    @Test
    public void periodChoicesLimitOrNarrowTheHistory() {
        for (int i = 1; i <= 25; i++) {
            event("8", i * 1000L, "Reciente " + i, 0);
        }
        Calendar tonight = Calendar.getInstance();
        tonight.set(Calendar.HOUR_OF_DAY, 23);
        tonight.set(Calendar.MINUTE, 59);
        tonight.set(Calendar.SECOND, 59);
        // ago is negative here, so this row is dated tonight at 23:59:59, later than now.
        event("8", System.currentTimeMillis() - tonight.getTimeInMillis(), "Más tarde hoy", 0);
        ListView list = openEvents("Carlos Gómez");
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The 100-event choice shows all 26 rows. The current-month choice gives 25, and the only
        // row that differs from the others is the one dated later tonight. The 20-event choice
        // caps the list at 20.
        assertEquals(26, events(list, R.id.rb100eventos));
        assertEquals(25, events(list, R.id.rbMesCurso));
        assertEquals(20, events(list, R.id.rb20eventos));
    }

    /** The member's history saved and shown again in a new screen, as the system restores it; its list. */
    private ListView restore() {
        FragmentManager manager = host.tab.getChildFragmentManager();
        Fragment shown = manager.findFragmentById(R.id.flGroupContent);
        EventsFragment restored = new EventsFragment();
        restored.setArguments(shown.getArguments());
        // saveFragmentInstanceState captures the state the system would keep, so the new fragment
        // starts as if it had been restored.
        restored.setInitialSavedState(manager.saveFragmentInstanceState(shown));
        manager.beginTransaction().replace(R.id.flGroupContent, restored).commitNow();
        return restored.requireView().findViewById(R.id.listEventos);
    }

    /** The list scrolled to its last row, as the user does to load the next page. */
    private static void scrollToEnd(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the last row brings the list to its end, which is what requests the next page.
        // The 100 ms idle lets that request run.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aRestoredHistoryPagesOnAndAFailedPageIsAskedForAgain() {
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        for (int i = 1; i <= 35; i++) {
            // Each row is dated i seconds before today's noon hour, so all 35 share one day
            // header.
            event("8", System.currentTimeMillis() - noon.getTimeInMillis() + i * 1000L, "Evento " + i, 0);
        }
        ListView first = openEvents("Carlos Gómez");
        // The first page holds 30 events plus one header, 31 rows.
        TestBackend.idleUntil(() -> first.getAdapter() != null && first.getAdapter().getCount() == 31);
        ListView list = restore();
        // With the login cleared the next-page request fails with the connection-error toast.
        // Logging in again and scrolling once more fetches the page: 35 events plus a header, 36
        // rows.
        RenvaTroApplication.getSession().clearLogin();
        scrollToEnd(list);
        AccountScreens.connectionErrorToast();
        Enrolment.login("Ana Pérez", "1155550000");
        scrollToEnd(list);
        TestBackend.idleUntil(() -> list.getCount() == 36);
        // Restoring a second time still shows 36 rows, so pages loaded after a restore survive
        // saved state.
        assertEquals(36, restore().getCount());
    }

    @Test
    public void memberWithoutEventsSeesTheEmptyLabel() {
        openEvents("Lucía Pérez");
        GroupsHost.waitForText(host, host.getString(R.string.no_events));
    }
}
