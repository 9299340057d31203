/*
 * Drives Home's alarm entry points under Robolectric against a local test backend. It checks what
 * each entry point starts: the map alarm screen with its type, code and cancel code, the
 * background alarm service, a countdown or timer dialog, or a toast. Each test opens Home's first
 * tab and clears the recorded activity starts, so only its own launches are seen. It then acts
 * through clicks, widget broadcasts or launch extras, and idles the main looper so posted dialogs
 * and receivers run. The running-alarm flag and the open-map flag are static and shared across
 * tests, so tearDown resets both before stopping the backend.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.AppFlags;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.device.AlarmTypes;
import backend.BackendServer;
import pd.PanicDialog;
import prefs.BtPreferences;
import rh.AlarmState;
import testsupport.Enrolment;
import testsupport.HomeTabs;
import testsupport.MediaCapture;
import testsupport.TestBackend;
import zg.PinDialog;

/** The alarms Home starts: panel buttons, widget and button launches, the running alarm, the on-my-way photo. */
@RunWith(RobolectricTestRunner.class)
public class HomeAlarmsTest {
    /**
     * The application singleton is shared by every test, and its shadow records every started
     * activity, service and broadcast, so tests clear or filter those records before they assert.
     */
    private final RenvaTroApplication app = RenvaTroApplication.getInstance();
    private BackendServer server;

    @Before
    public void setUp() {
        // Each test gets a fresh backend, so store edits made by one test never reach the next.
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        // One test marks an alarm as running and another turns the map off. Without this reset,
        // later tests in the same run would see Home reopen an alarm on start, or skip the map.
        AlarmState.setActive(false);
        AppFlags.openMapOnAlarm = true;
        server.stop();
    }

