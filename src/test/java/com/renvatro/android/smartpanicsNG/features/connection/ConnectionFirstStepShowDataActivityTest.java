/*
 * Runs ConnectionFirstStepShowDataActivity against a local BackendServer. The screen is reached
 * either through the launcher and a real scan or by building it with the extras the first step
 * passes. Each test starts a fresh backend and builds the QR text around its port. Accounts,
 * biometrics, terms and a stopped server are set on the server or in preferences before the
 * connect tap. TestBackend.idleUntil drives the looper until the reply is handled, and the outcome
 * is read from the next started activity, the latest toast or dialog, and Session.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.TermsActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.service.impl.RenvaTroMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import session.Session;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** The scanned data and connect, and the automatic re-login (also on an UPDATE_LOGIN push), from the launcher on a QR code made here. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionFirstStepShowDataActivityTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // Four permissions are granted here; CALL_PHONE is not among them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launcher → QR choice → scan of this text → the scanned data screen. */
    static ConnectionFirstStepShowDataActivity scanFromLauncher(String qr) {
        // Chains the choose screen and its scan, then builds this screen from the intent the
        // choose screen started.
        ConnectionChooseQRLandingActivity choose = ConnectionChooseQRLandingActivityTest.openFromLauncher();
        choose.findViewById(R.id.btnReadQR).performClick();
        ConnectionChooseQRLandingActivityTest.scan(choose, qr);
        return Robolectric.buildActivity(ConnectionFirstStepShowDataActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
    }

    private String qr(String rest) {
        // Prepends protocol, ip and the backend's live port; rest supplies the remaining fields
        // with their leading semicolon, so qr("") gives a server-only code.
        return "http;127.0.0.1;" + server.getPort() + rest;
    }

    private static String text(int id) {
        return RenvaTroApplication.getInstance().getString(id);
    }

    @Test
    public void scannedAccountCodeLogsInAndOpensHome() {
        ConnectionFirstStepShowDataActivity screen = scanFromLauncher(qr(";Ana Pérez;1155550000;100;5"));
        assertEquals("Ana Pérez", ((TextView) screen.findViewById(R.id.textName)).getText().toString());
        assertEquals("1155550000", ((TextView) screen.findViewById(R.id.textPhone)).getText().toString());
        screen.findViewById(R.id.buttonTest).performClick();
        // The login reply arrives asynchronously, so the looper is driven until the screen
        // finishes.
        TestBackend.idleUntil(() -> screen.isFinishing());
        assertEquals(text(R.string.login_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Session.getToken());
        // The stored host joins protocol and ip, without the port.
        assertEquals("http://127.0.0.1", RenvaTroApplication.getServerConfig().getHost());
    }

    /** Waits for the biometric prompt, which holds Home back, and accepts it. */
    static void acceptBiometricPrompt(androidx.fragment.app.FragmentActivity screen) {
        // Waits for androidx's biometric fragment by its tag; until the prompt is answered, the
        // screen must not finish or start Home.
        TestBackend.idleUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment") != null);
        assertFalse(screen.isFinishing());
        androidx.biometric.PromptAnswer.accept(screen);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void biometricLoginHoldsHomeBehindThePrompt() {
        // The server enables biometric login with unlock mode 1 and the SECURITY preferences mark
        // biometrics on; commit writes synchronously, so the value is there before the login reply
        // is handled.
        Enrolment.configure(server, "biometricLogin", "true", "unlockMode", 1);
        RuntimeEnvironment.getApplication().getSharedPreferences("SECURITY", 0).edit().putBoolean("BIOMETRIC", true).commit();
        ConnectionFirstStepShowDataActivity screen = scanFromLauncher(qr(";Ana Pérez;1155550000;100;5"));
        screen.findViewById(R.id.buttonTest).performClick();
        acceptBiometricPrompt(screen);
    }

    @Test
    public void pendingTermsOpenTheTermsScreen() {
        com.google.gson.JsonObject terms = new com.google.gson.JsonObject();
        terms.addProperty("terms", "Condiciones del servicio.");
        // Account 100, the id carried in the QR code, gets pending terms on the server.
        server.store.update("accounts", 100, terms);
        ConnectionFirstStepShowDataActivity screen = scanFromLauncher(qr(";Ana Pérez;1155550000;100;5"));
        screen.findViewById(R.id.buttonTest).performClick();
        TestBackend.idleUntil(screen::isFinishing);
        Intent shown = shadowOf(screen).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), shown.getComponent().getClassName());
        // Accepting on the terms screen built from that intent continues to Home.
        TermsActivity accept = Robolectric.buildActivity(TermsActivity.class, shown).setup().get();
        accept.findViewById(R.id.btnAcceptTerms).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(accept).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownPhoneShowsNoAccount() {
        // No account or group fields, and a phone the backend does not know.
        ConnectionFirstStepShowDataActivity screen = scanFromLauncher(qr(";Ana Pérez;1199999999"));
        screen.findViewById(R.id.buttonTest).performClick();
        // Waits on the toast itself because this path never finishes the screen.
        TestBackend.idleUntil(() -> text(R.string.no_account).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txNoAccount).getVisibility());
        assertNull(Session.getToken());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void codeWithoutNameChecksTheServerThenAsksForNameAndPhone() {
        // A server-only code hides the name block; once the server check passes, the second step
        // opens so the user can type them.
        ConnectionFirstStepShowDataActivity screen = scanFromLauncher(qr(""));
        assertEquals(View.GONE, screen.findViewById(R.id.layoutName).getVisibility());
        screen.findViewById(R.id.buttonTest).performClick();
        TestBackend.idleUntil(() -> screen.isFinishing());
        assertEquals(ConnectionSecondStepActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverDownGivesLoginError() {
        ConnectionFirstStepShowDataActivity screen = scanFromLauncher(qr(";Ana Pérez;1155550000;100;5"));
        // Stopping the backend before the tap makes the request fail; the loading view must be
        // hidden again afterwards.
        server.stop();
        screen.findViewById(R.id.buttonTest).performClick();
        TestBackend.idleUntil(() -> text(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.view_loading).getVisibility());
    }

    @Test
    public void genericAppWithTheServerDownOffersTheWebForm() {
        // genericApp is set in the stored login response and the backend is stopped before the
        // screen is built straight from scanned() plus account and group ids.
        RenvaTroApplication.getDataManager().setLoginResponse(new com.google.gson.Gson().fromJson("{\"config\":{\"genericApp\":true}}", model.LoginResponse.class), false);
        server.stop();
        ConnectionFirstStepShowDataActivity screen = Robolectric.buildActivity(ConnectionFirstStepShowDataActivity.class,
                scanned().putExtra("accountId", "100").putExtra("grupoId", "5")).setup().get();
        screen.findViewById(R.id.buttonTest).performClick();
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog invalid = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(text(R.string.alert_body_qr_invalido), text(R.string.app_name)), ((TextView) invalid.findViewById(android.R.id.message)).getText().toString());
        // Confirming opens the web form and, unlike on the choose screen, this screen finishes.
        invalid.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ConnectionLandingPageActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCodeWithoutDataOpensAndBackReturnsOnceToTheFirstStep() {
        // Only from_activity is set, so there is no connection data to show.
        ConnectionFirstStepShowDataActivity screen = Robolectric.buildActivity(ConnectionFirstStepShowDataActivity.class,
                new Intent().putExtra("from_activity", "act_first_step")).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.layoutName).getVisibility());
        screen.onBackPressed();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConnectionFirstStepActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("back_button_pressed", back.getStringExtra("back_button_pressed"));
        // A null second start proves back started exactly one activity.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /** The data of a code read on the first step (by hand or QR), as that screen passes it. */
    private Intent scanned() {
        // from_activity act_first_step names the first step as the sender, which decides where
        // back leads.
        return new Intent().putExtra("protocol", "http").putExtra("ip", "127.0.0.1").putExtra("port", String.valueOf(server.getPort()))
                .putExtra("name", "Ana Pérez").putExtra("phone", "1155550000").putExtra("from_activity", "act_first_step");
    }

    @Test
    public void aLoginEventOrASessionOnResumeLogsInAgain() {
        Intent intent = scanned();
        // Created before enrolment, so this screen has no login to act on yet and stays waiting.
        ConnectionFirstStepShowDataActivity waiting = Robolectric.buildActivity(ConnectionFirstStepShowDataActivity.class, intent).setup().get();
        Enrolment.enrol(false);
        // an UPDATE_LOGIN push logs in again and hands the reply to the waiting screen, with no notification
        Robolectric.buildService(RenvaTroMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("app").addData("action", "UPDATE_LOGIN").build());
        // The waiting screen finishing is what shows the push's login reply reached it, and a
        // count of 0 confirms nothing was posted to the notification manager.
        TestBackend.idleUntil(waiting::isFinishing);
        assertEquals(0, shadowOf(waiting.getSystemService(android.app.NotificationManager.class)).size());
        assertEquals(HomeActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        // A second screen with the same intent, now with a session in place, logs in again by
        // itself and opens Home.
        ConnectionFirstStepShowDataActivity screen = Robolectric.buildActivity(ConnectionFirstStepShowDataActivity.class, intent).setup().get();
        TestBackend.idleUntil(() -> screen.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
