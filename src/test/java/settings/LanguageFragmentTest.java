/*
 * Opens Settings ▸ Language from Home's menu and checks which languages are offered and which one
 * is selected. Choosing English and accepting saves the language code and restarts Home. The test
 * builds the restart intent as a new HomeActivity and checks the locale of the process and of the
 * resources. It then opens the screen again in English, switches back to Spanish and checks that
 * the title is Spanish again. openLanguage() walks the menu and idles the main looper after each
 * fragment change.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import backend.BackendServer;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** Home ▸ menu ▸ Settings ▸ Language: the language picked is kept and Home starts again in it. */
@RunWith(RobolectricTestRunner.class)
public class LanguageFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pickedLanguageIsKeptAndHomeStartsAgainInIt() {
        // Opening Home on tab 0 goes through the same steps as any other screen in these tests.
        HomeActivity home = HomeTabs.open(0);
        openLanguage(home);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.flFunciones) instanceof LanguageFragment);
        // Spanish is the preselected language. English is offered and Arabic is hidden.
        assertTrue(((RadioButton) home.findViewById(R.id.checkSpanish)).isChecked());
        assertEquals(View.VISIBLE, home.findViewById(R.id.checkInglish).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.checkArabic).getVisibility());

        home.findViewById(R.id.checkInglish).performClick();
        home.findViewById(R.id.btnAccept).performClick();
        // The stored code is lower case, "en-us", while the locale checked later is "en-US".
        assertEquals("en-us", RenvaTroApplication.getSettings().getLanguageCode());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // Home restarts with FLAG_ACTIVITY_CLEAR_TOP, so the screens below it are cleared instead
        // of stacked.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The locale is set when the new Home is created, for both the default locale and the
        // application resources.
        HomeActivity english = Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
        assertEquals("en-US", Locale.getDefault().toLanguageTag());
        assertEquals("en-US", RenvaTroApplication.getInstance().getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        // the screens read in English (values-en), and Español brings the Spanish back
        openLanguage(english);
        // The settings title comes from the English resources.
        assertEquals("Settings", ((TextView) english.findViewById(R.id.tvTitle)).getText().toString());
        english.findViewById(R.id.checkSpanish).performClick();
        english.findViewById(R.id.btnAccept).performClick();
        // Accepting Español again gives a new restart intent, and the Spanish title shows in the
        // Home built from it.
        HomeActivity spanish = Robolectric.buildActivity(HomeActivity.class, shadowOf(english).getNextStartedActivity()).setup().get();
        openLanguage(spanish);
        assertEquals("Configuración", ((TextView) spanish.findViewById(R.id.tvTitle)).getText().toString());
    }

    /** Home ▸ menu ▸ Settings ▸ Language. */
    private static void openLanguage(HomeActivity home) {
        home.findViewById(R.id.button_nav_view).performClick();
        home.findViewById(R.id.llConfig).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.rowLanguage).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
