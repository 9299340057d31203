/*
 * Checks the lock switch in Settings ▸ Security. Turning it on is saved only when user 7 has a PIN
 * on the server. The saved state is read back through the fragment's companion helpers, and by the
 * switch when the screen reopens. setLock opens a new settings host on each call, taps Security,
 * sets the switch and accepts.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import testsupport.TestBackend;

/** The PIN lock of the settings and the alarms is turned on in Settings ▸ Security. */
@RunWith(RobolectricTestRunner.class)
public class SeguridadFragmentTest {

    private final Context app = RenvaTroApplication.getInstance();
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns the host so the caller can see where Accept ended up: the settings menu on success,
     * or still Security when refused.
     */
    private SettingsHost setLock(boolean lock) {
        SettingsHost host = SettingsHost.open();
        assertTrue(host.tap(R.id.rowSecurity) instanceof SeguridadFragment);
        ((SwitchCompat) host.findViewById(R.id.switchLock)).setChecked(lock);
        host.tap(R.id.btnAccept);
        return host;
    }

    @Test
    public void lockTurnedOnAndOff() {
        JsonObject pin = new JsonObject();
        pin.addProperty("pin", "2468");
        // This server-side PIN is what lets the lock be saved; without it the next test shows a
        // refusal.
        server.store.update("users", 7, pin);
        SettingsHost host = setLock(true);
        assertEquals(app.getString(R.string.lock_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(host.shown() instanceof SettingsFragment);
        assertTrue(SeguridadFragment.Companion.isLockSet(app));

        // A fresh host rebuilds the Security screen, so the checked switch proves the value was
        // stored rather than left in the old view.
        SettingsHost again = SettingsHost.open();
        again.tap(R.id.rowSecurity);
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchLock)).isChecked());
        setLock(false);
        assertFalse(SeguridadFragment.Companion.isLockSet(app));
    }

    @Test
    public void lockWithoutAnAccountPinIsRefused() {
        SettingsHost host = setLock(true);
        assertEquals(app.getString(R.string.lock_no_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(host.shown() instanceof SeguridadFragment);
        // A refused lock also leaves biometric unlock off.
        assertFalse(SeguridadFragment.Companion.isLockSet(app));
        assertFalse(SeguridadFragment.Companion.isBiometricEnabled(app));
    }
}
