/*
 * Drives the on-my-way destination screen: the phone's last known position is set, the map is
 * obtained asynchronously, and camera moves stand in for the user panning the pin. Each pan waits
 * until the screen shows an address and route estimate, or a toast, both coming from the backend
 * and place-search servers. The assertions then check the broadcast sent to the on-my-way service
 * on a long press, address search, the favourites dialog with its stored list, recentring, and the
 * denied-permission path. PlaceSearch.baseUrl is static, so tearDown clears it for later tests.
 */
package com.renvatro.android.smartpanicsNG.features.alarmonmyway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.DestinationAddress;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;
import backend.Store;
import geo.PlaceSearch;
import queue.AlarmTestSupport;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/**
 * The on-my-way destination screen against the backend and maps web service stand-ins:
 * the phone stands at the Obelisco (-34.6037, -58.3816); the user pans the map to a destination.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectAddressActivityTest {

    /**
     * The pan target used by most tests; from the start position the expected route is 1081 m and
     * about 2 minutes.
     */
    private static final LatLng PLAZA_DE_MAYO = new LatLng(-34.6083, -58.3712);
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private SelectAddressActivity activity;
    private GoogleMap map;

    @Before
    public void setUp() {
        server = AlarmTestSupport.startLoggedIn();
        // Sets the application's user id to the Id of the account row registered for this device's
        // IMEI.
        RenvaTroApplication.userId = Store.value(server.store.where("smartpaniccuenta", "Imei", RenvaTroApplication.getDevice().getImei()).get(0), "Id");
        // Only a last known location is set, so the screen reads it rather than receiving live
        // updates.
        at(-34.6037, -58.3816);
    }

    @After
    public void tearDown() {
        // Cleared so a failing URL set by searchWithoutTheMapServiceSaysSo does not leak into
        // later tests.
        PlaceSearch.baseUrl = null;
        server.stop();
    }

    private void at(double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    private void open(boolean allowed) {
        if (allowed) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Without allowed the permission is left ungranted, which the denied-permission test
        // needs.
        activity = Robolectric.buildActivity(SelectAddressActivity.class).setup().get();
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.selectAddressMap)).getMapAsync(m -> map = m);
        // Waits for the map callback; every helper that moves the camera needs map to be set
        // first.
        TestBackend.idleUntil(() -> map != null);
        // Advancing the main looper by one second runs the screen's delayed start-up work, such as
        // placing the pin at the phone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The user pans the map so the pin rests on the point; waits for its address and estimate. */
    private void panTo(LatLng point) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 14.6f));
        // Waiting on either an estimate or a toast lets a pan that ends in an error toast return
        // instead of hanging.
        TestBackend.idleUntil(() -> text(R.id.textViewEstimate).length() > 0 || ShadowToast.shownToastCount() > 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private Intent lastBroadcast() {
        // Returns the most recent broadcast, or null when none was sent, which the no-route test
        // checks.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void theOnMyWayTimerOnHomeOpensTheChoice() {
        HomeActivity home = HomeTabs.open(0);
        // The broadcast carries the timer's time; Home answers with a choice dialog whose
        // destination button opens the address screen.
        app.sendBroadcast(new Intent("com.renvatro.android.Security24.ON_MY_WAY_ALARM_BROADCAST").putExtra("ON_MY_WAY_ALARM_TIME", "14:59"));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDialog.getLatestDialog().findViewById(R.id.btnOnMyWayDestination).performClick();

        assertEquals(SelectAddressActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void longPressOnAcceptStartsTrackingTheDestination() {
        open(true);
        panTo(PLAZA_DE_MAYO);

        assertEquals("Plaza de Mayo, Buenos Aires", text(R.id.textViewAddress));
        // The estimate reads minutes and kilometres from the route: 1081 m is shown as 1.1 km,
        // next to 2 min.
        assertEquals(app.getString(R.string.estimated_time) + " 2 min (1.1 km)", text(R.id.textViewEstimate));
        // performLongClick returns true when the long press is handled, which here sends the
        // tracking broadcast and finishes the screen.
        assertTrue(view(R.id.buttonAccept).performLongClick());

        Intent event = lastBroadcast();
        assertEquals("com.renvatro.android.Security24.service.impl.OnMyWayService", event.getAction());
        assertEquals("DESTINATION_TRACKING", event.getStringExtra("EVENT"));
        assertEquals("Plaza de Mayo, Buenos Aires", event.getStringExtra("DESTINATION_TRACKING_ADDRESS"));
        // The distance travels in metres as a long, the start latitude is the phone's and the end
        // latitude is the pin's.
        assertEquals(1081, event.getLongExtra("DESTINATION_TRACKING_DISTANCE", 0));
        assertEquals(-34.6037, event.getDoubleExtra("DESTINATION_TRACKING_INITIAL_LAT", 0), 1e-9);
        assertEquals(-34.6083, event.getDoubleExtra("DESTINATION_TRACKING_FINAL_LAT", 0), 1e-9);
        assertEquals(2, event.getIntExtra("DESTINATION_TIME", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTapOrARouteOfADayOrMoreStartsNothing() {
        open(true);
        panTo(PLAZA_DE_MAYO);
        // A plain tap only shows the keep-pressed hint in a Snackbar and starts nothing.
        view(R.id.buttonAccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.alert_keep_btn_press),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());

        panTo(new LatLng(40.4169, -3.7035));
        // A route of a day or more makes the long press unhandled: it returns false, shows the
        // less-than-one-day toast, sends no broadcast and leaves the screen open.
        assertFalse(view(R.id.buttonAccept).performLongClick());

        assertEquals(app.getString(R.string.less_than_1_day_android), ShadowToast.getTextOfLatestToast());
        assertEquals(null, lastBroadcast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void searchingAnAddressMovesTheMapToThePickedPlace() {
        open(true);
        view(R.id.cvMapAddress).performClick();
        ((EditText) view(R.id.inputAddress)).setText("plaza");
        ListView list = (ListView) view(R.id.listPredictions);
        TestBackend.idleUntil(() -> list.getVisibility() == View.VISIBLE);

        assertEquals(3, list.getAdapter().getCount());
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Plaza de Mayo, Buenos Aires", first.getText().toString());
        // Picking the first prediction moves the camera to its place and closes the search card.
        list.performItemClick(first, 0, 0);
        TestBackend.idleUntil(() -> map.getCameraPosition().target.equals(PLAZA_DE_MAYO));

        assertEquals(View.GONE, view(R.id.cvInputAddress).getVisibility());
    }

    @Test
    public void searchWithoutTheMapServiceSaysSo() {
        open(true);
        // Points place search at a loopback port where the request fails, so the connection-error
        // toast appears and the prediction list stays hidden.
        PlaceSearch.baseUrl = "http://127.0.0.1:1";
        view(R.id.cvMapAddress).performClick();
        ((EditText) view(R.id.inputAddress)).setText("plaza");
        TestBackend.idleUntil(() -> ShadowToast.shownToastCount() > 0);

        assertEquals(app.getString(R.string.connection_error_android), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, view(R.id.listPredictions).getVisibility());
    }

    /**
     * Opens the favourite dialog, types the name and confirms it; the favourite is saved at the
     * pin's current position.
     */
    private void saveFavourite(String name) {
        view(R.id.favButton).performClick();
        ((EditText) view(R.id.etNameFav)).setText(name);
        view(R.id.buttonAccept).performClick();
    }

    private RecyclerView favourites() {
        RecyclerView list = (RecyclerView) view(R.id.rvFav);
        // The RecyclerView is measured and laid out at 480 by 800 pixels by hand so its rows are
        // bound; otherwise findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int position, int id) {
        return favourites().findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void favouritesAreSavedRenamedPickedAndDeleted() {
        open(true);
        view(R.id.llBtnFav).performClick();
        // With no favourites saved, the favourites button shows a message dialog instead of the
        // list.
        assertEquals(app.getString(R.string.no_addres_favorite_save),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        panTo(PLAZA_DE_MAYO);

        saveFavourite("Casa");
        assertEquals(app.getString(R.string.addresses_added), ShadowToast.getTextOfLatestToast());
        // A second save at the same spot, with the same name padded and lower-cased, is refused,
        // so the stored list keeps one entry.
        saveFavourite(" casa ");
        assertEquals(app.getString(R.string.address_already_exists), ShadowToast.getTextOfLatestToast());
        List<DestinationAddress> saved = RenvaTroApplication.getAppContext().getDestinationAddressList();
        assertEquals(1, saved.size());
        assertEquals(-34.6083, saved.get(0).getLatitude(), 1e-9);

        view(R.id.btnCerrar).performClick();
        view(R.id.llBtnFav).performClick();
        assertEquals(View.VISIBLE, view(R.id.llFavOptions).getVisibility());
        row(0, R.id.ivEditFav).performClick();
        ((EditText) view(R.id.etNameFav)).setText("Trabajo");
        view(R.id.buttonAccept).performClick();
        assertEquals("Trabajo", RenvaTroApplication.getAppContext().getDestinationAddressList().get(0).getName());

        // The camera is moved away first, so the wait below can only end when tapping the
        // favourite brings it back.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-34.59, -58.39), 14.6f));
        favourites().findViewHolderForAdapterPosition(0).itemView.performClick();
        TestBackend.idleUntil(() -> map.getCameraPosition().target.equals(PLAZA_DE_MAYO));

        view(R.id.llBtnFav).performClick();
        row(0, R.id.ivDeleteFav).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation message names the favourite; confirming empties the stored list and
        // hides the favourites panel.
        assertEquals(app.getString(R.string.delete_favorite, "Trabajo"), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RenvaTroApplication.getAppContext().getDestinationAddressList().isEmpty());
        assertEquals(View.GONE, view(R.id.llFavOptions).getVisibility());
    }

    @Test
    public void centreButtonMovesThePinToTheNewFix() {
        open(true);
        // The new last known fix is set after open, so only the centre button can move the camera
        // there.
        at(-34.5955, -58.3753);

        view(R.id.buttonCenter).performClick();
        TestBackend.idleUntil(() -> map.getCameraPosition().target.equals(new LatLng(-34.5955, -58.3753)));

        assertEquals(View.GONE, view(R.id.view_loading_text).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.ivMarker).getVisibility());
    }

    @Test
    public void refusedLocationPermissionOffersTheAppSettings() {
        open(false);
        // The denial is delivered by calling onRequestPermissionsResult directly, as Android would
        // after the system prompt.
        activity.onRequestPermissionsResult(34, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        TextView message = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.permission_denied_android), message.getText().toString());
        // The Snackbar's action opens the app details settings for this package.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.renvatro.android.Security24", settings.getDataString());
    }
}
