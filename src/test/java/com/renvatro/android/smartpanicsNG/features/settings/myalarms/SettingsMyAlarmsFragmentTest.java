/*
 * Checks Settings ▸ My alarms. Accept writes the changed controls into AppData, application fields
 * and preferences, and reopening the screen shows the stored values. Close drops pending edits,
 * but the power-button switch saves at once. Shake and power-button SOS are confirmed by counting
 * SOS broadcasts sent to the widget receiver. Media playback is stubbed and an accelerometer is
 * added before the screen opens, because the screen plays sounds and shake detection registers on
 * that sensor.
 */
package com.renvatro.android.smartpanicsNG.features.settings.myalarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.AppData;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.AlarmSettings;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import app.device.Auth;
import backend.BackendServer;
import testsupport.TestBackend;

/** Settings ▸ My alarms, saved on Accept and read back (as the alarm screens read them); shake and power-button SOS. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMyAlarmsFragmentTest {

    private final AppData settings = RenvaTroApplication.getSettings();
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The SOS alarms sent through the widget's receiver so far. */
    private static long sosSent() {
        return shadowOf(RenvaTroApplication.getInstance()).getBroadcastIntents().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith(".receiver.WidgetReceiver")
                        && "com.renvatro.android.Security24.action.SmartPanicsSosIntent".equals(i.getAction())).count();
    }

    private SettingsHost open() {
        SettingsHost host = SettingsHost.open();
        assertTrue(host.tap(R.id.rowMyAlarms) instanceof SettingsMyAlarmsFragment);
        return host;
    }

    /**
     * setChecked fires the change listeners just as a user toggle would.
     */
    private static void check(SettingsHost host, int id) {
        ((CompoundButton) host.findViewById(id)).setChecked(true);
    }

    /**
     * Spinner selection callbacks are posted, so the test idles before reading their effect.
     */
    private static void select(SettingsHost host, int id, int position) {
        ((Spinner) host.findViewById(id)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptSavesEverySetting() {
        // Lets the shadow media player accept any sound source the screen plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(RenvaTroApplication.sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The screen uses this field for shake detection, so it must point at the added sensor
        // before the screen opens.
        RenvaTroApplication.accelerometer = RenvaTroApplication.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With this flag on, ticking SMS backup shows the alert dialog that the test dismisses.
        Auth.showSmsAlert = true;
        SettingsHost host = open();
        // The timer label shows seconds; 15 is the stored default.
        assertEquals("15", ((TextView) host.findViewById(R.id.labelTime)).getText().toString());
        ((SeekBar) host.findViewById(R.id.seekBarTimer)).setProgress(30);
        assertEquals("30", ((TextView) host.findViewById(R.id.labelTime)).getText().toString());
        check(host, R.id.checkSMSBackup);
        AlertDialog smsAlert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(smsAlert.isShowing());
        smsAlert.dismiss();
        check(host, R.id.checkBackground);
        check(host, R.id.checkSound);
        assertEquals(View.VISIBLE, host.findViewById(R.id.layoutRepeticionAlarma).getVisibility());
        // Repeat position 3 is saved as repeat delay 5.
        select(host, R.id.spinnerRepeticionAlarma, 3);
        check(host, R.id.switchShake);
        // The first shake radio button gives a shake threshold of 4.
        host.findViewById(R.id.shakeRadioButton1).performClick();
        ((NumberPicker) host.findViewById(R.id.act_settings_my_alarm_numpick_hours)).setValue(2);
        ((NumberPicker) host.findViewById(R.id.act_settings_my_alarm_numpick_minutes)).setValue(15);
        // Choosing 1 and then 3 leaves position 3, which is stored with the sound "Chirps". The
        // pickers' 2 and 15 give a stored delay of 2×60+15 = 135.
        select(host, R.id.spinnerTimerDemorado, 1);
        select(host, R.id.spinnerTimerDemorado, 3);
        check(host, R.id.checkBackgroundSosDelay);
        assertTrue(host.tap(R.id.btnAccept) instanceof SettingsFragment);

        // A seek bar progress of 30 is stored as 30 × 1000 = 30000 milliseconds.
        assertEquals(30000, settings.getTimerMillis());
        assertEquals(1, RenvaTroApplication.getInstance().getSmsBackup());
        assertEquals(1, settings.getSosBackground());
        assertEquals(1, settings.getAlarmSound());
        assertEquals(5, settings.getRepeatDelay());
        AlarmSettings delayed = settings.getAlarmSettings();
        assertEquals(135, delayed.getSecons());
        assertEquals("Chirps", delayed.getSound());
        assertEquals(1, delayed.getBackground());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RenvaTroApplication.getInstance()).getBoolean("shakeActivado", false));
        assertEquals(4, RenvaTroApplication.shakeThreshold);
        // A reading of 15 on the x axis exceeds threshold 4, so exactly one SOS goes out.
        shadowOf(RenvaTroApplication.sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(RenvaTroApplication.accelerometer, new float[]{15f, 0f, 0f}).build());
        assertEquals(1, sosSent());

        // Reopening rebuilds the screen from storage, which proves the values were saved and not
        // just left in the old views.
        SettingsHost again = open();
        assertEquals("30", ((TextView) again.findViewById(R.id.labelTime)).getText().toString());
        assertEquals(2, ((NumberPicker) again.findViewById(R.id.act_settings_my_alarm_numpick_hours)).getValue());
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinnerTimerDemorado)).getSelectedItemPosition());
        assertEquals(3, ((Spinner) again.findViewById(R.id.spinnerRepeticionAlarma)).getSelectedItemPosition());
        assertEquals(RenvaTroApplication.getInstance().getString(R.string.shake_activado),
                ((TextView) again.findViewById(R.id.switchShake)).getText().toString());
    }

    @Test
    public void closeKeepsTheStoredSettingsButPowerButtonSavesAtOnce() {
        SettingsHost host = open();
        ((SeekBar) host.findViewById(R.id.seekBarTimer)).setProgress(45);
        // The power-button switch saves at once, before Accept.
        check(host, R.id.checkSosOnPowerButton);
        assertEquals(1, settings.getSosOnPowerButton());
        // Screen off, on, off is the press sequence that sends one SOS.
        for (String press : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF}) {
            RenvaTroApplication.getInstance().sendBroadcast(new Intent(press));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, sosSent());
        // The immediate save also stored the pending 45-second timer.
        assertEquals(45000, settings.getTimerMillis());
        ((SeekBar) host.findViewById(R.id.seekBarTimer)).setProgress(50);
        CompoundButton shake = host.findViewById(R.id.switchShake);
        shake.setChecked(true);
        // Turning shake on and off restores the off label and hides the threshold choices.
        shake.setChecked(false);
        assertEquals(RenvaTroApplication.getInstance().getString(R.string.shake_desactivado), shake.getText().toString());
        assertEquals(View.GONE, host.findViewById(R.id.radioGroupShake).getVisibility());
        assertTrue(host.tap(R.id.btnCerrar) instanceof SettingsFragment);
        // Close drops the later change to 50, so the timer is still 45000.
        assertEquals(45000, settings.getTimerMillis());
    }
}
