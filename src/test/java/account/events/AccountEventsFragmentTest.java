/*
 * Robolectric tests that drive the account events report through AccountsFragment against a local
 * test backend, which is started before each test and stopped after it. The helpers open the
 * report for a named account, rerun an action until the list reaches an expected row count, set a
 * date and hour in the picker dialog, and insert events into the backend store. Rows include one
 * date header per day, so row counts exceed event counts. The tests cover grouping by day,
 * observations, the emergency and period filters, paging after state restore, the empty report and
 * a server failure.
 */
package account.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.model.EventItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import accounts.AccountsFragment;
import backend.BackendServer;
import json.JsonParser;
import testsupport.AccountScreens;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** The account's events report, grouped by day; emergency and period filters; an event's observations. */
@RunWith(RobolectricTestRunner.class)
public class AccountEventsFragmentTest {

    /**
     * A fresh server per test keeps rows inserted in one test out of the others.
     */
    private BackendServer server;
    private AccountsFragment accounts;
    private View view;
    private ListView list;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(String account) {
        accounts = AccountScreens.open(server, account, "Reporte de eventos", false);
        view = AccountScreens.view(accounts);
        list = view.findViewById(R.id.listEventos);
        // The first load is complete once the list has an adapter.
        TestBackend.idleUntil(() -> list.getAdapter() != null);
    }

    private List<String> reload(Runnable action, int rows) {
        action.run();
        // The wait is on the row count, because the adapter is already set from the earlier load
        // and only the count shows that the reload finished.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return AccountScreens.rows(list);
    }

