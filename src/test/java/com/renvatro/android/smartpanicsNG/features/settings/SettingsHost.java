/*
 * A test helper that opens Home on its second tab and then Settings from Home's menu. Its tap,
 * shown and findViewById always act on whatever fragment is in Home's function frame, so a chain
 * of taps walks through the settings screens.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import testsupport.HomeTabs;

/** Home's menu ▸ Settings for the enrolled seed user; the settings screens show in Home's function frame. */
public class SettingsHost {

    public final HomeActivity home;

    private SettingsHost(HomeActivity home) {
        this.home = home;
    }

    public static SettingsHost open() {
        SettingsHost host = new SettingsHost(HomeTabs.open(1));
        // Opening Settings from the menu puts the settings menu fragment into the function frame.
        HomeTabs.menu(host.home, R.id.llConfig);
        return host;
    }

    /** Taps a view of the screen shown (a row of the settings menu) and returns the screen shown then. */
    public Fragment tap(int id) {
        findViewById(id).performClick();
        // Idling lets the click's fragment transaction and posted work finish, so shown() returns
        // the new screen.
        shadowOf(Looper.getMainLooper()).idle();
        return shown();
    }

    public Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.flFunciones);
    }

    /** A view of the screen shown. */
    public <T extends View> T findViewById(int id) {
        // requireView fails if the shown fragment has no view yet.
        return shown().requireView().findViewById(id);
    }
}
