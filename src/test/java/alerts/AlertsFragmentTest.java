/*
 * Tests the home screen's utilities tab under Robolectric with a backend configured with four
 * tiles for each test. A tile with an alert code and no URL opens the alert compose screen. Type 0
 * links load in an in-app web card with their placeholders filled and session parameters appended,
 * and the type 1 tile opens the browser on long click. A location link waits for a position before
 * it loads. The web card's file chooser is driven by replacing the platform WebView factory for
 * one call, and closing the card or leaving the tab resets the page to about:blank.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonParser;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

import backend.BackendServer;
import testsupport.Enrolment;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** Home's UTILITIES tab, a location-aware link, and the web card reset when the tab is left. */
@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {

    /**
     * The tiles are an alert code with no URL, a link with a username placeholder, a type 1 link,
     * and a link with latitude and longitude placeholders; with only four tiles, the fifth slot
     * stays hidden.
     */
    private static final String TILES = "[{\"name\":\"Guardia\",\"alertCode\":\"GU\",\"type\":0,\"url\":\"\"},"
            + "{\"name\":\"Portal\",\"alertCode\":\"\",\"type\":0,\"url\":\"http://127.0.0.1/portal?u={username}\"},"
            + "{\"name\":\"Diario\",\"alertCode\":\"\",\"type\":1,\"url\":\"http://127.0.0.1/diario\"},"
            + "{\"name\":\"Mapa\",\"alertCode\":\"\",\"type\":0,\"url\":\"http://127.0.0.1/mapa?lat={latitud}&lon={longitud}\"}]";
    /**
     * These fields are set at construction, using the application the runner has prepared for this
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
    private BackendServer server;
    private HomeActivity home;

    @Before
    public void setUp() {
        server = TestBackend.start();
        Enrolment.configure(server, "alerts", JsonParser.parseString(TILES));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The first child of each option container is the clickable tile; the second child holds its
     * label, as the first test reads.
     */
    private View tile(int option) {
        return ((ViewGroup) home.findViewById(option)).getChildAt(0);
    }

    private String loaded() {
        return shadowOf((WebView) home.findViewById(R.id.wvPage)).getLastLoadedUrl();
    }

    private String params() {
        // Every loaded link gets the session token and the device imei appended after the filled
        // URL, so each expected URL ends with this suffix.
        return "&Oauth_Token=" + RenvaTroApplication.getSession().getToken() + "&imei=" + RenvaTroApplication.getDevice().getImei();
    }

    @Test
    public void tilesOpenTheAlertTheWebCardOrTheBrowser() throws Exception {
        home = HomeTabs.open(2);
        assertEquals("Diario", ((TextView) ((ViewGroup) home.findViewById(R.id.option3)).getChildAt(1)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.option5).getVisibility());

        tile(R.id.option1).performClick();
        Intent compose = shadowOf(home).getNextStartedActivity();
        assertEquals(AlertaComposeActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("GU", compose.getStringExtra("EXTRA_ALERT_CODE"));
        assertEquals("Guardia", compose.getStringExtra("EXTRA_TITLE"));

        tile(R.id.option2).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.cvWv).getVisibility());
        assertEquals("Portal", ((TextView) home.findViewById(R.id.cvWv).findViewById(R.id.tvTitle)).getText().toString());
        // The username placeholder is replaced with the signed-in user's name exactly as it is,
        // space included.
        assertEquals("http://127.0.0.1/portal?u=Ana Pérez" + params(), loaded());
        WebView page = home.findViewById(R.id.wvPage);
        Uri[][] chosen = new Uri[1][];
        // The chrome client accepts the file request and starts the chooser intent for a result;
        // the callback stores whatever URIs it is given.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, uris -> chosen[0] = uris, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The result is delivered while the WebView factory is replaced, so the chooser's reply is
        // turned into the picked content URI.
        withWebViewParsingResults(() -> shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://fotos/1"))));
        assertEquals("content://fotos/1", chosen[0][0].toString());
        home.findViewById(R.id.btnCerrar).performClick();
        // Closing the card shows the tile grid again.
        assertEquals(View.VISIBLE, home.findViewById(R.id.fra_alerts_view_alerts).getVisibility());

        assertTrue(tile(R.id.option3).performLongClick());
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1/diario", browser.getDataString());
    }

    /** The system WebView (absent here) turns a file chooser's reply into the picked files: a stand-in does while this runs. */
    private static void withWebViewParsingResults(Runnable run) throws Exception {
        // The factory's static provider is swapped through reflection for a proxy whose Statics
        // answer every call with a one-element Uri array built from the data of the intent passed
        // as the second argument.
        Class<?> factory = Class.forName("android.webkit.WebViewFactory");
        Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
        Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
        Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[]{statics}, (p, m, a) -> new Uri[]{((Intent) a[1]).getData()});
        ReflectionHelpers.setStaticField(factory, "sProviderInstance", Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[]{provider}, (p, m, a) -> parser));
        try {
            run.run();
        } finally {
            // The field is cleared in finally, so the proxy does not outlive this call even when
            // the run throws.
            ReflectionHelpers.setStaticField(factory, "sProviderInstance", null);
        }
    }

    @Test
    public void locationLinkReloadsWithEachFixUntilClosed() {
        home = HomeTabs.open(2);
        tile(R.id.option4).performClick();
        // Before any location arrives only a toast is shown; the page loads when the first
        // location comes in.
        assertEquals(app.getString(R.string.getting_location_android), ShadowToast.getTextOfLatestToast());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6037);
        fix.setLongitude(-58.3816);
        fix.setTime(System.currentTimeMillis());
        // The shadow delivers the location to the registered listeners, and idling then runs the
        // reload.
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://127.0.0.1/mapa?lat=-34.6037&lon=-58.3816" + params(), loaded());

        // Opened once more, then closed: no tracker is left to reload the page with later fixes.
        tile(R.id.option4).performClick();
        home.findViewById(R.id.btnCerrar).performClick();
        // Moving the time on by a minute makes this a distinct, later location; the page staying
        // at about:blank shows that closing the card also reset it.
        fix.setTime(fix.getTime() + 60000);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", loaded());
    }

    @Test
    public void locationLinkWithGpsOffAndRefusedLoadsWithoutCoordinates() {
        // With both the GPS and network providers off, opening the location tile asks the user to
        // turn location on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        home = HomeTabs.open(2);
        tile(R.id.option4).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_gps), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Refusing the dialog loads the link at once, with both coordinate placeholders left
        // empty.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("http://127.0.0.1/mapa?lat=&lon=" + params(), loaded());
    }

    @Test
    public void leavingTheTabResetsTheWebCard() {
        home = HomeTabs.open(2);
        tile(R.id.option2).performClick();

        // Switching to tab 1 leaves the utilities tab, which hides the card, shows the tiles again
        // and blanks the page.
        HomeTabs.select(home, 1);

        assertEquals(View.GONE, home.findViewById(R.id.cvWv).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.fra_alerts_view_alerts).getVisibility());
        assertEquals("about:blank", loaded());
    }
}
