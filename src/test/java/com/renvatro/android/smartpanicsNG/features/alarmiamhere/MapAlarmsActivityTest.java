/*
 * Drives the running-alarm screen end to end against the test backend: each test opens the screen
 * with the extras Home uses, starts the background service from the intent the screen asked for,
 * and then waits on the screen's views, the server's stored alarm packets, uploads, SMS, dialogs
 * or toasts. The session's login config is changed before the screen opens to switch features such
 * as the PIN cover, PIN on cancel, automatic video, SMS to contacts and the geofence. Location
 * fixes are injected through the shadow LocationManager, and most checks use idleUntilTimed,
 * because packets and uploads arrive asynchronously.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestBackend.idleUntilTimed;

import android.Manifest;
import android.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import app.device.AlarmTypes;
import backend.BackendServer;
import le.ContactSync;
import model.LoginResponse;
import rh.AlarmState;
import queue.AlarmTestSupport;
import testsupport.MediaCapture;

/** The running-alarm screen as HomeActivity opens it, with the alarm service it starts. */
@RunWith(RobolectricTestRunner.class)
public class MapAlarmsActivityTest {
    /**
     * The server is started logged in for every test and stopped in tearDown, so its store is
     * fresh for each test.
     */
    private BackendServer server;
    private RenvaTroApplication app;
    /**
     * Set by open; helpers such as text rely on open having been called first.
     */
    private ActivityController<MapAlarmsActivity> screen;
    /**
     * Kept so a test can destroy the service itself, as the cancel test does after the screen
     * stops it.
     */
    private ServiceController<AlarmBackgroundService> service;

    @Before
    public void setUp() {
        // Puts Robolectric's choreographer in paused mode, so frame callbacks follow the looper
        // clock the test drives.
        ShadowChoreographer.setPaused(true);
        server = AlarmTestSupport.startLoggedIn();
        app = RenvaTroApplication.getInstance();
        // The permissions are granted up front so the screen starts location, camera, audio and
        // calling features without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        // With the GPS provider enabled, fixes injected by moveTo are delivered to listeners
        // registered on it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The "mode" extra: unset as Home starts an alarm, "alarm_delayed" as the on-my-way timer does. */
    private String mode;

    /** Opens the screen as HomeActivity.startMapAlarm does and starts the service it asks for, as Android would. */
    private MapAlarmsActivity open(String type, String code) {
        // The cancel code "1234" set here is what the restoration packet carries when the alarm is
        // cancelled, as longPressCancelsAlarmAndSendsRestoration checks.
        Intent intent = new Intent(app, MapAlarmsActivity.class).putExtra("code", code).putExtra("cancelCode", "1234").putExtra("alarm", type);
        if (mode != null) {
            intent.putExtra("mode", mode);
        }
        screen = Robolectric.buildActivity(MapAlarmsActivity.class, intent).setup();
        // getNextStartedService consumes the intent the screen started during setup; the service
        // is then built from that same intent so it sees the screen's extras.
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services on its own, so create and one start command
        // with start id 1 stand in for Android's delivery.
        service = Robolectric.buildService(AlarmBackgroundService.class, started).create().startCommand(0, 1);
        return screen.get();
    }

    private TextView text(int id) {
        return screen.get().findViewById(id);
    }

    /**
     * Returns the alarm packets the server has stored, in arrival order; index 0 is the packet
     * sent when the alarm opens.
     */
    private List<JsonObject> packets() {
        return server.store.all("alarms");
    }

    /**
     * The fix carries the current time and a 12 m accuracy, and simulateLocation hands it to every
     * listener on the GPS provider.
     */
    private void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void panicAlarmIsSentAndShownAsSent() {
        // Right after open the screen shows "sending" with cancel disabled; both change only once
        // the first packet has reached the server.
        MapAlarmsActivity activity = open(AlarmTypes.TYPE_A, "PA");
        assertEquals("Pánico", text(R.id.alarmNameLabel).getText().toString());
        assertEquals("Enviando…", text(R.id.tvState).getText().toString());
        assertTrue(!activity.findViewById(R.id.buttonCancel).isEnabled());

        idleUntilTimed(() -> text(R.id.tvState).getText().toString().equals("Enviada"));
        JsonObject packet = packets().get(0);
        assertEquals("PA", packet.get("codigo").getAsString());
        assertEquals(AlarmTypes.TYPE_A, packet.get("tipo").getAsString());
        assertEquals("1", packet.get("tipoAlarma").getAsString());
        assertTrue(activity.findViewById(R.id.buttonCancel).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.packetStatusImage).getVisibility());
    }

