/*
 * Hosts WebViewFragment in a bare FragmentActivity and inspects its WebView through Robolectric
 * shadows. It checks the URL actually loaded, the WebViewClient's link handling and SSL prompt,
 * and the WebChromeClient's permission answers. open must run first in every test because it sets
 * controller, activity and webView, and client reads from the current webView. The server is
 * started logged in, so a session token and device IMEI exist for the loaded URL.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import backend.BackendServer;
import queue.AlarmTestSupport;

/** The web page fragment, its web view helper (links, SSL warning) and share links. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * Used to resolve string resources and to read activities started through the application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;
    private WebView webView;

    @Before
    public void setUp() {
        server = AlarmTestSupport.startLoggedIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds and resumes a fresh host activity, then adds the fragment with commitNow so its view
     * exists immediately. Finally it looks up the WebView that view inflated.
     */
    private void open(String url) {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WebViewFragment(url)).commitNow();
        webView = activity.findViewById(R.id.fra_alerts_webview);
    }

    /**
     * Returns the client the fragment installed on the current webView; after a recreate, webView
     * must be reassigned first.
     */
    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    @Test
    public void pageOpensWithTheCommonParameters() {
        open("http://127.0.0.1/ayuda");

        // Expected: the base URL followed by Oauth_Token and imei query parameters, read from the
        // same session and device objects the fragment uses.
        assertEquals("http://127.0.0.1/ayuda?Oauth_Token=" + RenvaTroApplication.getSession().getToken()
                + "&imei=" + RenvaTroApplication.getDevice().getImei(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageOpensAgainWhenTheScreenIsRecreated() {
        open("http://127.0.0.1/ayuda");

        // recreate destroys and rebuilds the activity. The WebView is looked up again because the
        // old reference belongs to the destroyed views, and the new one must have loaded the page
        // on its own.
        webView = controller.recreate().get().findViewById(R.id.fra_alerts_webview);

        assertEquals("http://127.0.0.1/ayuda?Oauth_Token=" + RenvaTroApplication.getSession().getToken()
                + "&imei=" + RenvaTroApplication.getDevice().getImei(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void invalidUrlShowsTheErrorInsteadOfLoading() {
        // Text with spaces and no scheme counts as an invalid URL: nothing may be loaded, and the
        // login_error string appears as a toast instead.
        open("ayuda sin dirección");

        assertEquals(null, shadowOf(webView).getLastLoadedUrl());
        assertEquals(app.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageMayRunScriptsAndOnlyItsOwnSiteUsesTheLocationAndCamera() {
        open("http://127.0.0.1/ayuda");
        // Array slots let the lambdas record each geolocation answer: index 0 for the page's own
        // origin, index 1 for another site.
        boolean[] allowed = new boolean[2];
        StringBuilder answers = new StringBuilder();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        chrome.onGeolocationPermissionsShowPrompt("http://127.0.0.1", (origin, allow, retain) -> allowed[0] = allow);
        chrome.onGeolocationPermissionsShowPrompt("https://otro.example", (origin, allow, retain) -> allowed[1] = allow);
        chrome.onPermissionRequest(camera("http://127.0.0.1/", answers));
        chrome.onPermissionRequest(camera("https://otro.example/", answers));

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(allowed[0]);
        assertFalse(allowed[1]);
        // Each answer appends a word and its origin, so the string also proves the order: the
        // same-site request granted, the foreign one denied.
        assertEquals("granted http://127.0.0.1/ denied https://otro.example/ ", answers.toString());
    }

    /**
     * Minimal PermissionRequest for video capture that records grant or deny, together with its
     * origin, into answers.
     */
    private static PermissionRequest camera(String origin, StringBuilder answers) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.append("granted ").append(origin).append(' '); }
            public void deny() { answers.append("denied ").append(origin).append(' '); }
        };
    }

    @Test
    public void formLinksAreCutToTheFormAndOtherLinksStayInThePage() {
        open("http://127.0.0.1/ayuda");

        // A form link is handled by the fragment: the query after viewform is dropped and the
        // shortened URL is loaded, and true stops the WebView from loading the original.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://forms.gle/abc/viewform?usp=sf_link"));
        assertEquals("https://forms.gle/abc/viewform", shadowOf(webView).getLastLoadedUrl());
        // A short form link without viewform is loaded unchanged.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://forms.gle/corto"));
        assertEquals("https://forms.gle/corto", shadowOf(webView).getLastLoadedUrl());
        // Other links return false, so the WebView loads them itself inside the page.
        assertFalse(client().shouldOverrideUrlLoading(webView, "http://127.0.0.1/otra"));
    }

    @Test
    public void shareLinkOpensTheShareSheetWithItsText() {
        open("http://127.0.0.1/ayuda");

        // The text after the share scheme becomes the shared text, and the link itself is consumed
        // rather than loaded.
        assertTrue(client().shouldOverrideUrlLoading(webView, "share://Estoy en la plaza"));

        // A chooser wrapping the send intent is started; the inner intent carries the text.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Estoy en la plaza", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sslErrorAsksBeforeGoingOn() {
        open("http://127.0.0.1/ayuda");
        boolean[] proceeded = new boolean[1];
        // Records only proceed, so the test can tell whether the dialog's positive button let the
        // load go on.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        // The certificate's contents are not checked; the message under test depends on the
        // SSL_EXPIRED code.
        SslCertificate certificate = new SslCertificate("a", "b", new Date(), new Date());

        client().onReceivedSslError(webView, handler, new SslError(SslError.SSL_EXPIRED, certificate, "https://127.0.0.1"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is the error-specific text followed directly by the shared question, with no
        // separator.
        assertEquals(app.getString(R.string.ssl_expired) + app.getString(R.string.ssl_question), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so any work queued by the click runs before proceed is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(proceeded[0]);
    }
}
