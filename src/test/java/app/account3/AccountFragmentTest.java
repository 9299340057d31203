package app.account3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import accounts.AccountsFragment;
import backend.BackendServer;
import testsupport.AccaLogin;
import testsupport.TestBackend;

/** J76 and J92: the summary's "account data" button lists the account's modules by title and opens them. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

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

    private void openSummary(String name) {
        AccaLogin.login();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        accounts = new AccountsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, accounts).commitNow();
        screen = host.findViewById(android.R.id.content);
        RecyclerView list = screen.findViewById(R.id.rvCuentas);
        TestBackend.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            if (name.equals(((TextView) row.itemView.findViewById(R.id.labelName)).getText().toString())) {
                row.itemView.performClick();
            }
        }
    }

    private List<View> modules() {
        screen.findViewById(R.id.btnDatosCuenta).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.listModules);
        TestBackend.idleUntil(() -> list.getAdapter() != null && screen.findViewById(R.id.view_loading).getVisibility() == View.GONE);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            rows.add(row.itemView);
        }
        return rows;
    }

    private static List<String> titles(List<View> rows) {
        List<String> titles = new ArrayList<>();
        rows.forEach(row -> titles.add(((TextView) row).getText().toString()));
        return titles;
    }

    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return accounts.getChildFragmentManager().findFragmentById(R.id.flDataAccount);
    }

    @Test
    public void modulesAreListedByTitleAndOpenTheirScreens() {
        openSummary("Farmacia Central");
        List<View> rows = modules();
        assertEquals(ALL, titles(rows));
        assertEquals("Farmacia Central", ((TextView) screen.findViewById(R.id.flDataAccount).findViewById(R.id.labelAccount)).getText().toString());

        rows.get(0).performClick();
        Fragment info = shown();
        assertEquals("app.account.AccountInfoFragment", info.getClass().getName());
        Bundle args = info.getArguments();
        assertEquals("2001", args.getString(AccountFragment.KEY_ACCOUNT_ID));
        assertEquals("Farmacia Central", args.getString(AccountFragment.KEY_ACCOUNT_NAME));
        assertEquals("Datos de la cuenta", args.getString(AccountFragment.KEY_TITLE));
        assertTrue(args.getString(AccountFragment.KEY_INFO).contains("Av. Rivadavia 1200"));

        accounts.getChildFragmentManager().popBackStack();
        assertTrue(shown() instanceof AccountFragment);
        rows = modules();
        rows.get(5).performClick();
        assertEquals("app.accountusers.AccountUsersFragment", shown().getClass().getName());
        accounts.getChildFragmentManager().popBackStack();
        shown();
        screen.findViewById(R.id.btnCerrarDatos).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.flDataAccount).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llInfoAccount).getVisibility());
    }

    @Test
    public void profileZeroIsHiddenAndAnAccountWithoutCommandsStillListsModules() {
        JsonObject hidden = new JsonObject();
        hidden.addProperty("profile", "0");
        server.store.update("awccModules", 2, hidden);
        openSummary("Casa Gómez");
        List<String> titles = titles(modules());
        assertFalse(titles.contains("Usuarios"));
        assertEquals(ALL.size() - 1, titles.size());
        assertEquals(RenvaTroApplication.getInstance().getString(R.string.noremote_commands), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableServerOffersRetry() {
        openSummary("Farmacia Central");
        String port = RenvaTroApplication.getServerSettings().getPort();
        RenvaTroApplication.getServerSettings().setServerPort("1");
        screen.findViewById(R.id.btnDatosCuenta).performClick();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.view_retry).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.scrollview).getVisibility());

        RenvaTroApplication.getServerSettings().setServerPort(port);
        screen.findViewById(R.id.btn_retry).performClick();
        TestBackend.idleUntil(() -> screen.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE);
        assertEquals(ALL.size(), ((RecyclerView) screen.findViewById(R.id.listModules)).getAdapter().getItemCount());
        assertEquals(View.GONE, screen.findViewById(R.id.view_retry).getVisibility());
    }
}
