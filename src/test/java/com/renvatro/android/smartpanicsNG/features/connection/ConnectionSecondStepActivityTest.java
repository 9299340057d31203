/*
 * Reaches ConnectionSecondStepActivity as a user would: it scans a server-only code and lets the
 * server check pass. It then types name and phone and taps connect against a local BackendServer.
 * Outcomes are read from the next started activity, toasts, the stored connection config and
 * Session. open() asserts that the manual-entry layout is shown, so every test starts from the
 * same state.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.EditText;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.TermsActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import session.Session;
import testsupport.TestBackend;

/** After the server check, name and phone typed by the user log in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionSecondStepActivityTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // All five permissions, CALL_PHONE included, are granted before the launcher flow starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launcher → QR code with the server only → server check → this screen. */
    private ConnectionSecondStepActivity open() {
        // The code holds only protocol, ip and port, so the data screen checks the server and then
        // opens this screen.
        ConnectionFirstStepShowDataActivity check = ConnectionFirstStepShowDataActivityTest.scanFromLauncher("http;127.0.0.1;" + server.getPort());
        check.findViewById(R.id.buttonTest).performClick();
        TestBackend.idleUntil(check::isFinishing);
        ConnectionSecondStepActivity screen = Robolectric.buildActivity(ConnectionSecondStepActivity.class,
                shadowOf(check).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_conn_manual).getVisibility());
        return screen;
    }

    private static void type(ConnectionSecondStepActivity screen, String name, String phone) {
        ((EditText) screen.findViewById(R.id.inputName)).setText(name);
        ((EditText) screen.findViewById(R.id.inputTelefono)).setText(phone);
    }

    private static String text(int id) {
        return RenvaTroApplication.getInstance().getString(id);
    }

    @Test
    public void knownNameAndPhoneOpenHome() {
        ConnectionSecondStepActivity screen = open();
        // The phone is typed with a space and a dash; the saved phone checked below, 1155550000,
        // keeps only the digits.
        type(screen, "Ana Pérez", "11 5555-0000");
        assertTrue(screen.findViewById(R.id.buttonTest).isEnabled());
        screen.findViewById(R.id.buttonTest).performClick();
        TestBackend.idleUntil(screen::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Session.getToken());
        assertEquals("Ana Pérez", RenvaTroApplication.getConnectionConfig().getName());
        assertEquals("1155550000", RenvaTroApplication.getConnectionConfig().getPhone());
    }

    @Test
    public void pendingTermsOpenTheTermsScreen() {
        com.google.gson.JsonObject terms = new com.google.gson.JsonObject();
        terms.addProperty("terms", "Condiciones del servicio.");
        // Account 100 gets pending terms before the flow starts.
        server.store.update("accounts", 100, terms);
        ConnectionSecondStepActivity screen = open();
        type(screen, "Ana Pérez", "1155550000");
        screen.findViewById(R.id.buttonTest).performClick();
        TestBackend.idleUntil(screen::isFinishing);
        android.content.Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), next.getComponent().getClassName());
        // The terms intent opened from this flow carries config set to true.
        assertTrue(next.getBooleanExtra("config", false));
    }

    @Test
    public void biometricLoginHoldsHomeBehindThePrompt() {
        // The same server and preference setup as the first-step biometric test, ending in the
        // same prompt helper.
        testsupport.Enrolment.configure(server, "biometricLogin", "true", "unlockMode", 1);
        RuntimeEnvironment.getApplication().getSharedPreferences("SECURITY", 0).edit().putBoolean("BIOMETRIC", true).commit();
        ConnectionSecondStepActivity screen = open();
        type(screen, "Ana Pérez", "1155550000");
        screen.findViewById(R.id.buttonTest).performClick();
        ConnectionFirstStepShowDataActivityTest.acceptBiometricPrompt(screen);
    }

    @Test
    public void emptyUnknownOrFailedLoginsStayHereUntilAQrCodeIsRead() {
        ConnectionSecondStepActivity screen = open();
        type(screen, "", "");
        // With both fields empty the button is disabled, yet performClick still runs its listener,
        // so the check_fields toast comes from the screen's own field check.
        assertFalse(screen.findViewById(R.id.buttonTest).isEnabled());
        screen.findViewById(R.id.buttonTest).performClick();
        assertEquals(text(R.string.check_fields), ShadowToast.getTextOfLatestToast());

        // An unknown phone shows the no_account toast and text, leaves no token and keeps the
        // screen open.
        type(screen, "Ana Pérez", "1199999999");
        screen.findViewById(R.id.buttonTest).performClick();
        TestBackend.idleUntil(() -> text(R.string.no_account).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txNoAccount).getVisibility());
        assertNull(Session.getToken());
        assertFalse(screen.isFinishing());

        // With the backend stopped, the login fails with login_error and the screen still stays.
        server.stop();
        type(screen, "Ana Pérez", "1155550000");
        screen.findViewById(R.id.buttonTest).performClick();
        TestBackend.idleUntil(() -> text(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.buttonReadQR).performClick();
        // Reading a QR code is the way on: the data screen opens with from_activity
        // act_second_step and this screen finishes.
        ConnectionChooseQRLandingActivityTest.scan(screen, "http;127.0.0.1;8080;Ana Pérez;1155550000");
        android.content.Intent scanned = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConnectionFirstStepShowDataActivity.class.getName(), scanned.getComponent().getClassName());
        assertEquals("act_second_step", scanned.getStringExtra("from_activity"));
        assertTrue(screen.isFinishing());
    }
}
