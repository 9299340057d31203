/*
 * Checks the account-information screen against the test backend. One test opens it for the
 * default account and reads each labelled field once the content is visible. The other opens it
 * for an account the backend can't resolve, expects the retry layout, and then closes the screen.
 * Every test starts its own server and stops it afterwards, so stored records don't carry over
 * between tests.
 */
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

import accounts.AccountsFragment;
import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The account's information, from the summary's Account (INFO) and /rest/cuenta/{id}. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoFragmentTest {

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
    public void showsCodeAddressCityTypeAndPhone() {
        View view = AccountScreens.view(AccountScreens.open(server, "Datos de la cuenta"));
        // The texts are filled in only after the reply arrives, so the test waits for the scroll
        // view to appear before reading them.
        TestBackend.idleUntil(() -> view.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        assertEquals("Datos de la cuenta", text(view, R.id.text_title));
        assertEquals("Código de cuenta: 0100", text(view, R.id.textViewAccountCode));
        assertEquals("Dirección: Av. Corrientes 1000", text(view, R.id.textViewAddress1));
        assertEquals("Localidad: CABA, Buenos Aires (1043)", text(view, R.id.textViewCity));
        assertEquals("Teléfono: 011-4444-5555", text(view, R.id.textViewPhone));
        assertEquals("Tipo de cuenta: Residencial", text(view, R.id.textViewAccountType));
        // The status value appears unformatted, so a stored 0 reads as "Estado: 0".
        assertEquals("Estado: 0", text(view, R.id.textViewAccountStatus));
    }

    @Test
    public void unknownAccountShowsRetryAndCloseGoesBackToTheMenu() {
        AccountsFragment accounts = AccountScreens.open(server, "Farmacia Central", "Datos de la cuenta", false);
        View view = AccountScreens.view(accounts);
        // On failure the retry layout replaces the content: the retry layout becomes visible while
        // the scroll view stays GONE.
        TestBackend.idleUntil(() -> view.findViewById(R.id.layoutReintentar).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view.findViewById(R.id.scrollView).getVisibility());
        view.findViewById(R.id.btnCerrar).performClick();
        // Closing has to take the info fragment off the accounts fragment's child stack, so
        // whatever is shown afterwards must not be an AccountInfoFragment.
        assertTrue(!(AccountScreens.shown(accounts) instanceof AccountInfoFragment));
    }
}
