/*
 * Hosts TrackingSettingsFragment full-screen, giving it this phone's user id, IMEI and push token
 * as arguments.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.device.DeviceUtils;
import sg.TrackingSettingsFragment;

/** This phone's own tracking settings: TrackingSettingsFragment for its user and IMEI. */
public class SeguimientoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a fresh start: after recreation the fragment manager restores the
        // fragment with its arguments, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            TrackingSettingsFragment fragment = new TrackingSettingsFragment();
            Bundle args = new Bundle();
            args.putString(TrackingSettingsFragment.ID_USER_KEY, RenvaTroApplication.userId);
            args.putString("IMEI", DeviceUtils.getImei(this));
            args.putString("PUSH_TOKEN", RenvaTroApplication.getSession().getPushToken());
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
