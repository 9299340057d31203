/*
 * Opens the technical-service screen and waits for the ticket list. By default only open tickets
 * show, newest first. The test then opens the state filter, toggles the fourth state and accepts.
 * It checks that the filter panel closes, the summary lists the selected states, and a finished
 * ticket appears with its closing date. The error test shows that the default filter still applies
 * when the list could not be loaded.
 */
package app.servicefilter;

import static org.junit.Assert.assertEquals;
import static testsupport.AccountScreens.text;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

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

/** The account's technical-service tickets, newest first, filtered by state. */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesFragmentTest {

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
    public void listsOpenTicketsAndTheStateFilterAddsFinishedOnes() {
        View view = AccountScreens.view(AccountScreens.open(server, "Servicio técnico"));
        ListView list = view.findViewById(R.id.listContactos);
        // Only the adapter's presence is awaited; the rows assertion assumes the whole reply
        // arrived with it.
        TestBackend.idleUntil(() -> list.getAdapter() != null);
        assertEquals(List.of("#33 - Asignado | Revisar sensor de cocina | 04/03/2024 08:00:00 AM", "#31 - Pendiente | Sirena no suena | 01/03/2024 10:00:00 AM"),
                AccountScreens.rows(list));

        view.findViewById(R.id.ivFiltro).performClick();
        RecyclerView states = view.findViewById(R.id.listFilters);
        assertEquals(List.of("Pendiente", "Asignado", "En ejecución", "Finalizado", "Cancelado", "En camino"), AccountScreens.rows(states));
        // Position 3 is the finished state in the order just asserted; tapping it adds that state
        // to the default selection.
        states.findViewHolderForAdapterPosition(3).itemView.performClick();
        view.findViewById(R.id.cvAceptarFiltroEstado).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.llFiltroLista).getVisibility());
        assertEquals("Filtros: Pendiente, Asignado, En ejecución, Finalizado, En camino", text(view, R.id.frag_ubi_txt_filter));
        // With finished tickets included, this ticket sorts third by date after the two open ones,
        // and its row carries a second date cell that open tickets lack.
        assertEquals("#32 - Finalizado | Cambio de batería | 10/02/2024 09:00:00 AM | 11/02/2024 04:30:00 PM", AccountScreens.rows(list).get(2));
        // a recycled row keeps none of the previous ticket's dates
        assertEquals(AccountScreens.rows(list).get(0), AccountScreens.texts(list.getAdapter().getView(0, list.getAdapter().getView(2, null, list), list)));
    }

    @Test
    public void serverErrorShowsToastAndTheStateFilterStillApplies() {
        View view = AccountScreens.view(AccountScreens.open(server, "Cuenta Demo", "Servicio técnico", true));
        AccountScreens.connectionErrorToast();
        view.findViewById(R.id.ivFiltro).performClick();
        // Accepting without toggling anything keeps the default selection, which leaves out the
        // finished and cancelled states.
        view.findViewById(R.id.cvAceptarFiltroEstado).performClick();
        assertEquals("Filtros: Pendiente, Asignado, En ejecución, En camino", text(view, R.id.frag_ubi_txt_filter));
    }
}
