package com.renvatro.android.smartpanicsNG.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J10: the lock that guards the settings and the alarms is set in Settings ▸ Security. */
@RunWith(RobolectricTestRunner.class)
public class SeguridadFragmentTest {

    private final Context app = RenvaTroApplication.getInstance();

    private SettingsHost fill(boolean lock, String pin, String repeat) {
        SettingsHost host = SettingsHost.open();
        assertTrue(host.tap(R.id.rowSecurity) instanceof SeguridadFragment);
        ((SwitchCompat) host.findViewById(R.id.switchLock)).setChecked(lock);
        ((EditText) host.findViewById(R.id.inputPin)).setText(pin);
        ((EditText) host.findViewById(R.id.inputPinRepeat)).setText(repeat);
        host.tap(R.id.btnAccept);
        return host;
    }

    @Test
    public void pinSetLocksAndTurningItOffUnlocks() {
        SettingsHost host = fill(true, "2468", "2468");
        assertEquals(app.getString(R.string.lock_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(host.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
        assertTrue(SeguridadFragment.Companion.isLockSet(app));
        assertTrue(SeguridadFragment.Companion.checkPin(app, "2468"));
        assertFalse(SeguridadFragment.Companion.checkPin(app, "1357"));

        SettingsHost again = SettingsHost.open();
        again.tap(R.id.rowSecurity);
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchLock)).isChecked());
        fill(false, "", "");
        assertFalse(SeguridadFragment.Companion.isLockSet(app));
    }

    @Test
    public void shortOrUnmatchedPinIsRefused() {
        SettingsHost host = fill(true, "12", "12");
        assertEquals(app.getString(R.string.lock_pin_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(host.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SeguridadFragment);
        fill(true, "2468", "2469");
        assertEquals(app.getString(R.string.lock_pin_mismatch), ShadowToast.getTextOfLatestToast());
        assertFalse(SeguridadFragment.Companion.isLockSet(app));
        assertFalse(SeguridadFragment.Companion.isBiometricEnabled(app));
    }
}
