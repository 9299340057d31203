/*
 * Checks how the web page screen fills the braced placeholders in its URL with session, device and
 * location values, then appends Oauth_Token and imei as query parameters. setUp starts a logged-in
 * backend. open builds the activity from the my-alarms extras, loaded reads the last URL given to
 * the WebView, and filled composes the expected URL for given coordinates. The tests cover a known
 * passive location, a missing web title, a refused location permission, and location providers
 * switched off, where 0.0 coordinates are loaded.
 */
package com.renvatro.android.smartpanicsNG.features.talerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;
import queue.AlarmTestSupport;
import session.Session;

/** A "my alarms" web page (as HomeActivity.onAlarmUrlClick opens it) with its placeholders filled. */
@RunWith(RobolectricTestRunner.class)
public class ShowWebViewActivityTest {

    /**
     * Each braced name is a placeholder the activity replaces; the spelling must match the
     * activity's exactly or the text stays in the URL.
     */
    private static final String PAGE = "http://127.0.0.1/pagina?u={username}&i={imei}&c={iduenta}&k={tel_idKey}&t={token}&lat={latitud}&lon={longitud}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    private BackendServer server;

    @Before
    public void setUp() {
        server = AlarmTestSupport.startLoggedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ShowWebViewActivity open() {
        Intent intent = new Intent(app, ShowWebViewActivity.class).putExtra("from_activity", "act_my_alarms").putExtra("EXTRA_URL", PAGE);
        return Robolectric.buildActivity(ShowWebViewActivity.class, intent).setup().get();
    }

    private static String loaded(ShowWebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.fra_alerts_webview)).getLastLoadedUrl();
    }

    /**
     * The expected URL fills the placeholders with the username, IMEI, account 100, key, token and
     * coordinates. It then appends Oauth_Token and imei after the page's own query, with the
     * username left unencoded.
     */
    private String filled(String lat, String lng) {
        String token = RenvaTroApplication.getSession().getToken();
        return "http://127.0.0.1/pagina?u=Ana Pérez&i=" + RenvaTroApplication.getDevice().getImei() + "&c=100&k="
                + RenvaTroApplication.getSession().getTelIdKey() + "&t=" + token + "&lat=" + lat + "&lon=" + lng
                + "&Oauth_Token=" + token + "&imei=" + RenvaTroApplication.getDevice().getImei();
    }

    @Test
    public void myAlarmPageOpensWithSessionAndPosition() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.PASSIVE_PROVIDER);
        here.setLatitude(-34.6037);
        here.setLongitude(-58.3816);
        shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, here);

        ShowWebViewActivity activity = open();

        assertEquals("MIS ALARMAS", ((TextView) activity.findViewById(R.id.act_event_estaqui_txt_title)).getText().toString());
        assertEquals(filled("-34.6037", "-58.3816"), loaded(activity));
    }

    @Test
    public void ownAlertPageOpensWhenNoWebTitleIsConfigured() {
        // With no web title configured, the title text stays empty.
        Session.getLoginResponse().getConfig().webTitle = null;
        Intent intent = new Intent(app, ShowWebViewActivity.class).putExtra("EXTRA_URL", "http://127.0.0.1/pagina");

        ShowWebViewActivity activity = Robolectric.buildActivity(ShowWebViewActivity.class, intent).setup().get();

        assertEquals("", ((TextView) activity.findViewById(R.id.act_event_estaqui_txt_title)).getText().toString());
        // This page has no query, so the appended parameters start with "?" instead of "&".
        assertEquals("http://127.0.0.1/pagina?Oauth_Token=" + RenvaTroApplication.getSession().getToken()
                + "&imei=" + RenvaTroApplication.getDevice().getImei(), loaded(activity));
    }

    @Test
    public void refusedLocationPermissionLoadsZeroCoordinates() {
        ShowWebViewActivity activity = open();
        // Without the location permission nothing is loaded until the permission answer arrives.
        assertEquals(null, loaded(activity));

        // -1 is PackageManager.PERMISSION_DENIED; the denial makes the screen load the page with
        // 0.0 for both coordinates.
        activity.onRequestPermissionsResult(3000, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});

        assertEquals(filled("0.0", "0.0"), loaded(activity));
    }

    @Test
    public void locationOffAsksForSettingsOrLoadsZeroCoordinates() {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With both the GPS and network providers off, opening the screen shows the location
        // settings dialog.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShowWebViewActivity activity = open();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_gps), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Declining loads the page at once with 0.0 coordinates.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(filled("0.0", "0.0"), loaded(activity));

        ShowWebViewActivity second = open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(second).getNextStartedActivity().getAction());
    }
}
