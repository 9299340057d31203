/*
 * Robolectric tests that open ServerFragment in a bare BaseActivity host, press its test button
 * and check what the login produces. Each test starts a fresh backend and stores a name and phone
 * in Preferences before the fragment is created, then stops the backend afterwards. openAndTest
 * must run before any check that uses host. The reply arrives asynchronously, so tests poll with
 * TestBackend.idleUntil for the latest toast. Only then do they inspect Session's token and the
 * application's session, account and state objects.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import base.BaseActivity;
import prefs.Preferences;
import session.Session;
import testsupport.TestBackend;

/** Testing the stored server settings logs in with the stored name and phone. */
@RunWith(RobolectricTestRunner.class)
public class ServerFragmentTest {

    /**
     * An empty subclass, so that Robolectric has a concrete activity class to build as the
     * fragment's host.
     */
    public static class Host extends BaseActivity {
    }

    private BackendServer server;
    private Host host;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // These values must be in place before the fragment reads them for its labels and its
        // login request. A test that changes them has to do so before calling openAndTest.
        Preferences.setName("Ana Pérez");
        Preferences.setPhone("1155550000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View openAndTest() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        // Adding the fragment to the back stack is what lets closingBeforeTheReplyShowsNothing
        // remove it later with popBackStackImmediate.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ServerFragment()).addToBackStack(null).commit();
        // commit only schedules the transaction. Idling the main looper runs it, so buttonTest
        // exists when it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View view = host.findViewById(R.id.buttonTest);
        view.performClick();
        // Returns the content container rather than the clicked button, so callers can find the
        // fragment's labels inside it.
        return host.findViewById(android.R.id.content);
    }

    private static String text(int id) {
        return RenvaTroApplication.getInstance().getString(id);
    }

    @Test
    public void loginKeepsTheSessionAndSyncs() {
        View screen = openAndTest();
        assertEquals("IP: http://127.0.0.1", ((TextView) screen.findViewById(R.id.labelIp)).getText().toString());
        assertEquals("Nombre: Ana Pérez", ((TextView) screen.findViewById(R.id.labelName)).getText().toString());

        // The session, account, dealer and synced contacts are only checked after the success
        // toast, because they are filled in by the asynchronous reply.
        TestBackend.idleUntil(() -> text(R.string.login_ok).equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(Session.getToken());
        assertEquals("Ana Pérez", RenvaTroApplication.session().getUser().getName());
        assertEquals("100", RenvaTroApplication.getAccount().getAccountId());
        assertEquals("Seguridad Demo", state.AppState.getDealer());
        TestBackend.idleUntil(() -> RenvaTroApplication.getSession().getSyncedRows("CONTACTS").contains("Juan"));

        // the session is on disk: reading it back gives the same token
        String token = Session.getToken();
        // Reloading the application state must leave the same token in place, which shows the
        // token was persisted rather than only held in memory.
        RenvaTroApplication.getAppState().refresh();
        assertEquals(token, Session.getToken());
    }

    @Test
    public void unknownPhoneGetsNoAccountAndTheNakDialog() {
        Preferences.setPhone("1100000000");
        openAndTest();
        TestBackend.idleUntil(() -> text(R.string.no_account).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Session.getToken());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.nak_message), shadowOf(dialog).getMessage().toString());
        // Confirming the NAK dialog finishes the host activity. Idling lets the click's work run
        // before isFinishing is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void closingBeforeTheReplyShowsNothing() {
        // With the server down, the login can only fail. The fragment is then popped off the back
        // stack before that failure is delivered.
        server.stop();
        openAndTest();
        host.getSupportFragmentManager().popBackStackImmediate();
        long closed = System.currentTimeMillis();
        // Polls for over a second of wall-clock time, so a late failure would have had time to
        // post a toast. The null check proves that a removed fragment shows nothing.
        TestBackend.idleUntil(() -> System.currentTimeMillis() - closed > 1000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverDownGivesLoginError() {
        server.stop();
        openAndTest();
        TestBackend.idleUntil(() -> text(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Session.getToken());
    }
}
