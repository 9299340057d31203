/*
 * Tests the Terms screen opened from settings. It must show the account's terms text from the test
 * backend and the app's licence text. A phone with no account, or an unreachable server, must
 * produce the matching toast, and a screen closed before its reply must show no toast at all.
 * setUp gives every test a freshly started BackendServer with a terms string written into account
 * 100. tearDown stops that server, so no test sees another's store.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import prefs.Preferences;
import testsupport.TestBackend;

/** Settings ▸ Terms shows the account's terms (from a login) and the app's licence text. */
@RunWith(RobolectricTestRunner.class)
public class TermsFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        JsonObject terms = new JsonObject();
        terms.addProperty("terms", "Condiciones del servicio de monitoreo de la Cuenta Demo.");
        // termsAndLicenceAreShown compares the terms view against this exact string, so the two
        // must stay identical.
        server.store.update("accounts", 100, terms);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Shared opening step: tap the Terms row, check that a TermsFragment came up with its Spanish
     * title, and return the same host so a test can use it in one expression.
     */
    private static SettingsHost openTerms(SettingsHost host) {
        assertTrue(host.tap(R.id.rowTerms) instanceof TermsFragment);
        assertEquals("Términos y condiciones", text(host, R.id.tvTitle));
        return host;
    }

    private static String text(SettingsHost host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    @Test
    public void termsAndLicenceAreShown() {
        SettingsHost host = openTerms(SettingsHost.open());
        // The test waits until the licence view has its heading and only then reads the terms
        // view. That way the screen has finished loading before the assertion.
        TestBackend.idleUntil(() -> text(host, R.id.RenvaTroTerms).startsWith("Licencia de uso"));
        assertEquals("Condiciones del servicio de monitoreo de la Cuenta Demo.", text(host, R.id.terms));
    }

    @Test
    public void closingBeforeTheReplyShowsNothing() {
        SettingsHost host = SettingsHost.open();
        // With the server stopped, the request made on opening can never get a reply. Resetting
        // the toasts afterwards means any toast seen later came from this screen.
        server.stop();
        ShadowToast.reset();
        host.findViewById(R.id.rowTerms).performClick();
        // Runs the click's fragment transaction now, so shown() already returns the Terms screen
        // before back is pressed.
        host.home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(host.shown() instanceof TermsFragment);
        host.home.onBackPressed();
        long closed = System.currentTimeMillis();
        // Idles for a full second of wall-clock time after closing, giving any late callback the
        // chance to post a toast. A null latest toast then shows the closed screen posted none.
        TestBackend.idleUntil(() -> System.currentTimeMillis() - closed > 1000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownPhoneOrServerDownIsReported() {
        SettingsHost host = SettingsHost.open();
        // A phone with no account on the server must produce the no_account toast and leave the
        // terms view empty.
        Preferences.setPhone("1100000000");
        openTerms(host);
        TestBackend.idleUntil(() -> RenvaTroApplication.getInstance().getString(R.string.no_account).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(host, R.id.terms));

        // Closing first and stopping the server before reopening sends the second attempt down the
        // other failure path, which must produce the login_error toast.
        host.home.onBackPressed();
        server.stop();
        openTerms(host);
        TestBackend.idleUntil(() -> RenvaTroApplication.getInstance().getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
