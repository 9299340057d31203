/*
 * Walks the first screen of a new install: the splash, started as from the launcher, opens
 * ConnectionChooseQRLandingActivity, which either scans a QR code or opens the web form.
 * openFromLauncher and scan are shared with the other connection tests. scan needs the caller to
 * have just started the scanner for a result and feeds it a picture of the given text. Granted
 * permissions, the stored login response and the app's string resources are all set before the
 * screen opens, because they decide what it shows and which screen comes next.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.qr.QrScannerActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import base.BaseActivity;
import testsupport.QrPictures;

/** From the launcher, the new user chooses a QR code or the web form. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionChooseQRLandingActivityTest {

    /**
     * The five runtime permissions the screen requests; each test grants all of them or none.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

    /**
     * Relies on the splash's next started activity being the choose screen, as when no connection
     * data is stored.
     */
    static ConnectionChooseQRLandingActivity openFromLauncher() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        return Robolectric.buildActivity(ConnectionChooseQRLandingActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Scans the QR code of this text with the camera and hands the scanner's result back. */
    static void scan(Activity caller, String text) {
        // Consumes the caller's pending start-for-result, which must be the scanner, and keeps its
        // intent so the result can be routed back to it.
        ShadowActivity.IntentForResult scan = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(QrScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan.intent).setup().get();
        Intent capture = shadowOf(scanner).getNextStartedActivityForResult().intent;
        // The scanner's own capture request is answered with a picture of the text, as a camera
        // would return it; the scanner's result code and intent are then handed to the caller.
        shadowOf(scanner).receiveResult(capture, Activity.RESULT_OK, QrPictures.reply(QrPictures.of(text)));
        shadowOf(caller).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void scannedCodeOpensItsConnectionData() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ConnectionChooseQRLandingActivity screen = openFromLauncher();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llStep1).getVisibility());
        screen.findViewById(R.id.btnReadQR).performClick();
        // The seven semicolon-separated fields map, in order, to the extras protocol, ip, port,
        // name, phone, accountId and grupoId checked below.
        scan(screen, "http;127.0.0.1;8080;Ana Pérez;1155550000;100;5");

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConnectionFirstStepShowDataActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http", next.getStringExtra("protocol"));
        assertEquals("127.0.0.1", next.getStringExtra("ip"));
        assertEquals("8080", next.getStringExtra("port"));
        assertEquals("Ana Pérez", next.getStringExtra("name"));
        assertEquals("1155550000", next.getStringExtra("phone"));
        assertEquals("100", next.getStringExtra("accountId"));
        assertEquals("5", next.getStringExtra("grupoId"));
        // from_activity tells the data screen which screen opened it.
        assertEquals("act_chooser_landing", next.getStringExtra("from_activity"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void formButtonAndAnInvalidCodeOpenTheWebForm() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // A stored login response with qrValidationRequired set is in place before the screen
        // opens.
        RenvaTroApplication.getDataManager().setLoginResponse(new com.google.gson.Gson().fromJson("{\"config\":{\"qrValidationRequired\":true}}", model.LoginResponse.class), false);
        ConnectionChooseQRLandingActivity screen = openFromLauncher();
        screen.findViewById(R.id.btnForm).performClick();
        Intent form = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConnectionLandingPageActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("about:blank", form.getStringExtra("landingUrl"));

        screen.findViewById(R.id.btnReadQR).performClick();
        // The port field is not a number, so instead of the data screen a dialog appears with the
        // app name formatted into its message.
        scan(screen, "http;127.0.0.1;puerto;Ana Pérez;1155550000");
        androidx.appcompat.app.AlertDialog invalid = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(screen.getString(R.string.alert_body_qr_invalido), screen.getString(R.string.app_name)),
                ((android.widget.TextView) invalid.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog opens the web form, while the choose screen stays open behind it.
        invalid.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ConnectionLandingPageActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aBuildThatShowsTheFormFirstOpensItAtOnce() throws Exception {
        Context base = RuntimeEnvironment.getApplication().getBaseContext();
        Resources real = base.getResources();
        // Swaps the private mResources of the application's base context for a Resources that
        // answers showWebviewDirectly with "true" and passes every other id through; it must
        // happen before openFromLauncher so the screen reads the flag when it is created.
        Field resources = base.getClass().getDeclaredField("mResources");
        resources.setAccessible(true);
        resources.set(base, new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.showWebviewDirectly ? "true" : super.getString(id);
            }
        });
        ConnectionChooseQRLandingActivity screen = openFromLauncher();
        // With that flag the web form starts without any tap.
        assertEquals(ConnectionLandingPageActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void missingPermissionsAreAskedFirstAndCodesWithoutServerAreIgnored() {
        ConnectionChooseQRLandingActivity screen = openFromLauncher();
        // With no permissions granted, step 1 stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.llStep1).getVisibility());
        // Start asks for all five permissions in one request and relabels the name text with the
        // next string.
        screen.findViewById(R.id.btn_comenzar).performClick();
        assertEquals(RenvaTroApplication.getInstance().getString(R.string.next),
                ((android.widget.TextView) screen.findViewById(R.id.tvNombre)).getText().toString());
        assertEquals(PERMISSIONS.length, shadowOf(screen).getLastRequestedPermission().requestedPermissions.length);

        // without the camera permission, no scanner
        screen.findViewById(R.id.btnReadQR).performClick();
        // A toast reports the denial, and the next start-for-result carries
        // BaseActivity.PERMISSIONS_REQUEST rather than opening the scanner.
        assertEquals(RenvaTroApplication.getInstance().getString(R.string.permission_denied_android), ShadowToast.getTextOfLatestToast());
        assertEquals(BaseActivity.PERMISSIONS_REQUEST, shadowOf(screen).getNextStartedActivityForResult().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // After granting, pressing start again reveals step 1.
        screen.findViewById(R.id.btn_comenzar).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llStep1).getVisibility());
        screen.findViewById(R.id.btnReadQR).performClick();
        // A code with empty ip and port fields leaves the screen open.
        scan(screen, "http;;;Ana Pérez;1155550000");
        assertFalse(screen.isFinishing());
    }

}
