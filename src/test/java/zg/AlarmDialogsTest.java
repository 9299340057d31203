/*
 * Robolectric tests of the PIN countdown dialog and the on-my-way timer. Each test runs against a
 * logged-in backend that setUp starts and tearDown stops, and shows its dialogs over a plain
 * AppCompat activity. Time moves only when a test idles the main looper, so countdowns and timer
 * ticks happen exactly when the test advances them.
 */
package zg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.OnMyWayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.device.AlarmTypes;
import backend.BackendServer;
import pd.PanicDialog;
import queue.AlarmTestSupport;
import testsupport.TestBackend;

/** The alarm dialogs' rules: the PIN countdown and the on-my-way timer with its photo. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDialogsTest {
    private BackendServer server;
    /**
     * Everything the PIN dialog's callback hands back. The first test expects one entry only, from
     * the dialog that was left to run out.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Every on-my-way timer broadcast received, in order, so the last entry is the latest tick.
     */
    private final List<Intent> timer = new ArrayList<>();
    private AppCompatActivity host;

    @Before
    public void setUp() {
        server = AlarmTestSupport.startLoggedIn();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private PinDialog pin() {
        PinDialog dialog = new PinDialog(host, AlarmTypes.TYPE_C, "1234", results::add);
        // With cancelling off, back and outside touches can't close the dialog; only the right
        // code or the end of the countdown does.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private static void code(PinDialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.etPinCode)).setText(code);
        // The typed code is submitted by clicking the cancel button.
        dialog.findViewById(R.id.btnPinCancel).performClick();
    }

    @Test
    public void pinDialogSendsAfterCountdownAndOnlyTheCancelCodeStopsIt() {
        PinDialog dialog = pin();
        code(dialog, "9999");
        assertTrue(dialog.isShowing());
        assertEquals("Código incorrecto", ((EditText) dialog.findViewById(R.id.etPinCode)).getError().toString());
        code(dialog, "1234");
        assertFalse(dialog.isShowing());
        // Six seconds is long enough for the untouched dialog below to send, so an empty list here
        // shows the right code stopped the pending send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(results.isEmpty());

        PinDialog second = pin();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(second.isShowing());
        assertEquals(List.of(AlarmTypes.TYPE_C), results);
    }

    @Test
    public void onMyWayTimerCountsDownSendsPhotoAndOpensDelayedAlarm() throws Exception {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        PanicDialog dialog = new PanicDialog(host, 2);
        dialog.show();
        dialog.findViewById(R.id.btnOnMyWayStart).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        // A PanicDialog built with 2 starts the service with 120 000 ms, that is two minutes.
        assertEquals(120_000L, start.getLongExtra("TIME_MS", 0));
        Robolectric.buildService(OnMyWayService.class, start).create().startCommand(0, 1);
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                timer.add(intent);
            }
        }, new android.content.IntentFilter("com.renvatro.android.Security24.ON_MY_WAY_ALARM_BROADCAST"));
        // One second into 120 s leaves 119 s, shown as minutes and seconds: 01:59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:59", timer.get(timer.size() - 1).getStringExtra("ON_MY_WAY_ALARM_TIME"));

        // createTempFile puts random characters after the prefix, so the file's path differs from
        // the simple name sent with it; the stored alarm must carry the simple name.
        File photo = File.createTempFile("20240101_101010", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        app.sendBroadcast(new Intent("com.renvatro.android.Security24.service.impl.OnMyWayService")
                .putExtra("EVENT", "SEND_IMAGE").putExtra("PHOTO_PATH", photo.getPath()).putExtra("SIMPLE_PHOTO_PATH", "20240101_101010"));
        TestBackend.idleUntil(() -> server.store.all("alarms").stream().anyMatch(p -> p.get("foto").getAsString().equals("20240101_101010")));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "ON_MY_WAY_IMAGE_BROADCAST".equals(i.getAction()) && i.getBooleanExtra("SENT", false)));

        // Idling 120 s more puts the clock at 121 s, past the two-minute end. The final tick then
        // carries an empty time, and the map screen is started for a delayed alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("", timer.get(timer.size() - 1).getStringExtra("ON_MY_WAY_ALARM_TIME"));
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals("com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity", alarm.getComponent().getClassName());
        assertEquals(AlarmTypes.TYPE_B, alarm.getStringExtra("alarm"));
        assertEquals("alarm_delayed", alarm.getStringExtra("mode"));
        assertEquals("EC", alarm.getStringExtra("code"));
    }
}
