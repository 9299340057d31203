package xf;

import static org.junit.Assert.assertEquals;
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

/** The account's alarm panel: model and equipment named from the panel catalogue, location, SIMs and companies. */
@RunWith(RobolectricTestRunner.class)
public class AlarmPanelFragmentTest {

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
    public void showsThePanel() {
        View view = AccountScreens.view(AccountScreens.open(server, "Panel de alarma"));
        TestBackend.idleUntil(() -> text(view, R.id.textViewEquipo).length() > 0);
        assertEquals("Panel DSC 1832", text(view, R.id.textViewPanel));
        assertEquals("Pasillo de entrada", text(view, R.id.textViewUbicacion));
        assertEquals("3569-0001", text(view, R.id.textViewCelullarId));
        assertEquals("Comunicador GPRS", text(view, R.id.textViewEquipo));
        assertEquals("1130001111", text(view, R.id.textViewSim1));
        assertEquals("Movil Dos", text(view, R.id.textViewEmpresa2));
        assertEquals(View.GONE, view.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void serverErrorShowsToastAndRetry() {
        View view = AccountScreens.view(AccountScreens.open(server, "Cuenta Demo", "Panel de alarma", true));
        AccountScreens.connectionErrorToast();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutReintentar).getVisibility());
    }
}