    /**
     * Pops the next recorded activity start and expects the map screen with the given alarm type
     * and code. The cancel code is the same fixed value in every case, so it is not a parameter.
     * Since each call consumes one start, two calls expect two launches.
     */
    private void assertAlarmScreen(String type, String code) {
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(MapAlarmsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(type, map.getStringExtra("alarm"));
        assertEquals(code, map.getStringExtra("code"));
        assertEquals("1234", map.getStringExtra("cancelCode"));
    }

    /**
     * Idles first so dialogs shown from posted work exist. The latest dialog may be an old one
     * when nothing new appeared, which is why callers pair instanceof with isShowing.
     */
    private static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the widget alarm action on the given extras and idles, so the receiver has run before
     * the caller asserts.
     */
    private void widget(Intent broadcast) {
        app.sendBroadcast(broadcast.setAction("com.renvatro.android.Security24.WIDGET_ALARM_BROADCAST"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void panelButtonsAskTheLockThenThePinAndOpenTheAlarm() {
        // The account requires the lock with unlock mode 1, user 7 gets PIN 2468 on the server,
        // and the local LOCK preference is on. So every panel button first asks for that PIN and
        // only then shows the confirm dialog.
        Enrolment.configure(server, "lockEnabled", "true", "unlockMode", 1);
        JsonObject pin = new JsonObject();
        pin.addProperty("pin", "2468");
        server.store.update("users", 7, pin);
        app.getSharedPreferences("SECURITY", 0).edit().putBoolean("LOCK", true).commit();
        HomeActivity home = HomeTabs.open(0);
        shadowOf(app).clearNextStartedActivities();
        // Each row holds the expected button label, the alarm type and the code the map must
        // receive, in the same order as the button ids below.
        String[][] alarms = {{"Pánico", AlarmTypes.TYPE_A, "PA"}, {"Fuego", AlarmTypes.TYPE_C, "FU"}, {"Asistencia", AlarmTypes.TYPE_D, "AS"}};
        int[] buttons = {R.id.btnPanicA, R.id.btnPanicC, R.id.btnPanicD};
        for (int i = 0; i < 3; i++) {
            TextView button = home.findViewById(buttons[i]);
            assertEquals(alarms[i][0], button.getText().toString());
            button.performClick();
            // The lock dialog comes first. Entering the stored PIN leads to the PinDialog, and
            // nothing starts until its send button is pressed.
            AlertDialog lock = (AlertDialog) dialog();
            assertEquals(home.getString(R.string.lock_pin_title), shadowOf(lock).getTitle().toString());
            ((EditText) shadowOf(lock).getView()).setText("2468");
            lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            PinDialog confirm = (PinDialog) dialog();
            assertNull(shadowOf(app).getNextStartedActivity());
            confirm.findViewById(R.id.btnPinSend).performClick();
            assertAlarmScreen(alarms[i][1], alarms[i][2]);
        }
    }

    @Test
    public void withoutTheMapTheAlarmGoesStraightOutAndWithoutACodeItSaysLoginError() {
        // With the map flag off, sending the alarm starts the background service instead of the
        // map activity.
        AppFlags.openMapOnAlarm = false;
        // Clearing the account's D alarm code is what makes the assistance button fail with the
        // login error toast later on.
        Enrolment.configure(server, "alarmCodeD", null);
        HomeActivity home = HomeTabs.open(0);
        shadowOf(app).clearNextStartedActivities();
        home.findViewById(R.id.btnPanicC).performClick();
        dialog().findViewById(R.id.btnPinSend).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AlarmBackgroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the service start, so the test builds and runs the service
        // itself, then waits until the backend holds an alarm with code FU.
        Robolectric.buildService(AlarmBackgroundService.class, started).create().startCommand(0, 1);
        TestBackend.idleUntil(() -> !server.store.where("alarms", "codigo", "FU").isEmpty());

        home.findViewById(R.id.btnPanicD).performClick();
        assertEquals(home.getString(R.string.login_error), ShadowToast.getTextOfLatestToast());
        // dialog() can return a stale dialog, so the check is only that no PinDialog is left
        // showing.
        assertFalse(dialog() instanceof PinDialog && dialog().isShowing());
    }

    @Test
    public void onMyWayButtonOpensTheTimerAndNoCountdownOpensTheAlarmOnce() {
        HomeActivity home = HomeTabs.open(0);
        // Button B opens the PanicDialog timer rather than the confirm dialog.
        home.findViewById(R.id.btnPanicB).performClick();
        Dialog timer = dialog();
        assertTrue(timer instanceof PanicDialog && timer.isShowing());
        timer.dismiss();
        shadowOf(app).clearNextStartedActivities();
        // no_countdown skips the confirm dialog and opens the map at once with code EC.
        widget(new Intent().putExtra("alarm_to_send", AlarmTypes.TYPE_B).putExtra("no_countdown", true));
        assertAlarmScreen(AlarmTypes.TYPE_B, "EC");
        // While that alarm is open, a second widget alarm starts nothing and shows no confirm
        // dialog.
        widget(new Intent().putExtra("alarm_to_send", AlarmTypes.TYPE_A));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(dialog() instanceof PinDialog);
    }

    @Test
    public void widgetTimerLaunchShowsTheOnMyWayDialog() {
        HomeTabs.open(0, new Intent().putExtra("alarm_to_send", AlarmTypes.SOS_TIMER));
        // The test searches every shown dialog instead of taking the latest one, because another
        // dialog may have been shown after the timer.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof PanicDialog && d.isShowing()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void widgetLaunchCountsDownThenOpensTheAlarmOnce() {
        // A FIRE launch shows the countdown PinDialog first. Sending it opens the type C alarm
        // with code FU exactly once, and a later FIRE from the widget is ignored.
        HomeTabs.open(0, new Intent().putExtra("alarm_to_send", AlarmTypes.FIRE));
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof PinDialog).findFirst().get().findViewById(R.id.btnPinSend).performClick();
        assertAlarmScreen(AlarmTypes.TYPE_C, "FU");
        assertNull(shadowOf(app).getNextStartedActivity());
        widget(new Intent().putExtra("alarm_to_send", AlarmTypes.FIRE));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(dialog() instanceof PinDialog && dialog().isShowing());
    }

    @Test
    public void buttonPressOpensItsAlarmWithoutThePin() {
        // The stored button action chooses the alarm, and EXTRA_FROM_BUTTON opens it with no
        // PinDialog.
        BtPreferences.setAction(AlarmTypes.ASSISTANCE);
        HomeTabs.open(0, new Intent().putExtra("EXTRA_FROM_BUTTON", true));
        assertAlarmScreen(AlarmTypes.TYPE_D, "AS");
        assertFalse(dialog() instanceof PinDialog);
    }

    @Test
    public void resumeReopensTheRunningAlarm() {
        // With an alarm marked as running, opening Home relaunches the map for type A, code PA
        // with no user action.
        AlarmState.setActive(true);
        HomeTabs.open(0);
        assertAlarmScreen(AlarmTypes.TYPE_A, "PA");
    }

    @Test
    public void onMyWayPhotoIsResizedAndHandedToTheServiceAndABadOneSaysSo() throws Exception {
        // A fake camera app lets the photo button start a capture. The on-my-way broadcast shows
        // the dialog that holds that button.
        MediaCapture.installCameraApp();
        HomeActivity home = HomeTabs.open(0);
        app.sendBroadcast(new Intent("com.renvatro.android.Security24.ON_MY_WAY_ALARM_BROADCAST").putExtra("ON_MY_WAY_ALARM_TIME", "14:59"));
        for (int shot = 0; shot < 2; shot++) {
            dialog().findViewById(R.id.btnOnMyWayPhoto).performClick();
            ShadowActivity.IntentForResult take = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
            // The expected path is the external files dir, the photo folder, and the last segment
            // of the capture's output URI.
            File photo = new File(home.getExternalFilesDir(null), "SmartPanics/" + ((Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
            try (FileOutputStream out = new FileOutputStream(photo)) {
                // The first shot writes a real 2048 by 1536 JPEG into the file. The second shot
                // compresses into a discarded buffer, so its file is created but left empty and
                // cannot be decoded.
                Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, shot == 0 ? out : new java.io.ByteArrayOutputStream());
            }
            shadowOf(home).receiveResult(take.intent, android.app.Activity.RESULT_OK, new Intent());
            if (shot == 0) {
                Intent sent = shadowOf(app).getBroadcastIntents().stream()
                        .filter(i -> "com.renvatro.android.Security24.service.impl.OnMyWayService".equals(i.getAction())).findFirst().get();
                assertEquals("SEND_IMAGE", sent.getStringExtra("EVENT"));
                assertEquals(photo.getPath(), sent.getStringExtra("PHOTO_PATH"));
                // The 2048-wide capture is rewritten in place at 1024 wide before its path is
                // handed to the service.
                assertEquals(1024, BitmapFactory.decodeFile(photo.getPath()).getWidth());
            }
        }
        assertEquals(home.getString(R.string.sending_image_error), ShadowToast.getTextOfLatestToast());
        // Across both shots there is exactly one SEND_IMAGE broadcast, so the undecodable photo is
        // only reported by the error toast.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "SEND_IMAGE".equals(i.getStringExtra("EVENT"))).count());
    }
}
