/*
 * Tests phone-side geofencing under Robolectric through the Play services geofencing client. Zones
 * are built from JSON through model.Geofence.parseJson. Adding zones needs fine location
 * permission: only enabled zones are registered, flags are written to the CONFIG preferences, and
 * the tracking service is sent a stop and then a start. Other tests cover the tracking service's
 * foreground notification and its self-stop, the companion's comparison of zone lists, and the
 * receiver's notification when a zone is left.
 */
package ah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.receiver.GeofenceReceiver;
import com.renvatro.android.smartpanicsNG.service.impl.TrackingNewService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Phone-side geofences: registered through Play services, CONFIG flags, tracking service, transitions. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceHelperTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds a circular zone at fixed coordinates in which only the id, name, enabled flag and
     * radius vary, so the list comparisons below turn on those fields.
     */
    private static model.Geofence zone(String id, String name, int enabled, long radius) throws Exception {
        model.Geofence zone = new model.Geofence();
        zone.parseJson(new JSONObject().put("Id", id).put("Nombre", name).put("Type", "circle").put("GeoType", "ambas")
                .put("Latitud", -34.6).put("Longitud", -58.38).put("Radio", radius).put("Enabled", enabled).put("Imei", "1"), false);
        return zone;
    }

    private SharedPreferences config() {
        return app.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    }

    @Test
    public void enabledZonesAreRegisteredAndGeofenceTrackingStarts() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Zone 2 has Enabled set to 0, so only zone 1 is expected to be registered.
        new GeofenceHelper(app).addGeofences(new ArrayList<>(Arrays.asList(zone("1", "Casa", 1, 200), zone("2", "Club", 0, 100))));
        // Draining the main looper lets work posted by the add finish before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, LocationServices.getGeofencingClient(app).getGeofences().size());
        Geofence registered = LocationServices.getGeofencingClient(app).getGeofences().get(0);
        assertEquals("1", registered.getRequestId());
        assertEquals(200f, registered.getRadius(), 0);
        // Each default is the opposite of the expected value, so each assertion fails if the key
        // was never written.
        assertFalse(config().getBoolean("CONFIGURE_GEOFENCE", true));
        assertFalse(config().getBoolean("GEOFENCE_PERMISSION_ERROR", true));
        assertTrue(config().getBoolean("GEOFENCES_UPDATED", false));
        // Started services are read in order: the stop action comes first, then the start.
        assertEquals(TrackingNewService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertEquals(TrackingNewService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        new GeofenceHelper(app).removeGeofences();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocationServices.getGeofencingClient(app).getGeofences().isEmpty());
    }

    @Test
    public void geofenceTrackingRunsInTheForegroundUntilStopped() {
        // The service is created and handed the start action with start id 1; the stop action
        // later uses start id 2 on the same instance.
        ServiceController<TrackingNewService> service = Robolectric.buildService(TrackingNewService.class,
                new Intent(TrackingNewService.ACTION_START)).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.notificacion_geofence_service),
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentText().toString());
        service.withIntent(new Intent(TrackingNewService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutLocationPermissionNothingIsRegistered() throws Exception {
        // No permission is granted here, so nothing is registered and CONFIGURE_GEOFENCE is never
        // written.
        new GeofenceHelper(app).addGeofences(new ArrayList<>(Arrays.asList(zone("1", "Casa", 1, 200))));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LocationServices.getGeofencingClient(app).getGeofences().isEmpty());
        assertFalse(config().contains("CONFIGURE_GEOFENCE"));
    }

    @Test
    public void listChangesWhenAZoneIsNewOrDiffers() throws Exception {
        GeofenceHelper.Companion lists = GeofenceHelper.companion;
        ArrayList<model.Geofence> old = new ArrayList<>(Arrays.asList(zone("1", "Casa", 1, 200), zone("2", "Club", 1, 100)));
        // The same zones in another order count as unchanged, while a different radius, a
        // different id or a missing zone each count as a change.
        assertFalse(lists.isGeofenceListChanged(old, new ArrayList<>(Arrays.asList(zone("2", "Club", 1, 100), zone("1", "Casa", 1, 200)))));
        assertTrue(lists.isGeofenceListChanged(old, new ArrayList<>(Arrays.asList(zone("1", "Casa", 1, 250), zone("2", "Club", 1, 100)))));
        assertTrue(lists.isGeofenceListChanged(old, new ArrayList<>(Arrays.asList(zone("1", "Casa", 1, 200), zone("3", "Club", 1, 100)))));
        assertTrue(lists.isGeofenceListChanged(old, new ArrayList<>(Arrays.asList(zone("1", "Casa", 1, 200)))));
    }

    @Test
    public void leavingAZoneNotifiesWithItsName() {
        // The synced rows give zone 1 its name; the receiver matches the request id "1" to this
        // row to build the notification text.
        RenvaTroApplication.getSession().setSyncedRows("GEOFENCES", "[{\"Id\":1,\"nombre\":\"Casa\"}]");
        // The intent carries the extras that GeofencingEvent reads: an exit transition and the
        // list of request ids.
        Intent transition = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new ArrayList<>(Arrays.asList("1")));
        new GeofenceReceiver().onReceive(app, transition);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Salió de la geocerca Casa",
                shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText().toString());
    }
}