    @Test
    public void refusedAlarmShowsNoConnectionAndFinishWithoutSend() {
        // Deleting the account row for this device makes the server refuse the alarm, so the
        // screen offers to finish without sending and keeps the "sending" state.
        server.store.delete("smartpaniccuenta", server.store.all("smartpaniccuenta").get(0).get("Id").getAsString());
        MapAlarmsActivity activity = open(AlarmTypes.TYPE_C, "FU");
        assertEquals("Fuego", text(R.id.alarmNameLabel).getText().toString());

        idleUntilTimed(() -> activity.findViewById(R.id.label_no_connection).getVisibility() == View.VISIBLE);
        assertEquals("Finalizar sin enviar", text(R.id.tvBtnCancel).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noAlarmSendLabel).getVisibility());
        assertEquals("Enviando…", text(R.id.tvState).getText().toString());
    }

    @Test
    public void ownPositionShowsMarkerCameraAndAddress() {
        MapAlarmsActivity activity = open(AlarmTypes.TYPE_A, "PA");
        // The fix arrives after the opening packet, so the packet carrying its latitude is the
        // second one, at index 1.
        moveTo(-34.6083, -58.3712);

        idleUntilTimed(() -> "Plaza de Mayo, Buenos Aires".equals(text(R.id.tvDireccion).getText().toString()));
        SupportMapFragment map = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.alarmsMap);
        // A one-element array receives the map from the async callback, since the lambda cannot
        // assign a local variable.
        GoogleMap[] google = new GoogleMap[1];
        map.getMapAsync(g -> google[0] = g);
        idleUntilTimed(() -> google[0] != null);
        assertEquals(1, google[0].getMarkers().size());
        assertEquals(-34.6083, google[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        // Once the first fix is shown, the camera is expected at zoom 15 with a single marker at
        // the fix.
        assertEquals(15f, google[0].getCameraPosition().zoom, 0.01);
        idleUntilTimed(() -> packets().size() == 2);
        assertEquals("-34.6083", packets().get(1).get("latitud").getAsString());
    }

    private LoginResponse.Config config() {
        return RenvaTroApplication.getSession().getLoginResponse().getConfig();
    }

    /**
     * Sets the PIN on the server's user with id 7 and logs in again, so the session the screen
     * reads carries the new PIN.
     */
    private void pinOfUser(String pin) {
        JsonObject change = new JsonObject();
        change.addProperty("pin", pin);
        server.store.update("users", 7, change);
        AlarmTestSupport.login();
    }

    private void enterPin(String pin) {
        // Takes the most recently shown AlertDialog, whose custom view must be the PIN EditText,
        // and confirms it; a wrong PIN is checked by the state staying unchanged.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Cancel becomes enabled only after the first packet is accepted, so waiting for it means the
     * alarm counts as sent.
     */
    private MapAlarmsActivity sentAlarm() {
        MapAlarmsActivity activity = open(AlarmTypes.TYPE_A, "PA");
        idleUntilTimed(() -> activity.findViewById(R.id.buttonCancel).isEnabled());
        return activity;
    }

    @Test
    public void coverHidesMapUntilLongPressWithPin() {
        pinOfUser("1234");
        // The config is changed after login but before open, because the screen reads
        // panicBackground while it is created.
        config().panicBackground = 1;
        MapAlarmsActivity activity = open(AlarmTypes.TYPE_A, "PA");
        View cover = activity.findViewById(R.id.viewBackgroundApp);
        assertEquals(View.VISIBLE, cover.getVisibility());

        cover.performLongClick();
        enterPin("9999");
        // A wrong PIN leaves the cover in place; only the matching PIN hides it and shows the map
        // content.
        assertEquals(View.VISIBLE, cover.getVisibility());
        enterPin("1234");
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewMapContent).getVisibility());
    }

    @Test
    public void longPressCancelsAlarmAndSendsRestoration() {
        MapAlarmsActivity activity = sentAlarm();
        // A plain tap only shows the "keep pressed" hint; the alarm is cancelled by the long press
        // that follows.
        activity.findViewById(R.id.buttonCancel).performClick();
        idleUntilTimed(() -> snackbarText(activity) != null);
        assertEquals("Mantenga presionado el botón", snackbarText(activity));

        activity.findViewById(R.id.buttonCancel).performLongClick();
        assertTrue(activity.isFinishing());
        // Stopping the service only records the request in Robolectric, so the test destroys it by
        // hand; that destruction lets the restoration packet with the cancel code reach the
        // server.
        assertEquals(AlarmBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        idleUntilTimed(() -> packets().stream().anyMatch(p -> p.get("codigo").getAsString().equals("1234")));
        assertFalse(AlarmState.isAlarmInProgress());
    }

    @Test
    public void cancelAsksPinWhenRequiredAndRefusesWrongOneAndADelayedAlarmReturnsToTheApp() {
        pinOfUser("1234");
        config().pinRequiredOnCancel = 1;
        // "alarm_delayed" makes a finished alarm start the splash screen again, which the last
        // assertion checks.
        mode = "alarm_delayed";
        MapAlarmsActivity activity = sentAlarm();
        activity.findViewById(R.id.buttonCancel).performLongClick();
        // Dismissing the PIN dialog with its negative button leaves the alarm in progress.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(AlarmState.isAlarmInProgress());
        activity.findViewById(R.id.buttonCancel).performLongClick();
        enterPin("0000");
        assertFalse(activity.isFinishing());
        enterPin("1234");
        assertTrue(activity.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static String snackbarText(MapAlarmsActivity activity) {
        // Returns null until a Snackbar has been added to the decor view, which the waits above
        // rely on.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void typedMessageGoesAsAlarmPacket() {
        MapAlarmsActivity activity = sentAlarm();
        activity.findViewById(R.id.buttonWriteMessage).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llMessage).getVisibility());
        assertFalse(activity.findViewById(R.id.btnEnviar).isEnabled());
        ((EditText) activity.findViewById(R.id.editTextMessage)).setText("Estoy en la esquina");
        // The counter shows typed length against a limit of 250: "Estoy en la esquina" has 19
        // characters, giving "19/250"; the send button starts disabled while the field is empty.
        assertEquals("19/250", text(R.id.labelLength).getText().toString());

        activity.findViewById(R.id.btnEnviar).performClick();
        idleUntilTimed(() -> packets().stream().anyMatch(p -> p.get("mensaje").getAsString().equals("Estoy en la esquina")));
        assertEquals(View.GONE, activity.findViewById(R.id.llMessage).getVisibility());
    }

    private File media(String name) {
        // Media files live in the app's external files directory under SmartPanics, which is where
        // the screen reads recordings to upload them.
        return new File(app.getExternalFilesDir(null) + "/SmartPanics/" + name);
    }

    /**
     * Keeps the non-empty photo ids from packets, in packet order, so index 0 is the first photo
     * sent.
     */
    private List<String> photosSent() {
        return packets().stream().map(p -> p.get("foto").getAsString()).filter(f -> !f.isEmpty()).collect(Collectors.toList());
    }

    @Test
    public void cameraThenGalleryPhotoAreUploadedThenSentInPackets() throws Exception {
        MediaCapture.installCameraApp();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MapAlarmsActivity activity = sentAlarm();
        activity.findViewById(R.id.buttonCamara).performClick();
        // Returning RESULT_CANCELED from the camera must show no toast and send nothing.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());

        activity.findViewById(R.id.buttonCamara).performClick();
        MediaCapture.takePhoto(activity);
        idleUntilTimed(() -> photosSent().size() == 1);
        String photo = server.store.all("uploads").get(0).get("name").getAsString();
        // The stored upload name ends with an underscore, the photo id from the packet, and
        // ".jpg", which ties the upload to its packet.
        assertTrue(photo.endsWith("_" + photosSent().get(0) + ".jpg"));

        activity.findViewById(R.id.buttonGallery).performClick();
        MediaCapture.pick(activity, MediaCapture.jpeg(new File(app.getCacheDir(), "foto.jpg")));
        idleUntilTimed(() -> photosSent().size() == 2);
        // The second upload must be the gallery pick, typed image/jpeg.
        assertEquals("image/jpeg", server.store.all("uploads").get(1).get("mime").getAsString());
    }

    private static void touch(View view, int action) {
        MediaCapture.touch(view, action);
    }

    @Test
    public void voiceMessageIsRecordedUploadedAndSent() throws Exception {
        MapAlarmsActivity activity = sentAlarm();
        View voice = activity.findViewById(R.id.buttonVoiceMessage);
        assertEquals(View.VISIBLE, voice.getVisibility());
        // Press and release drive recording: ACTION_DOWN starts it and shows the recording layout,
        // and ACTION_UP ends it and sends the file.
        touch(voice, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutRecording).getVisibility());
        String name = activity.getAudioFileName();
        // The file is written at the path the screen uploads from, its name prefixed with the
        // device IMEI and an underscore, so the upload finds content when the button is released.
        Files.write(media(app.getDevice().getImei() + "_" + name).toPath(), new byte[]{0, 0, 0, 24});
        touch(voice, MotionEvent.ACTION_UP);

        idleUntilTimed(() -> packets().stream().anyMatch(p -> p.get("audio").getAsString().equals(name)));
        assertEquals("audio/3gpp", server.store.all("uploads").get(0).get("mime").getAsString());
    }

    @Test
    public void mediaErrorsShowToastsAndVoiceNeedsItsPermission() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MapAlarmsActivity activity = sentAlarm();
        activity.findViewById(R.id.buttonGallery).performClick();
        // Picking a file that does not exist gives the open-image error toast and no upload.
        MediaCapture.pick(activity, new File(app.getCacheDir(), "borrada.jpg"));
        assertEquals(app.getString(R.string.open_image_error), ShadowToast.getTextOfLatestToast());

        View voice = activity.findViewById(R.id.buttonVoiceMessage);
        touch(voice, MotionEvent.ACTION_DOWN);
        // Here no audio file is written between press and release, so the upload fails, an audio
        // error toast is shown, and no packet carries a photo or audio id.
        touch(voice, MotionEvent.ACTION_UP);
        idleUntilTimed(() -> app.getString(R.string.sending_audio_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.store.all("uploads").isEmpty());
        assertTrue(packets().stream().allMatch(p -> p.get("foto").getAsString().isEmpty() && p.get("audio").getAsString().isEmpty()));

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // The screen checks the audio permission again on resume, so after it is denied the voice
        // button is hidden.
        screen.pause().resume();
        assertEquals(View.GONE, voice.getVisibility());
    }

    @Test
    public void heldVideoIsRecordedUploadedAndSent() throws Exception {
        MapAlarmsActivity activity = sentAlarm();
        View video = activity.findViewById(R.id.buttonVideo);
        touch(video, MotionEvent.ACTION_DOWN);
        // MediaCapture.recording stands between press and release so a video exists when the hold
        // ends.
        MediaCapture.recording(activity);
        touch(video, MotionEvent.ACTION_UP);

        idleUntilTimed(() -> packets().stream().anyMatch(p -> !p.get("video").getAsString().isEmpty()));
        assertEquals("video/mp4", server.store.all("uploads").get(0).get("mime").getAsString());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.video_preview));
        // After the upload the preview fragment is gone and the restart-audio broadcast has been
        // sent, which hands audio back after video recording.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.renvatro.android.Security24.service.impl.RestartAudioService".equals(i.getAction())));
    }

    @Test
    public void autoRecordingByConfigSendsTheVideoAtItsLimit() throws Exception {
        // With automatic video recording on, the manual video, camera and voice buttons are hidden
        // and recording starts by itself; reaching the maximum duration sends the video.
        config().autoVideoRecording = 1;
        MapAlarmsActivity activity = sentAlarm();
        assertEquals(View.GONE, activity.findViewById(R.id.buttonVideo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonCamara).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonVoiceMessage).getVisibility());

        MediaCapture.reachMaxDuration(MediaCapture.recording(activity));
        idleUntilTimed(() -> packets().stream().anyMatch(p -> !p.get("video").getAsString().isEmpty()));
        assertEquals("video/mp4", server.store.all("uploads").get(0).get("mime").getAsString());
    }

    @Test
    public void callOpensDialerWithCentreNumber() {
        // The centre number comes from the login config; the button opens the dialer with
        // ACTION_DIAL and a tel: URI instead of placing the call.
        config().phoneNumber = "1140004000";
        MapAlarmsActivity activity = open(AlarmTypes.TYPE_D, "AS");
        activity.findViewById(R.id.buttonLlamada).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:1140004000", dial.getDataString());
    }

    @Test
    public void eachContactGetsOneSmsWithAlarmAndPosition() {
        config().smsToContactsMode = 1;
        // Clearing the shadow's last message means the wait below can only end on an SMS sent by
        // this alarm.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        new ContactSync().load(null);
        // Contacts are loaded and synced before open, because SMS recipients are read from the
        // synced CONTACTS rows; "[]" means none are synced yet.
        idleUntilTimed(() -> !RenvaTroApplication.getSession().getSyncedRows("CONTACTS").equals("[]"));
        open(AlarmTypes.TYPE_A, "PA");
        moveTo(-34.6083, -58.3712);

        idleUntilTimed(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        // The texted list shows the monitoring centre first and then the synced contact, and the
        // last SMS goes to that contact; its body is the alarm name, the user's name and the fix
        // as "lat,lng".
        assertEquals(List.of("Central de monitoreo (1140004000)", "Juan Pérez (1144441111)"), AlarmTestSupport.textedContacts());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("1144441111", sms.getDestinationAddress());
        assertEquals("Pánico: Ana Pérez envió una alarma. Ubicación: -34.6083,-58.3712", sms.getText());
    }

    @Test
    public void outOfCoverageWarnsOnce() {
        LoginResponse.Geofence area = new LoginResponse.Geofence();
        // A small triangle of three points near latitude -31 lies far from the fix at -34.6, so
        // the fix is outside coverage and the warning is expected.
        area.getGeocercaCoords().addAll(Arrays.asList(new double[]{-31.0, -64.0}, new double[]{-31.0, -63.9}, new double[]{-31.1, -63.9}));
        config().geofence = area;
        open(AlarmTypes.TYPE_A, "PA");
        moveTo(-34.6083, -58.3712);

        idleUntilTimed(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogTexts().contains("Se encuentra fuera del área de cobertura"));
        // Besides the dialog, a packet is sent with geocerca "I".
        idleUntilTimed(() -> packets().stream().anyMatch(p -> p.get("geocerca").getAsString().equals("I")));
    }

    /**
     * Gathers texts from the latest dialog's view tree, hidden views and empty texts included,
     * unlike LaunchScreen's walk.
     */
    private static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void alarmClosedByCentreClosesScreen() {
        MapAlarmsActivity activity = sentAlarm();
        JsonObject closed = new JsonObject();
        closed.addProperty("cerrada", true);
        // Marks the first alarm packet closed on the server by its Id.
        server.store.update("alarms", packets().get(0).get("Id").getAsString(), closed);
        // Advancing the system clock 31 seconds and then sending a fix lets the service act again;
        // it finds the alarm closed, finishes the screen and stops itself.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        moveTo(-34.6083, -58.3712);

        idleUntilTimed(activity::isFinishing);
        assertEquals(AlarmBackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void cancelBroadcastClosesScreen() {
        MapAlarmsActivity activity = open(AlarmTypes.TYPE_A, "PA");
        // Sending this broadcast from outside closes the screen without any cancel gesture.
        app.sendBroadcast(new Intent("com.renvatro.android.Security24.service.impl.CancelAlarmBackgroundService"));
        idleUntilTimed(activity::isFinishing);
    }
}
