/*
 * Exercises the alert composing screen under Robolectric against a logged-in test backend. setUp
 * also binds the application's user id to the stored account row for this device's IMEI and plants
 * a last known GPS fix. Each test opens the activity through open, optionally granting location
 * and camera permission. It then uses send to wait for the send button, type and submit, and
 * waitToast or idleUntil to poll the looper until the backend round trip ends. Assertions read
 * what reached the backend's alarms, uploads and push queue tables, plus the toasts, dialogs and
 * counters on screen.
 */
package com.renvatro.android.smartpanicsNG.features.talerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;
import java.util.List;

import backend.BackendServer;
import backend.Store;
import le.ContactSync;
import model.LoginResponse;
import queue.AlarmTestSupport;
import testsupport.MediaCapture;
import testsupport.TestBackend;

/** An alert from a utilities tile, "I am here" with the group push, the point on the map, media; alerts while an alarm runs. */
@RunWith(RobolectricTestRunner.class)
public class AlertaComposeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private AlertaComposeActivity activity;

    @Before
    public void setUp() {
        server = AlarmTestSupport.startLoggedIn();
        // The user id comes from the account row whose Imei matches this device, so alerts are
        // sent as that account; refusedAlertSaysSo deletes this same row.
        RenvaTroApplication.userId = Store.value(server.store.where("smartpaniccuenta", "Imei", RenvaTroApplication.getDevice().getImei()).get(0), "Id");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-34.6037);
        here.setLongitude(-58.3816);
        // This 12.8 m accuracy reaches the centre without its decimals, as the "12" asserted in
        // the first test shows.
        here.setAccuracy(12.8f);
        here.setTime(System.currentTimeMillis());
        // Planted as the GPS provider's last known position so a fix is available at once. Without
        // the permission grant in open, the screen reports no location, as
        // withoutLocationNothingCanBeSent shows.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opened as a utilities tile with an alert code opens it (or, for "I am here", as the widget does). */
    private void open(boolean located, boolean iAmHere) {
        // Permissions are granted before the activity is built so it sees them from its first
        // lifecycle calls.
        if (located) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        }
        Intent intent = new Intent(app, AlertaComposeActivity.class).putExtra("EXTRA_NAME", iAmHere ? "Estoy aquí" : "Guardia")
                .putExtra("EXTRA_ALERT_CODE", iAmHere ? "SPEA" : "GU").putExtra("EXTRA_IS_ESTOY_AQUI", iAmHere);
        if (!iAmHere) {
            intent.putExtra("EXTRA_ICON", "GU").putExtra("EXTRA_TITLE", "Guardia");
        }
        activity = Robolectric.buildActivity(AlertaComposeActivity.class, intent).setup().get();
        // Runs the work the activity posted on the main looper during setup, so tests start from a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String message) {
        // The button stays disabled until a location is available, so clicking before this wait
        // would send nothing.
        TestBackend.idleUntil(() -> activity.findViewById(R.id.sendButton).isEnabled());
        ((EditText) activity.findViewById(R.id.messageEditText)).setText(message);
        activity.findViewById(R.id.sendButton).performClick();
    }

    private void waitToast(int text) {
        // Only the latest toast counts, so a matching toast followed by another one keeps this
        // waiting until the poll gives up.
        TestBackend.idleUntil(() -> app.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void alertWithMessageAndFixReachesTheCentre() {
        open(true, false);
        assertEquals("Guardia", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        send("Ruido en la puerta");
        // The counter shows typed length over the limit: "Ruido en la puerta" is 18 characters,
        // against a limit of 250.
        assertEquals("18/250", ((TextView) activity.findViewById(R.id.labelLength)).getText().toString());

        waitToast(R.string.alert_ok_sent);
        List<JsonObject> alarms = server.store.all("alarms");
        assertEquals(1, alarms.size());
        assertEquals("ALERT", Store.value(alarms.get(0), "tipo"));
        assertEquals("GU", Store.value(alarms.get(0), "codigo"));
        assertEquals("Ruido en la puerta", Store.value(alarms.get(0), "mensaje"));
        assertEquals("-34.6037", Store.value(alarms.get(0), "latitud"));
        // The 12.8 m accuracy from setUp arrives truncated to 12.
        assertEquals("12", Store.value(alarms.get(0), "precision"));
        // A successful send finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runningAlarmTextsTheContactsOnceAndOutOfCoverageWarnsOnce() {
        LoginResponse.Config config = RenvaTroApplication.getSession().getLoginResponse().getConfig();
        // Mode 1 enables texting the contacts when an alarm broadcast arrives.
        config.smsToContactsMode = 1;
        config.geofence = new LoginResponse.Geofence();
        // Three points around latitude -31, longitude -64 form a geofence far from the fix at
        // -34.6037, -58.3816, so the device is outside coverage.
        config.geofence.getGeocercaCoords().addAll(List.of(new double[]{-31.0, -64.0}, new double[]{-31.0, -63.9}, new double[]{-31.1, -63.9}));
        new ContactSync().load(null);
        // Contacts are fetched from the backend into the session. The wait ends once the synced
        // CONTACTS rows are no longer the empty JSON array.
        TestBackend.idleUntil(() -> !RenvaTroApplication.getSession().getSyncedRows("CONTACTS").equals("[]"));
        open(true, false);
        TestBackend.idleUntil(() -> activity.findViewById(R.id.sendButton).isEnabled());
        // Being outside the geofence raises the out-of-coverage dialog when the screen opens,
        // before any send.
        assertEquals(app.getString(R.string.my_alerts_out_of_coverage_area), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        // The same PANIC broadcast is sent twice. Clearing the last SMS first means a null in
        // round two proves nothing new was sent, so only the first broadcast texts the contact.
        for (int i = 0; i < 2; i++) {
            shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
            app.sendBroadcast(new Intent("com.renvatro.android.Security24.service.impl.SendSmsContacts").putExtra("alarm", "PANIC")
                    .putExtra("latitude", "-34.6083").putExtra("longitude", "-58.3712"));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
            assertEquals(i == 0 ? "1144441111 Pánico: Ana Pérez envió una alarma. Ubicación: -34.6083,-58.3712" : null,
                    sms == null ? null : sms.getDestinationAddress() + " " + sms.getText());
        }
        // The support helper records every contact texted: the monitoring centre number and the
        // one synced contact.
        assertEquals(List.of("Central de monitoreo (1140004000)", "Juan Pérez (1144441111)"), AlarmTestSupport.textedContacts());
        send("Ruido en la puerta");
        waitToast(R.string.alert_ok_sent);
        // The alert sent while outside coverage carries geocerca "I" in its alarm row.
        assertEquals("I", Store.value(server.store.all("alarms").get(0), "geocerca"));
        // Sending does not raise the dismissed coverage dialog again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutLocationNothingCanBeSent() {
        // No location permission, so the planted fix is never read.
        open(false, false);

        assertEquals(app.getString(R.string.no_locations_found), ShadowToast.getTextOfLatestToast());
        // With no fix the button stays disabled, which is why send is not used here: its wait
        // would never end.
        assertFalse(activity.findViewById(R.id.sendButton).isEnabled());
    }

    @Test
    public void refusedAlertSaysSo() {
        // Removing the device's account row makes the backend refuse the alert; the screen shows
        // the login error toast and stays open.
        server.store.delete("smartpaniccuenta", RenvaTroApplication.userId);
        open(true, false);
        send("Ruido en la puerta");

        waitToast(R.string.login_error);
        assertFalse(activity.isFinishing());
    }

    private void groupPhone(String name, String token, String type, int groupEnabled) {
        // Inserts a phone row built by GroupPhones into the same account table the device's own
        // row lives in.
        server.store.insert("smartpaniccuenta", GroupPhones.phone(name, token, type, groupEnabled));
    }

    @Test
    public void iAmHereNotifiesTheGroup() {
        groupPhone("Carlos Gómez", "push-carlos", "ANDROID", 1);
        groupPhone("Laura Díaz", "push-laura", "IOS", 1);
        // Two phones have the group enabled and one does not, so exactly two push rows are
        // expected.
        groupPhone("Pedro Ruiz", "push-pedro", "ANDROID", 0);
        RenvaTroApplication.getServerSettings().setName("Ana Pérez");
        open(true, true);
        send("Llegué");
        TestBackend.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.sending_notification_ok_android)));
        List<JsonObject> pushes = server.store.all("p_push_queue");
        assertEquals(2, pushes.size());
        // The Android token gets a data-only payload with title and body inside data. The iOS
        // token gets a notification block with sound and badge. Both strings must match exactly,
        // spacing included.
        String carlos = "{\"data\":{\"action\":\"EVENT_IM_HERE\", \"title\": \"Security24\",\"body\": \"Estoy aquí - Ana Pérez\"},\"to\":\"push-carlos\"}";
        String laura = "{\"data\":{\"action\":\"EVENT_IM_HERE\"},\"notification\":{\"content_available\":true,\"title\": \"Security24\","
                + "\"body\": \"Estoy aquí - Ana Pérez\",\"sound\":\"default\",\"badge\":0},\"to\":\"push-laura\"}";
        // Compared as sets because the order in which the two rows are queued is not fixed by the
        // test.
        assertEquals(Set.of(carlos, laura), Set.of(Store.value(pushes.get(0), "ppq_msg"), Store.value(pushes.get(1), "ppq_msg")));
        assertEquals("SPEA", Store.value(server.store.all("alarms").get(0), "codigo"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreadableGroupOffersRetryOrClosing() {
        JsonObject broken = GroupPhones.phone("Carlos Gómez", "push-carlos", "ANDROID", 1);
        // "{roto" is not valid JSON, so this phone's group settings cannot be read and the push
        // step fails.
        broken.addProperty("Config", "{roto");
        server.store.insert("smartpaniccuenta", broken);
        open(true, true);
        send("Llegué");
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_notification_send_error_android), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // The negative button closes the screen without queueing any push.
        error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(server.store.all("p_push_queue").isEmpty());
    }

    @Test
    public void iAmHereWithoutGroupShowsTheNotice() {
        // No group phones exist, so instead of pushes the screen shows the notice dialog.
        open(true, true);
        send("Llegué");
        TestBackend.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.im_here_notification), ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(server.store.all("p_push_queue").isEmpty());
    }

    /** The allowed distance, once the server's parameter has arrived. */
    private int distanceMeters() {
        try {
            java.lang.reflect.Field field = AlertaComposeActivity.class.getDeclaredField("distanceMeters");
            field.setAccessible(true);
            return field.getInt(activity);
        } catch (ReflectiveOperationException e) {
            // Reflection failure, such as a renamed field, becomes an unchecked exception so the
            // polling lambda can call this.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void pointChosenOnTheMapMustBeNearTheFix() {
        open(true, false);
        // A one-element array lets the asynchronous map callback hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.alertMap)).getMapAsync(m -> map[0] = m);
        TestBackend.idleUntil(() -> map[0] != null && activity.findViewById(R.id.sendButton).isEnabled());
        TestBackend.idleUntil(() -> distanceMeters() == 300);

        // The point -34.6083, -58.3712 lies about 1.1 km from the fix (about 510 m north-south and
        // 950 m east-west), beyond 300 m. The screen therefore warns and disables sending.
        map[0].getOnMapClickListener().onMapClick(new LatLng(-34.6083, -58.3712));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.i_am_here_distance_alert_text, "300"), ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.findViewById(R.id.sendButton).isEnabled());

        // The point -34.6040, -58.3800 is about 150 m from the fix (about 33 m in latitude, 146 m
        // in longitude), within 300 m. Sending is re-enabled and the marker moves there.
        map[0].getOnMapClickListener().onMapClick(new LatLng(-34.6040, -58.3800));
        assertTrue(activity.findViewById(R.id.sendButton).isEnabled());
        assertEquals(new LatLng(-34.6040, -58.3800), map[0].getMarkers().get(0).getPosition());
        send("Aquí");
        waitToast(R.string.alert_ok_sent);
        // The alarm carries the chosen point rather than the GPS fix, with the latitude stored as
        // -34.604.
        assertEquals("-34.604", Store.value(server.store.all("alarms").get(0), "latitud"));
    }

    /**
     * Opens the photo chooser and clicks the entry at the given index; these tests use 0 before
     * picking a file and 1 before taking a photo.
     */
    private void photoOption(int item) {
        activity.findViewById(R.id.buttonCamara).performClick();
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    private String shown(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryThenCameraPhotoAreUploadedAndSentWithTheAlert() throws Exception {
        MediaCapture.installCameraApp();
        open(true, false);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.RECORD_AUDIO);
        photoOption(1);
        // Cancelling the first camera request must not produce an upload error toast.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.sending_image_error)));
        photoOption(0);
        MediaCapture.pick(activity, MediaCapture.jpeg(new File(app.getCacheDir(), "foto.jpg")));
        waitToast(R.string.sending_image_ok);
        assertEquals(app.getString(R.string.photos_sent, "1"), shown(R.id.tvEnviarImagen));
        assertEquals("image/jpeg", Store.value(server.store.all("uploads").get(0), "mime"));

        photoOption(1);
        MediaCapture.takePhoto(activity);
        TestBackend.idleUntil(() -> app.getString(R.string.photos_sent, "2").equals(shown(R.id.tvEnviarImagen)));
        send("Fotos de la puerta");
        waitToast(R.string.alert_ok_sent);
        String photos = Store.value(server.store.all("alarms").get(0), "foto");
        // Both uploaded photo names are joined by a slash, each a stamp of 8 digits, an underscore
        // and 6 digits.
        assertTrue(photos, photos.matches("\\d{8}_\\d{6}/\\d{8}_\\d{6}"));
    }

    @Test
    public void heldVideoAndLongVoiceAreUploadedAndSentWithTheAlert() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(true, false);
        View video = activity.findViewById(R.id.buttonVideo);
        MediaCapture.touch(video, MotionEvent.ACTION_DOWN);
        MediaCapture.recording(activity);
        MediaCapture.touch(video, MotionEvent.ACTION_UP);
        waitToast(R.string.sending_video_ok_android);
        assertEquals(app.getString(R.string.videos_sent, "1"), shown(R.id.tvGrabarVideo));

        View voice = activity.findViewById(R.id.buttonVoiceMessage);
        MediaCapture.touch(voice, MotionEvent.ACTION_DOWN);
        String audio = activity.getAudioName();
        // Writes a tiny file where the recording is expected, named from the device IMEI and the
        // audio name, so the upload has data to read.
        Files.write(new File(app.getExternalFilesDir(null) + "/SmartPanics/" + RenvaTroApplication.getDevice().getImei() + "_" + audio).toPath(), new byte[]{0, 0, 0, 24});
        // Holds the button for three real seconds so the voice message counts as long; the
        // one-second press in shortVoiceAndVideoAndUnreadablePictureAreNotUploaded is rejected.
        Thread.sleep(3000);
        MediaCapture.touch(voice, MotionEvent.ACTION_UP);
        waitToast(R.string.sending_audio_ok);
        assertEquals(app.getString(R.string.audios_sent, "1"), shown(R.id.tvGrabar));

        send("Video y audio");
        waitToast(R.string.alert_ok_sent);
        JsonObject alert = server.store.all("alarms").get(0);
        assertEquals(audio, Store.value(alert, "audio"));
        // The video name is a date and time stamp with an .mp4 extension.
        assertTrue(Store.value(alert, "video").matches("\\d{8}_\\d{6}\\.mp4"));
    }

    /** A device recorder that captured nothing: stop throws, as MediaRecorder does without valid data. */
    @Implements(MediaRecorder.class)
    public static class EmptyRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Every stop throws, so each capture in a test using this shadow ends as a failed
            // recording.
            throw new IllegalStateException("no valid data");
        }
    }

    @Test
    @Config(shadows = EmptyRecorder.class)
    public void recordingsWithoutDataFreeTheMicrophoneAndRestartTheAudioService() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open(true, false);
        View voice = activity.findViewById(R.id.buttonVoiceMessage);
        MediaCapture.touch(voice, MotionEvent.ACTION_DOWN);
        java.lang.reflect.Field field = AlertaComposeActivity.class.getDeclaredField("recorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(activity);
        MediaCapture.touch(voice, MotionEvent.ACTION_UP);
        waitToast(R.string.sending_audio_error);
        // After the failed stop the recorder must be released, so the microphone is free again.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());

        View video = activity.findViewById(R.id.buttonVideo);
        MediaCapture.touch(video, MotionEvent.ACTION_DOWN);
        MediaCapture.recording(activity);
        MediaCapture.touch(video, MotionEvent.ACTION_UP);
        // A failed video capture broadcasts the RestartAudioService action.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.renvatro.android.Security24.service.impl.RestartAudioService".equals(i.getAction())));
    }

    @Test
    public void shortVoiceAndVideoAndUnreadablePictureAreNotUploaded() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        open(true, false);
        android.view.View voice = activity.findViewById(R.id.buttonVoiceMessage);
        long now = SystemClock.uptimeMillis();
        // Down and up events are built by hand one second apart, with the looper advanced by that
        // second, so the press is too short to count.
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 0, 0, 0));
        // The short press is answered with a snackbar rather than a toast, so the wait looks for
        // its text view.
        TestBackend.idleUntil(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);

        assertEquals(app.getString(R.string.alert_keep_btn_press),
                ((TextView) activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        photoOption(0);
        // This file is never written, so opening the picked image fails.
        MediaCapture.pick(activity, new File(app.getCacheDir(), "borrada.jpg"));
        assertEquals(app.getString(R.string.open_image_error), ShadowToast.getTextOfLatestToast());
        View video = activity.findViewById(R.id.buttonVideo);
        MediaCapture.touch(video, MotionEvent.ACTION_DOWN);
        // Releasing straight after pressing is refused with a toast asking to keep the button
        // held.
        MediaCapture.touch(video, MotionEvent.ACTION_UP);
        assertEquals("Mantenga presionado el botón para grabar", ShadowToast.getTextOfLatestToast());
        // None of the three rejected captures reached the upload table.
        assertTrue(server.store.all("uploads").isEmpty());
    }
}
