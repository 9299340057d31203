/*
 * Checks the "Teléfonos Security24" module, which lists the account's smart-panic phones as "name
 * | phone". Tapping a phone opens a detail fragment. That fragment decodes the phone's Config, a
 * JSON string nested inside the record, into readable labels. Closing the detail returns to the
 * list.
 */
package app.accountusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.AccountScreens.text;

import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.ui.account.AccountDetailFragment;
import accounts.AccountsFragment;
import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The account's smart-panic phones and, on a tap, the phone's device detail. */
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
    public void listsPhonesAndOpensTheDeviceDetail() {
        // Config is escaped JSON inside a string field. trackingEnabled 2 is expected to read
        // "Disponible, activado". trackingDistance 150 becomes "150m" and trackingTime 5 becomes
        // "5'". groupEnabled 1 becomes "Sí" and groupMax 8 becomes "8". btnHomeFuego 0 becomes
        // "Oculto".
        server.store.insert("smartpaniccuenta", JsonParser.parseString("{\"Imei\":\"356938035643809\",\"Telefono\":\"1166667777\","
                + "\"tel_cnombre\":\"Carlos Gómez\",\"CuentaId\":100,\"AwccUser\":\"cgomez\",\"Config\":\"{\\\"trackingEnabled\\\":2,"
                + "\\\"trackingDistance\\\":150,\\\"trackingTime\\\":5,\\\"groupEnabled\\\":1,\\\"groupMax\\\":8,\\\"btnHomeFuego\\\":0}\"}").getAsJsonObject());
        // An empty record is also inserted, and the list is still expected to hold exactly two
        // rows.
        server.store.insert("smartpaniccuenta", new JsonObject());
        AccountsFragment accounts = AccountScreens.open(server, "Teléfonos Security24");
        ListView list = AccountScreens.view(accounts).findViewById(R.id.list);
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Carlos Gómez | 1166667777", "Ana Pérez | 1155550000"), AccountScreens.rows(list));

        // Position 0 is Carlos Gómez, the record inserted above, so the detail shows his IMEI and
        // AwccUser.
        list.performItemClick(null, 0, 0);
        assertTrue(AccountScreens.shown(accounts) instanceof AccountDetailFragment);
        View detail = AccountScreens.shown(accounts).getView();
        assertEquals("Carlos Gómez", text(detail, R.id.text_title));
        assertEquals("356938035643809", text(detail, R.id.textViewImei));
        assertEquals("cgomez", text(detail, R.id.textViewAwccUser));
        assertEquals("Disponible, activado", text(detail, R.id.textViewSegDisponible));
        assertEquals("150m", text(detail, R.id.textViewSegDistancia));
        assertEquals("5'", text(detail, R.id.textViewSegTiempo));
        assertEquals("Sí", text(detail, R.id.textViewGrupoDisponible));
        assertEquals("8", text(detail, R.id.textViewGrupoCantidad));
        // The record has no panic-button key, and the panic button still shows as "Visible". Only
        // the fire button, set to 0, is hidden.
        assertEquals("Visible", text(detail, R.id.textViewPanic));
        assertEquals("Oculto", text(detail, R.id.textViewFire));

        detail.findViewById(R.id.btnCerrar).performClick();
        assertTrue(AccountScreens.shown(accounts) instanceof AccountUsersFragment);
    }

    @Test
    public void serverErrorShowsToast() {
        AccountScreens.open(server, "Cuenta Demo", "Teléfonos Security24", true);
        AccountScreens.connectionErrorToast();
    }
}
