/*
 * Checks that the application's lifecycle tracker follows activities: a resumed screen sets the
 * static foreground flag and applies the language stored in preferences to the default locale,
 * while stopping and destroying clear the foreground and alive flags. Each test starts with the
 * default locale set to Spanish and the stored language set to US English, so a locale change
 * shows that the app language was applied. The splash test shows the splash screen counts as in
 * front but does not receive the language.
 */
package com.renvatro.android.smartpanicsNG.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** The application tracks whether a screen of the app is in front and tells the app on each resume. */
@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTrackerTest {

    /**
     * Holds the JVM default locale from before the test, so tearDown can put it back for later
     * tests.
     */
    private Locale before;

    @Before
    public void setUp() {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("es"));
        // The flag is static, so it is reset here to keep a value left by an earlier test from
        // deciding the first assertion.
        AppLifecycleTracker.isInForeground = false;
        RenvaTroApplication.getPreferences().setLanguage(new Language("English", "en-us"), false);
    }

    @After
    public void tearDown() {
        // Locale.setDefault is process wide, so it must be restored here or later tests would run
        // in Spanish.
        Locale.setDefault(before);
    }

    @Test
    public void aResumedScreenIsInFrontAndGetsTheAppLanguage() {
        ActivityController<FragmentActivity> screen = Robolectric.buildActivity(FragmentActivity.class).setup();
        assertTrue(AppLifecycleTracker.isInForeground);
        assertFalse(AppLifecycleTracker.noActivityAlive);
        // The stored tag "en-us" reaches the default locale as en-US, which can only have come
        // from the resume, because setUp left it Spanish.
        assertEquals(Locale.forLanguageTag("en-US"), Locale.getDefault());

        screen.pause().stop();
        assertFalse(AppLifecycleTracker.isInForeground);
        screen.destroy();
        // The alive flag clears only once the last live activity is destroyed; a stop alone leaves
        // it false.
        assertTrue(AppLifecycleTracker.noActivityAlive);
    }

    @Test
    public void aScreenLeftOpenKeepsAnActivityAlive() {
        ActivityController<FragmentActivity> first = Robolectric.buildActivity(FragmentActivity.class).setup();
        Robolectric.buildActivity(FragmentActivity.class).setup();
        first.pause().stop().destroy();
        // The second screen is still alive, so destroying the first must not set the flag.
        assertFalse(AppLifecycleTracker.noActivityAlive);
    }

    @Test
    public void theSplashScreenIsNotReportedToTheApp() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(AppLifecycleTracker.isInForeground);
        // The splash screen sets the foreground flag but leaves the Spanish default untouched, so
        // the language is not pushed on its resume.
        assertEquals(new Locale("es"), Locale.getDefault());
    }
}
