/*
 * Routes app start-up. onCreate reads the session and the CONFIG preferences, may reload
 * geofences, then starts at most one next screen and finishes itself, so back never returns here.
 * Home is reached only through openHome, which starts services first and copies a fixed set of
 * launch extras across. The biometric branch defers that call until the prompt succeeds.
 */
package com.renvatro.android.smartpanicsNG.features.flowinit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.device.BiometricHelper;
import le.DataSync;

/**
 * The launcher: a phone without a session goes to enrolment, one with terms still to accept to the
 * terms screen, an enrolled one (behind the biometric prompt when it is on) to Home, which gets the
 * alarm and push extras this screen was started with.
 */
public class SplashActivity extends AppCompatActivity {

    static final String HOME = "com.renvatro.android.smartpanicsNG.features.home.HomeActivity";
    static final String ENROLMENT = "com.renvatro.android.smartpanicsNG.features.connection.ConnectionChooseQRLandingActivity";
    /**
     * Only these launch extras are copied into Home's intent; any other extra given to this
     * activity is dropped.
     */
    private static final String[] FORWARDED = {"alarm_to_send", "no_countdown", "EXTRA_FROM_BUTTON", "push_action"};

    /** The first enrolment screen (QR or web form), with the build's landing page when it has one. */
    public static Intent enrolmentIntent(Context context) {
        Intent intent = new Intent().setClassName(context, ENROLMENT);
        // The resource value "not_set" marks a build without a landing page, and then no
        // landingUrl extra is added.
        if (!context.getString(R.string.landing_url).equals("not_set")) {
            intent.putExtra("landingUrl", context.getString(R.string.landing_url));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences config = getSharedPreferences("CONFIG", MODE_PRIVATE);
        boolean enrolled = RenvaTroApplication.getSession().getLoginResponse() != null;
        // From the notification shown when geofence tracking could not start: geofences are loaded again.
        if ("CHECK_GEOFENCE_FLAG_ACTION".equals(getIntent().getAction()) && enrolled && config.getBoolean("CONFIGURE_GEOFENCE", false)) {
            new DataSync().load(null);
        }
        // Enrolment is chosen when there is no login response or when neither TERMS nor
        // CONFIG_FINISHED is set. Reaching the next branch therefore means at least one of them is
        // true, and TERMS takes priority over CONFIG_FINISHED.
        if (!enrolled || !(config.getBoolean("TERMS", false) || config.getBoolean("CONFIG_FINISHED", false))) {
            startActivity(enrolmentIntent(this));
            finish();
        } else if (config.getBoolean("TERMS", false)) {
            startActivity(new Intent(this, TermsActivity.class).putExtra("config", true));
            finish();
        } else if ("true".equals(RenvaTroApplication.getAppSettings().getBiometricLogin())
                && RenvaTroApplication.getAppParams().getBiometricType() == 1) {
            BiometricHelper.showBiometricPrompt(this, new BiometricHelper.BiometricCallback() {
                @Override
                public void onSuccess() {
                    openHome();
                }

                @Override
                public void onError() {
                    // When the prompt reports onError, this screen closes and Home is not opened.
                    finish();
                }
            });
        } else {
            openHome();
        }
    }

    private void openHome() {
        RenvaTroApplication.getAppParams().startServices();
        // If Home is already in the task, CLEAR_TOP clears the activities above it.
        Intent home = new Intent().setClassName(this, HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = getIntent().getExtras();
        for (String key : FORWARDED) {
            if (extras != null && extras.containsKey(key)) {
                Object value = extras.get(key);
                // Booleans stay booleans; every other value is passed as its String.valueOf text,
                // so an int 5 arrives at Home as "5".
                if (value instanceof Boolean) {
                    home.putExtra(key, (boolean) (Boolean) value);
                } else {
                    home.putExtra(key, String.valueOf(value));
                }
            }
        }
        startActivity(home);
        finish();
    }
}
