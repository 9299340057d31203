/*
 * Drives the medical-information screen against a TestBackend started for each test. It opens the
 * screen through AccountScreens, waits for the list to hold one record, taps it, and checks every
 * field of the detail view before closing back to the list. The second test opens the screen
 * through the four-argument open with true and expects the shared connection-error toast.
 */
package app.medicalinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AccountScreens.text;

import android.view.View;
import android.widget.ListView;

import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import accounts.AccountsFragment;
import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The account's medical records; a record's detail with its doctor's and health plan's names. */
@RunWith(RobolectricTestRunner.class)
public class MedicalInfoListFragmentTest {

    /**
     * Each test gets its own server, started in setUp and stopped in tearDown.
     */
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
    public void listsRecordsAndShowsTheDetail() {
        AccountsFragment accounts = AccountScreens.open(server, "Información médica");
        ListView list = AccountScreens.view(accounts).findViewById(R.id.list);
        // Loading happens after open returns, so the test waits until the adapter exists and holds
        // exactly the one record; asserting earlier would see no rows.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(List.of("Ana Pérez | 0100-1"), AccountScreens.rows(list));

        list.performItemClick(null, 0, 0);
        View detail = AccountScreens.shown(accounts).getView();
        // The detail fills in after it is shown, so the test waits on the health-plan text, the
        // last name asserted, before reading any field.
        TestBackend.idleUntil(() -> text(detail, R.id.textViewObraSocial).length() > 0);
        assertEquals("Ana Pérez", text(detail, R.id.text_title));
        assertEquals("0100-1", text(detail, R.id.textViewAsociado));
        assertEquals("Femenino", text(detail, R.id.textViewGenero));
        assertEquals("No", text(detail, R.id.textViewDiscapacitado));
        assertEquals("Sí", text(detail, R.id.textViewAmbulancia));
        assertEquals("01/05/1980", text(detail, R.id.textViewFechaNac));
        assertEquals("43", text(detail, R.id.textViewEdad));
        assertEquals("Dra. Laura Díaz", text(detail, R.id.textViewMedico));
        assertEquals("Obra Social Demo", text(detail, R.id.textViewObraSocial));

        // Close must bring the accounts container back to the list fragment rather than leave the
        // detail or an empty container.
        detail.findViewById(R.id.btnCerrar).performClick();
        assertTrue(AccountScreens.shown(accounts) instanceof MedicalInfoListFragment);
    }

    @Test
    public void serverErrorShowsToast() {
        AccountScreens.open(server, "Cuenta Demo", "Información médica", true);
        AccountScreens.connectionErrorToast();
    }
}
