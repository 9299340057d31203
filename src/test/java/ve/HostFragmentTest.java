package ve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.awcc.MobileDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.vehicle.ui.VehiclePagerAdapter;
import backend.BackendServer;
import json.JsonParser;
import testsupport.GroupsHost;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** The MY VEHICLES tab: its tabs, details, and state and show/hide lists. */
@RunWith(RobolectricTestRunner.class)
public class HostFragmentTest {

    private BackendServer server;
    private HostFragment tab;
    private GroupsHost.Host host;
    private GoogleMap map;

    @Before
    public void setUp() {
        server = TestBackend.start();
        GroupsHost.login(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open() {
        host = GroupsHost.show(server, 3);
        tab = (HostFragment) host.tab;
        ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.flMapaMoviles)).getMapAsync(m -> map = m);
        TestBackend.idleUntil(() -> map != null && !map.getMarkers().isEmpty());
    }

    private Marker marker(String vehicleName) {
        for (Marker marker : map.getMarkers()) {
            if (((MobileDevice) marker.getTag()).getNombre().equals(vehicleName)) {
                return marker;
            }
        }
        return null;
    }

    /** A view of the vehicle tab shown now. */
    private View page(int id) {
        ViewPager pager = host.findViewById(R.id.vpMovil);
        TestBackend.idleUntil(() -> ((VehiclePagerAdapter) pager.getAdapter()).getCurrentFragment() != null);
        return ((VehiclePagerAdapter) pager.getAdapter()).getCurrentFragment().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) page(id)).getText().toString();
    }

    @Test
    public void vehicleOpensItsTabsAndClosesBackToTheList() {
        open();
        assertEquals(2, map.getMarkers().size());
        map.getOnMarkerClickListener().onMarkerClick(marker("Camioneta Ford"));
        assertTrue(host.findViewById(R.id.flMoviles).isShown());
        GroupsHost.waitForText(host, "Mapa");
        GroupsHost.waitForText(host, "Eventos");
        GroupsHost.waitForText(host, "Geocercas");
        assertEquals("Camioneta Ford", text(R.id.labelName));

        GroupsHost.click(page(R.id.btnCerrar));
        assertTrue(host.findViewById(R.id.cvConfView).isShown());
        assertTrue(!host.findViewById(R.id.flMoviles).isShown());
    }

    @Test
    public void detailsTabShowsTheVehicleAndItsPhoto() {
        open();
        map.getOnMarkerClickListener().onMarkerClick(marker("Camioneta Ford"));
        GroupsHost.click(GroupsHost.waitForText(host, "DETALLES"));
        assertEquals("Cuenta: Camioneta Ford", text(R.id.textCuenta));
        assertEquals("Velocidad: 45", text(R.id.textVelocidad));
        assertEquals("Odómetro: 120500", text(R.id.textOdometro));
        assertEquals("Marca: Ford", text(R.id.textMarca));
        assertEquals("Patente: AB123CD", text(R.id.textMatricula));
        TestBackend.idleUntilTimed(() -> page(R.id.imagePhoto).getVisibility() == View.VISIBLE);
    }

    @Test
    public void detailsHideWhatTheVehicleLacks() {
        open();
        map.getOnMarkerClickListener().onMarkerClick(marker("Perro Toby"));
        GroupsHost.click(GroupsHost.waitForText(host, "DETALLES"));
        assertEquals("Tipo: Mascota", text(R.id.textTipo));
        assertEquals(View.GONE, page(R.id.textOdometro).getVisibility());
        assertEquals(View.GONE, page(R.id.textMatricula).getVisibility());
        assertEquals(View.GONE, page(R.id.imagePhoto).getVisibility());
    }

    @Test
    public void stateAndVisibilityListsChooseTheVehiclesOnTheMap() {
        String now = new SimpleDateFormat(JsonParser.DATE_FORMAT, Locale.US).format(new Date());
        com.google.gson.JsonObject recent = new com.google.gson.JsonObject();
        recent.addProperty("fechaHoraGPS", now);
        server.store.update("dispositivomovil", 501, recent);
        open();
        assertEquals(2, map.getMarkers().size());

        GroupsHost.click(GroupsHost.waitForText(host, "En movimiento"));
        assertEquals(1, map.getMarkers().size());
        assertNull(marker("Camioneta Ford"));

        GroupsHost.click(GroupsHost.waitForText(host, "Perro Toby"));
        assertTrue(map.getMarkers().isEmpty());
        GroupsHost.click(GroupsHost.waitForText(host, "En movimiento"));
        assertEquals(1, map.getMarkers().size());
        assertEquals("Camioneta Ford", ((MobileDevice) map.getMarkers().get(0).getTag()).getNombre());
    }

    @Test
    public void withoutSessionTheListIsEmptyAndAnErrorShows() {
        host = new GroupsHost.Host(HomeTabs.signedOut(server, 3));
        GroupsHost.waitForText(host, "No hay vehículos.");
        assertEquals(host.getString(R.string.connection_error_android), ShadowToast.getTextOfLatestToast());
    }
}
