/*
 * Checks geofence screens in the groups host after logging in. From a member's panel, the
 * geofences tab lists that member's geofences, toggles them, deletes them, renames them and
 * creates new ones in a three-step editor. The checks are made against the backend store rows in
 * smarttrackgeofense and p_push_queue. A pet reached from the vehicles map has its own geofence
 * list, and another admin's member shows a not-available message. The helper open() sets host and
 * tab, and editorMap() and row() rely on them being set.
 */
package app.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.awcc.MobileDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;
import backend.Store;
import bf.FragmentNavigator;
import testsupport.GroupsHost;
import testsupport.TestBackend;
import ve.HostFragment;

/** Geofences of a member (from the member panel) and of a pet (from its vehicle tabs). */
@RunWith(RobolectricTestRunner.class)
public class GeofenceListFragmentTest {

    private BackendServer server;
    private GroupsHost.Host host;
    private FragmentNavigator tab;

    @Before
    public void setUp() {
        server = TestBackend.start();
        GroupsHost.login(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Shows the host with 4, taps the member's name and then "Geocercas", and returns the list.
     * The helper waits for each text, so taps never hit a view that isn't there yet.
     */
    private RecyclerView open(String member) {
        host = GroupsHost.show(server, 4);
        tab = (FragmentNavigator) host.tab;
        GroupsHost.click(GroupsHost.waitForText(host, member));
        GroupsHost.click(GroupsHost.waitForText(host, "Geocercas"));
        return host.findViewById(R.id.listGeocercas);
    }

    /** The list row showing this geofence name. */
    private View row(String name) {
        // Goes two levels up from the name text to the whole row, so the row's switch and menu can
        // be found. This depends on the row layout's nesting.
        return (View) GroupsHost.waitForText(host, name).getParent().getParent();
    }

    private void toastIs(int text) {
        // Waits until the latest toast matches, because save and delete replies arrive
        // asynchronously.
        TestBackend.idleUntil(() -> host.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    private GoogleMap editorMap() {
        Fragment editor = tab.getChildFragmentManager().findFragmentById(R.id.flGroupContent);
        // getMapAsync hands the map over in a callback. A one-element array carries it out of the
        // lambda, and the wait blocks until the callback has run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) editor.getChildFragmentManager().findFragmentById(R.id.flMapaGeocerca)).getMapAsync(m -> map[0] = m);
        TestBackend.idleUntil(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void listIsSortedByNameAndTheSwitchEnablesAGeofence() {
        RecyclerView list = open("Carlos Gómez");
        TestBackend.idleUntil(() -> list.getChildCount() == 2);
        // "barrio" is listed before "Colegio". In plain character order 'C' (67) comes before 'b'
        // (98), so the ordering must ignore case.
        assertEquals("barrio", ((TextView) list.getChildAt(0).findViewById(R.id.tvNombre)).getText().toString());
        assertEquals("Polígono", ((TextView) list.getChildAt(0).findViewById(R.id.tvTipo)).getText().toString());
        // The second row is Colegio, whose stored radius 150 is shown as "Círculo de 150 m". The
        // rename test confirms that radius as Radio "150".
        assertEquals("Círculo de 150 m", ((TextView) list.getChildAt(1).findViewById(R.id.tvTipo)).getText().toString());

        GroupsHost.click(row("barrio").findViewById(R.id.swEnabled));
        toastIs(R.string.edit_geofence_ok);
        // Record 2 is "barrio", and turning its switch on stores Enabled as "1".
        assertEquals("1", Store.value(server.store.get("smarttrackgeofense", 2), "Enabled"));
    }

    @Test
    public void deletingAGeofenceTellsTheMembersPhone() {
        RecyclerView list = open("Carlos Gómez");
        GroupsHost.click(row("barrio").findViewById(R.id.ivMenu));
        GroupsHost.click(GroupsHost.waitForText(host, "Eliminar geocerca"));
        toastIs(R.string.delete_geofence_ok);
        assertNull(server.store.get("smarttrackgeofense", 2));
        TestBackend.idleUntil(() -> list.getChildCount() == 1);
        // The push is queued after the delete reply, so the test waits for it. Exactly one message
        // must go to the member's push token "push-carlos" and carry UPDATE_LOGIN.
        TestBackend.idleUntil(() -> !server.store.all("p_push_queue").isEmpty());
        List<JsonObject> pushes = server.store.all("p_push_queue");
        assertEquals(1, pushes.size());
        assertTrue(Store.value(pushes.get(0), "ppq_msg").contains("\"to\":\"push-carlos\""));
        assertTrue(Store.value(pushes.get(0), "ppq_msg").contains("UPDATE_LOGIN"));
    }

    @Test
    public void newGeofenceIsCreatedInThreeSteps() {
        open("Carlos Gómez");
        GroupsHost.click(GroupsHost.waitForText(host, "Agregar geocerca"));
        GroupsHost.click(GroupsHost.waitForText(host, "Siguiente"));
        // Pressing "Siguiente" with an empty name keeps the editor on step one and shows the
        // name-required toast.
        assertEquals(host.getString(R.string.geofence_name_required), ShadowToast.getTextOfLatestToast());
        ((EditText) host.findViewById(R.id.etNombre)).setText("Club");
        GroupsHost.click(GroupsHost.waitForText(host, "Siguiente"));
        // The map click sets the centre at -34.62, -58.4 before the radius of 250 is typed.
        editorMap().getOnMapClickListener().onMapClick(new LatLng(-34.62, -58.4));
        ((EditText) host.findViewById(R.id.etRadio)).setText("250");
        GroupsHost.click(GroupsHost.waitForText(host, "Siguiente"));
        // Choosing "Salir" is what stores GeoType as "salida" on the new record.
        GroupsHost.click(GroupsHost.waitForText(host, "Salir"));
        GroupsHost.click(GroupsHost.waitForText(host, "Guardar"));
        toastIs(R.string.create_geofence_ok);

        JsonObject created = server.store.where("smarttrackgeofense", "Nombre", "Club").get(0);
        // The new geofence is tied to the member's IMEI, and the list grows from 2 to 3 rows.
        assertEquals("356938035643809", Store.value(created, "Imei"));
        assertEquals("250", Store.value(created, "Radio"));
        assertEquals("salida", Store.value(created, "GeoType"));
        TestBackend.idleUntil(() -> ((RecyclerView) host.findViewById(R.id.listGeocercas)).getChildCount() == 3);
    }

    @Test
    public void renamingAGeofenceSavesOnlyItsName() {
        open("Carlos Gómez");
        GroupsHost.click(row("Colegio").findViewById(R.id.ivMenu));
        GroupsHost.click(GroupsHost.waitForText(host, "Cambiar nombre"));
        ((EditText) host.findViewById(R.id.etNombre)).setText("Escuela");
        GroupsHost.click(GroupsHost.waitForText(host, "Guardar"));
        toastIs(R.string.edit_geofence_ok);
        // Record 1 is Colegio. Only Nombre changes, while Radio "150" and GeoType "ambas" keep
        // their stored values.
        JsonObject saved = server.store.get("smarttrackgeofense", 1);
        assertEquals("Escuela", Store.value(saved, "Nombre"));
        assertEquals("150", Store.value(saved, "Radio"));
        assertEquals("ambas", Store.value(saved, "GeoType"));
    }

    @Test
    public void aPetsGeofencesLeaveRoutesOutAndAreDeletedByAccount() {
        host = GroupsHost.show(server, 3);
        HostFragment vehicles = (HostFragment) host.tab;
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) vehicles.getChildFragmentManager().findFragmentById(R.id.flMapaMoviles)).getMapAsync(m -> map[0] = m);
        // Both vehicle markers have to be on the map before the one tagged "Perro Toby" can be
        // found and clicked.
        TestBackend.idleUntil(() -> map[0] != null && map[0].getMarkers().size() == 2);
        for (Marker marker : map[0].getMarkers()) {
            if (((MobileDevice) marker.getTag()).getNombre().equals("Perro Toby")) {
                map[0].getOnMarkerClickListener().onMarkerClick(marker);
            }
        }
        GroupsHost.click(GroupsHost.waitForText(host, "Geocercas"));
        GroupsHost.click(row("Plaza").findViewById(R.id.ivMenu));
        // The row menu of a pet's geofence has no "Paseo" entry.
        assertNull(GroupsHost.find(host.tab.requireView(), "Paseo"));
        GroupsHost.click(GroupsHost.waitForText(host, "Eliminar geocerca"));
        toastIs(R.string.delete_geofence_ok);
        assertNull(server.store.get("smarttrackgeofense", 3));
        // After record 3 is deleted the pet has no geofences left, so the first-geofence prompt
        // replaces the list.
        GroupsHost.waitForText(host, host.getString(R.string.configure_first_geofence));
    }

    @Test
    public void anotherAdminsGeofencesAreNotAvailable() {
        open("Lucía Pérez");
        // Lucía Pérez belongs to another admin, so her panel shows the not-available message
        // instead of a list.
        GroupsHost.waitForText(host, host.getString(R.string.geofences_not_available));
    }
}
