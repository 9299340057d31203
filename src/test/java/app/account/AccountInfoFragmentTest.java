package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AccountScreens.text;

import android.view.View;

import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** J77: the account's information, from the summary's Account (INFO) and /rest/cuenta/{id}. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoFragmentTest {

    private static final String INFO = "{\"id\":\"100\",\"nombre\":\"Cuenta Demo\",\"calle\":\"Av. Siempreviva 742\",\"localidad\":\"Springfield\","
            + "\"provincia\":\"Buenos Aires\",\"codigoPostal\":\"1000\",\"tipo\":\"Comercial\",\"estado\":\"1\",\"alarma\":\"\"}";

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        AccountScreens.login();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsCodeAddressCityTypeAndPhone() {
        View view = AccountScreens.open(new AccountInfoFragment(), AccountScreens.args("100", INFO, "Datos de la cuenta")).getView();
        TestBackend.idleUntil(() -> view.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertEquals("Datos de la cuenta", text(view, R.id.text_title));
        assertEquals("Código de cuenta: 0100", text(view, R.id.textViewAccountCode));
        assertEquals("Dirección: Av. Siempreviva 742", text(view, R.id.textViewAddress1));
        assertEquals("Localidad: Springfield, Buenos Aires (1000)", text(view, R.id.textViewCity));
        assertEquals("Teléfono: 011-4444-5555", text(view, R.id.textViewPhone));
        assertEquals("Tipo de cuenta: Comercial", text(view, R.id.textViewAccountType));
        assertEquals("Estado: 1", text(view, R.id.textViewAccountStatus));
    }

    @Test
    public void unknownAccountShowsRetryAndCloseGoesBackToTheMenu() {
        AccountScreens.Accounts accounts = AccountScreens.open(new AccountInfoFragment(), AccountScreens.args("999", INFO, "Datos de la cuenta"));
        View view = accounts.getView();
        TestBackend.idleUntil(() -> view.findViewById(R.id.layoutReintentar).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.scrollView).getVisibility());
        view.findViewById(R.id.btnCerrar).performClick();
        assertTrue(!(AccountScreens.shown(accounts) instanceof AccountInfoFragment));
    }
}
