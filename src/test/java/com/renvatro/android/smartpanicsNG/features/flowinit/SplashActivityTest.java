/*
 * Robolectric tests that start the launcher activity against a backend server and check which
 * screen it starts next, depending on enrolment state, pending terms and the biometric-login
 * setting. Each test gets a server started before it and stopped after it. Enrolment helpers write
 * the local state before the launch. The shared launch helper runs the full start-up lifecycle, so
 * the routing decision has already been made when it returns.
 */
package com.renvatro.android.smartpanicsNG.features.flowinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.renvatro.android.Security24.R;

import androidx.biometric.PromptAnswer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** The launcher's routes: enrolment, terms, Home (with the launch extras), the biometric gate. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Tests reach its store directly to seed accounts and users before the launcher reads them.
     */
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
     * The MAIN action and LAUNCHER category give the activity the same intent a home-screen tap
     * would. setup() runs create, start and resume, so any next activity is already recorded by
     * the shadow when this returns.
     */
    static SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    @Test
    public void freshInstallGoesToEnrolment() {
        SplashActivity splash = launch(new Intent());
        // With no enrolment done, the first recorded start is the enrolment screen. The splash
        // also finishes itself, so back does not land on it.
        assertEquals(SplashActivity.ENROLMENT, shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pendingTermsAreShownAndAcceptingOpensHome() {
        // The terms are put on account 100 before enrolling, so the launcher finds them pending
        // and routes to the terms screen with the config flag set instead of to Home.
        server.store.update("accounts", 100, jsonTerms("Acepto las condiciones del servicio."));
        Enrolment.enrol(true);
        Intent terms = shadowOf(launch(new Intent())).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getBooleanExtra("config", false));

        // The terms screen is fed the exact intent the launcher built, so the text and button are
        // checked along the real launch path.
        TermsActivity screen = Robolectric.buildActivity(TermsActivity.class, terms).setup().get();
        assertEquals("Acepto las condiciones del servicio.", ((TextView) screen.findViewById(R.id.tvTerms)).getText().toString());
        screen.findViewById(R.id.btnAcceptTerms).performClick();
        assertEquals(SplashActivity.HOME, shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // next start goes straight to Home
        assertEquals(SplashActivity.HOME, shadowOf(launch(new Intent())).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void enrolledPhoneOpensHomeWithTheLaunchExtras() {
        Enrolment.enrol(false);
        // All three launch extras must reach Home unchanged. The missing EXTRA_FROM_BUTTON shows
        // the launcher adds no button flag of its own.
        SplashActivity splash = launch(new Intent().putExtra("alarm_to_send", "A").putExtra("no_countdown", true).putExtra("push_action", "SURVEY"));
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashActivity.HOME, home.getComponent().getClassName());
        assertEquals("A", home.getStringExtra("alarm_to_send"));
        assertTrue(home.getBooleanExtra("no_countdown", false));
        assertEquals("SURVEY", home.getStringExtra("push_action"));
        assertFalse(home.hasExtra("EXTRA_FROM_BUTTON"));
    }

    @Test
    public void biometricLoginHoldsHomeBehindThePrompt() {
        // With biometric login configured, the launcher holds back: it starts nothing, stays open
        // and hosts the androidx biometric prompt fragment.
        Enrolment.configure(server, "biometricLogin", "true", "unlockMode", 1);
        Enrolment.enrol(false);
        SplashActivity splash = launch(new Intent());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
        assertNotNull(splash.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        // Idling the main looper delivers the cancel callback. The splash then finishes without
        // ever starting Home.
        PromptAnswer.cancel(splash);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        // A fresh launch shows the prompt again, and accepting it is what releases the route to
        // Home.
        SplashActivity again = launch(new Intent());
        PromptAnswer.accept(again);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashActivity.HOME, shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a one-property JSON object that is passed to store.update as the account change.
     */
    private static com.google.gson.JsonObject jsonTerms(String text) {
        com.google.gson.JsonObject changes = new com.google.gson.JsonObject();
        changes.addProperty("terms", text);
        return changes;
    }
}
