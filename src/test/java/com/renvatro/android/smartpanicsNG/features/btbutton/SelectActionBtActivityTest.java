/*
 * Tests for the screen where the user picks which alarm the paired button sends. setUp enrols and
 * writes the paired button's id, address and name into BtPreferences, so each activity built here
 * starts as if pairing had just finished. choose builds the activity, selects a spinner position,
 * taps Finish and waits for the activity to finish. Tests then compare BtPreferences with the
 * smartrelboton record in the test backend's store.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.device.AlarmTypes;
import app.device.DeviceUtils;
import backend.BackendServer;
import prefs.BtPreferences;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** After pairing, the user chooses the alarm the button sends; the server records it. */
@RunWith(RobolectricTestRunner.class)
public class SelectActionBtActivityTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        Enrolment.enrol(false);
        BtPreferences.setConfigured(true);
        BtPreferences.setButtonId("flic2-0201");
        BtPreferences.setButtonAddress("80:E4:DA:70:02:01");
        BtPreferences.setButtonName("Flic 0201");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the screen as the wizard does, picks the alarm at this position and taps Finish. */
    private SelectActionBtActivity choose(int position) {
        SelectActionBtActivity screen = Robolectric.buildActivity(SelectActionBtActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.sAlarmas)).setSelection(position);
        screen.findViewById(R.id.btnFinish).performClick();
        // Saving goes through the backend, so the test waits for isFinishing instead of checking
        // right after the click.
        TestBackend.idleUntil(screen::isFinishing);
        return screen;
    }

    @Test
    public void chosenAlarmIsCreatedThenChanged() {
        // Position 1 leads to FIRE here, and position 2 later leads to ASSISTANCE.
        SelectActionBtActivity screen = choose(1);
        assertEquals(RenvaTroApplication.getInstance().getString(R.string.bt_success), ShadowToast.getTextOfLatestToast());
        // A successful Finish sets result code 201; the close test expects 202.
        assertEquals(201, shadowOf(screen).getResultCode());
        assertEquals(AlarmTypes.FIRE, BtPreferences.getAction());
        JsonObject record = server.store.get("smartrelboton", BtPreferences.getActionId());
        assertEquals("flic2-0201", record.get("srb_button_uuid").getAsString());
        assertEquals(AlarmTypes.FIRE, record.get("srb_action").getAsString());
        assertEquals(DeviceUtils.getImei(RenvaTroApplication.getInstance()), record.get("srb_spimei").getAsString());
        assertEquals("100", record.get("CuentaId").getAsString());

        SelectActionBtActivity again = Robolectric.buildActivity(SelectActionBtActivity.class).setup().get();
        // A new screen preselects the position of the action already stored, 1 for FIRE.
        assertEquals(1, ((Spinner) again.findViewById(R.id.sAlarmas)).getSelectedItemPosition());
        choose(2);
        assertEquals(AlarmTypes.ASSISTANCE, BtPreferences.getAction());
        // The change is read back through the action id now stored, so the record behind that id
        // must carry the new action and the button name.
        assertEquals(AlarmTypes.ASSISTANCE, server.store.get("smartrelboton", BtPreferences.getActionId()).get("srb_action").getAsString());
        assertEquals("Flic 0201", server.store.get("smartrelboton", BtPreferences.getActionId()).get("srb_button_name").getAsString());
        assertEquals(2, server.store.all("smartrelboton").size());
    }

    @Test
    public void finishWithNoAlarmToChooseKeepsTheScreen() {
        // The alarm states are applied by enrolling again. This leaves the screen with no alarm to
        // choose, so Finish neither closes it nor stores an action.
        Enrolment.configure(server, "panicAlarmState", 0, "fireAlarmState", 2, "assistanceAlarmState", 0);
        Enrolment.enrol(false);
        SelectActionBtActivity screen = Robolectric.buildActivity(SelectActionBtActivity.class).setup().get();
        screen.findViewById(R.id.btnFinish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        assertEquals("", BtPreferences.getAction());
    }

    @Test
    public void closeLeavesWithoutAction() {
        SelectActionBtActivity screen = Robolectric.buildActivity(SelectActionBtActivity.class).setup().get();
        screen.findViewById(R.id.btnCerrar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(202, shadowOf(screen).getResultCode());
        assertEquals("", BtPreferences.getAction());
    }
}