    /**
     * Months are passed 1-based and converted for DatePicker, which is 0-based; minutes are always
     * 0. Idling lets the dialog appear and then close.
     */
    private void pick(int id, int year, int month, int day, int hour) {
        view.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.dtp_date)).updateDate(year, month - 1, day);
        ((TimePicker) dialog.findViewById(R.id.dtp_time)).setHour(hour);
        ((TimePicker) dialog.findViewById(R.id.dtp_time)).setMinute(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsWebEventsByDayAndShowsAnEventsObservations() {
        open("Cuenta Demo");
        // Two day headers plus three events make five rows, with the newest day first.
        assertEquals(Arrays.asList("05/03/2024", "Evento: ALARMA DE ROBO | Hora: 14:07 | Usuario: Ana Pérez | Zona: 3",
                "Evento: APERTURA | Hora: 09:30 | Usuario: Carlos Gómez | Zona: 1", "04/03/2024", "Evento: CIERRE | Hora: 21:15 | Usuario: Ana Pérez"),
                AccountScreens.rows(list));

        // Position 0 is a header, so position 1 is the first event, which has one observation.
        list.performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, view.findViewById(R.id.llObservaciones).getVisibility());
        RecyclerView observations = view.findViewById(R.id.rv_observaciones_evento);
        RecyclerView.ViewHolder row = observations.getAdapter().createViewHolder(observations, 0);
        observations.getAdapter().bindViewHolder(row, 0);
        assertEquals(1, observations.getAdapter().getItemCount());
        assertEquals("05/03/2024 14:10 | Operador 1 | Se llamó al titular", AccountScreens.texts(row.itemView));

        // The second event has no observations, so the empty label shows instead.
        list.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, view.findViewById(R.id.observaciones_is_empty).getVisibility());
        // The first close returns from the observations to the list, and the second leaves the
        // report.
        view.findViewById(R.id.btnCerrar).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.rlEventos).getVisibility());
        view.findViewById(R.id.btnCerrar).performClick();
        assertTrue(!(AccountScreens.shown(accounts) instanceof AccountEventsFragment));
    }

    @Test
    public void emergencyToggleAndDateRangeNarrowTheReport() {
        open("Cuenta Demo");
        // The emergency toggle leaves one event under its header, two rows in all; a second click
        // brings back all five.
        assertEquals(Arrays.asList("05/03/2024", "Evento: ALARMA DE ROBO | Hora: 14:07 | Usuario: Ana Pérez | Zona: 3"),
                reload(() -> view.findViewById(R.id.ivEmergencia).performClick(), 2));
        reload(() -> view.findViewById(R.id.ivEmergencia).performClick(), 5);

        view.findViewById(R.id.ivFiltro).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.llFiltroLista).getVisibility());
        view.findViewById(R.id.rbEntreFechas).performClick();
        // The range runs from 1 March 00:00 to 5 March 12:00, which drops the 14:07 event on 5
        // March and leaves two events under two headers.
        pick(R.id.date_from, 2024, 3, 1, 0);
        pick(R.id.date_to, 2024, 3, 5, 12);
        assertEquals("01/03/2024 00:00", AccountScreens.text(view, R.id.date_from));
        assertEquals(List.of("05/03/2024", "Evento: APERTURA | Hora: 09:30 | Usuario: Carlos Gómez | Zona: 1", "04/03/2024",
                "Evento: CIERRE | Hora: 21:15 | Usuario: Ana Pérez"), reload(() -> view.findViewById(R.id.cvAceptarEntreFechas).performClick(), 4));
        assertEquals(View.GONE, view.findViewById(R.id.llFiltroLista).getVisibility());
    }

    /** The events shown once the period choice has reloaded the list. */
    private int events(int choice) {
        view.findViewById(R.id.ivFiltro).performClick();
        view.findViewById(choice).performClick();
        // The current adapter is compared by identity, so a new adapter object signals that the
        // period choice has reloaded the list.
        Object blank = list.getAdapter();
        TestBackend.idleUntil(() -> list.getAdapter() != blank);
        int events = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only non-header rows are counted as events.
            events += ((EventItem) list.getAdapter().getItem(i)).isHeader() ? 0 : 1;
        }
        return events;
    }

    /** Cuenta Demo's web events, one a second back from newest. */
    private void insert(int count, long newest) {
        for (int i = 1; i <= count; i++) {
            JsonObject row = new JsonObject();
            row.addProperty("CuentaId", 100);
            row.addProperty("webCliente", 1);
            // Each row is dated i seconds before newest, in JsonParser.DATE_FORMAT; Locale.US
            // keeps the digits ASCII.
            row.addProperty("fechaHora", new SimpleDateFormat(JsonParser.DATE_FORMAT, Locale.US).format(new Date(newest - i * 1000L)));
            row.addProperty("descripcion", "Reciente " + i);
            server.store.insert("recepcion", row);
        }
    }

    @Test
    public void periodChoicesLimitOrNarrowTheReport() {
        insert(25, System.currentTimeMillis());
        open("Cuenta Demo");
        // 28 is the 25 inserted events plus the three events seen in the first test; the
        // current-month choice keeps the 25 inserted ones, and the 20-event choice caps the list
        // at 20.
        assertEquals(28, events(R.id.rb100eventos));
        assertEquals(25, events(R.id.rbMesCurso));
        assertEquals(20, events(R.id.rb20eventos));
    }

    /** The list scrolled to its last row, as the user does to load the next page. */
    private void scrollToEnd() {
        // Idling first finishes pending layout; idling 100 ms after the selection lets the
        // scroll-triggered load run.
        shadowOf(Looper.getMainLooper()).idle();
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void aRestoredReportPagesOnAndAFailedPageIsAskedForAgain() {
        // 35 events end at 3 March 10:00, so all of them fall inside the range from 2 March 00:00
        // to 3 March 23:00, while the fixture events on 4 and 5 March do not.
        insert(35, new GregorianCalendar(2024, Calendar.MARCH, 3, 10, 0).getTimeInMillis());
        open("Cuenta Demo");
        view.findViewById(R.id.ivFiltro).performClick();
        view.findViewById(R.id.rbEntreFechas).performClick();
        pick(R.id.date_from, 2024, 3, 2, 0);
        pick(R.id.date_to, 2024, 3, 3, 23);
        // 31 rows are one header plus 30 events, so the first page holds 30 of the 35.
        reload(() -> view.findViewById(R.id.cvAceptarEntreFechas).performClick(), 31);
        // The report saved and shown again in a new screen, as the system restores it.
        FragmentManager manager = accounts.getChildFragmentManager();
        Fragment shown = AccountScreens.shown(accounts);
        AccountEventsFragment restored = new AccountEventsFragment();
        restored.setArguments(shown.getArguments());
        // The replacement gets the same arguments and the saved state of the shown fragment, and
        // commitNow creates its view at once so it can be read on the next lines.
        restored.setInitialSavedState(manager.saveFragmentInstanceState(shown));
        manager.beginTransaction().replace(R.id.flDataAccount, restored).commitNow();
        view = restored.requireView();
        list = view.findViewById(R.id.listEventos);

        // With the login cleared, the next page request fails and shows the connection-error
        // toast; after logging in again, scrolling fetches the remaining five events, for 36 rows.
        RenvaTroApplication.getSession().clearLogin();
        scrollToEnd();
        AccountScreens.connectionErrorToast();
        Enrolment.login("Ana Pérez", "1155550000");
        scrollToEnd();
        TestBackend.idleUntil(() -> list.getCount() == 36);
        // Position 35 is the last event on the second page, which has no observations.
        list.performItemClick(null, 35, 35);
        assertEquals(View.VISIBLE, view.findViewById(R.id.observaciones_is_empty).getVisibility());
    }

    @Test
    public void emptyReportSaysSoAndAServerErrorShowsAToast() {
        // This account has no events, so the empty label is shown.
        open("Farmacia Central");
        assertEquals(View.VISIBLE, view.findViewById(R.id.labelNoEvents).getVisibility());
        // With the server stopped, the filter reload fails, which shows the toast and the retry
        // layout.
        server.stop();
        view.findViewById(R.id.ivFiltro).performClick();
        view.findViewById(R.id.rb100eventos).performClick();
        AccountScreens.connectionErrorToast();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutReintentarEventos).getVisibility());
    }
}
