/*
 * Shows the terms text and records acceptance. Accepting sets TERMS to false and CONFIG_FINISHED
 * to true, so on the next start SplashActivity skips both enrolment and this screen. It also marks
 * the app state as logged in and opens Home over the task.
 */
package com.renvatro.android.smartpanicsNG.features.flowinit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.Security24.R;

import session.Session;
import state.AppState;

/**
 * The account's terms of use, shown after a login whose reply carries them (the agreement kept as
 * CONFIG "AGREEMENT", else the terms of the saved login). Accepting finishes the enrolment and opens
 * Home.
 */
public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_activity);
        SharedPreferences config = getSharedPreferences("CONFIG", MODE_PRIVATE);
        String agreement = config.getString("AGREEMENT", "");
        // A saved agreement that is empty or only whitespace falls back to the login response's
        // terms; with no login response, the blank text is shown.
        if (agreement.trim().isEmpty() && Session.getLoginResponse() != null) {
            agreement = Session.getLoginResponse().getTerms().getAgreement();
        }
        ((TextView) findViewById(R.id.tvTerms)).setText(agreement);
        findViewById(R.id.btnAcceptTerms).setOnClickListener(view -> {
            config.edit().putBoolean("TERMS", false).putBoolean("CONFIG_FINISHED", true).apply();
            AppState.setLoggedIn(true);
            startActivity(new Intent().setClassName(this, SplashActivity.HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        });
    }
}
