/*
 * Opens the accounts tab, taps an account, and checks the data panel's module list, which holds
 * thirteen titles in a fixed order. Tapping a row pushes the module's fragment onto the accounts
 * fragment's child back stack, with the account's id, name, title and info as arguments. Other
 * tests show that a module with profile "0" is left out, and that a failed load offers a retry
 * that reloads the list. The modules helper sets the accounts and screen fields, so it must run
 * before shown() or any lookup on screen.
 */
package app.account3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import accounts.AccountsFragment;
import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The summary's "account data" button lists the account's modules by title and opens them. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    /**
     * These are the expected titles in display order. The assertions compare the whole list and
     * use the row index 5, so reordering this list breaks the tests.
     */
    private static final List<String> ALL = List.of("Datos de la cuenta", "Usuarios", "Contactos", "Zonas", "Información médica",
            "Teléfonos Security24", "Panel de alarma", "Servicio técnico", "Reporte de eventos", "Llamadas", "Notificaciones",
            "Horarios", "Imágenes de eventos");

    private BackendServer server;
    private AccountsFragment accounts;
    private View screen;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * As a side effect, this stores the accounts fragment and its root view for later lookups.
     */
    private List<View> modules(String account) {
        accounts = AccountScreens.tab(server);
        screen = accounts.requireView();
        AccountScreens.tapAccount(accounts, account);
        return AccountScreens.modules(accounts);
    }

    private static List<String> titles(List<View> rows) {
        List<String> titles = new ArrayList<>();
        // Every module row is expected to be a TextView; any other row view would fail this cast.
        rows.forEach(row -> titles.add(((TextView) row).getText().toString()));
        return titles;
    }

    private Fragment shown() {
        return AccountScreens.shown(accounts);
    }

    @Test
    public void modulesAreListedByTitleAndOpenTheirScreens() {
        List<View> rows = modules("Farmacia Central");
        assertEquals(ALL, titles(rows));
        assertEquals("Farmacia Central", ((TextView) screen.findViewById(R.id.flDataAccount).findViewById(R.id.labelAccount)).getText().toString());

        // Row 0 is "Datos de la cuenta", which opens the info fragment with account id "2001" for
        // "Farmacia Central".
        rows.get(0).performClick();
        Fragment info = shown();
        assertEquals("app.account.AccountInfoFragment", info.getClass().getName());
        Bundle args = info.getArguments();
        assertEquals("2001", args.getString(AccountFragment.KEY_ACCOUNT_ID));
        assertEquals("Farmacia Central", args.getString(AccountFragment.KEY_ACCOUNT_NAME));
        assertEquals("Datos de la cuenta", args.getString(AccountFragment.KEY_TITLE));
        assertTrue(args.getString(AccountFragment.KEY_INFO).contains("Av. Rivadavia 1200"));

        // Popping the child back stack returns to the AccountFragment. The rows are then read
        // again from that fragment instead of reusing the earlier list.
        accounts.getChildFragmentManager().popBackStack();
        assertTrue(shown() instanceof AccountFragment);
        rows = AccountScreens.modules(accounts);
        // Index 5 in ALL is "Teléfonos Security24". That title opens
        // app.accountusers.AccountUsersFragment, which is not the "Usuarios" module.
        rows.get(5).performClick();
        assertEquals("app.accountusers.AccountUsersFragment", shown().getClass().getName());
        accounts.getChildFragmentManager().popBackStack();
        shown();
        // Closing the data panel hides flDataAccount and shows the account summary llInfoAccount
        // again.
        screen.findViewById(R.id.btnCerrarDatos).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.flDataAccount).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llInfoAccount).getVisibility());
    }

    @Test
    public void profileZeroIsHiddenAndAnAccountWithoutCommandsStillListsModules() {
        JsonObject hidden = new JsonObject();
        hidden.addProperty("profile", "0");
        // This gives awccModules record 2 the profile "0". The assertions expect that record to be
        // "Usuarios", so the list drops to 13 - 1 = 12 titles.
        server.store.update("awccModules", 2, hidden);
        List<String> titles = titles(modules("Casa Gómez"));
        assertFalse(titles.contains("Usuarios"));
        assertEquals(ALL.size() - 1, titles.size());
    }

    @Test
    public void anUnreachableServerOffersRetry() {
        accounts = AccountScreens.tab(server);
        screen = accounts.requireView();
        AccountScreens.tapAccount(accounts, "Farmacia Central");
        // The real port is saved first so it can be restored. Port "1" makes the module request
        // fail and shows view_retry.
        String port = RenvaTroApplication.getServerSettings().getPort();
        RenvaTroApplication.getServerSettings().setServerPort("1");
        screen.findViewById(R.id.btnDatosCuenta).performClick();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.view_retry).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.scrollview).getVisibility());

        // The port is restored before Retry is pressed, so the second request reaches the backend
        // and all 13 modules load.
        RenvaTroApplication.getServerSettings().setServerPort(port);
        screen.findViewById(R.id.btn_retry).performClick();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        assertEquals(ALL.size(), ((RecyclerView) screen.findViewById(R.id.listModules)).getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.view_retry).getVisibility());
    }
}
