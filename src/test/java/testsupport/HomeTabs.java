/*
 * Opens Home as an enrolled user would see it after the first start, waits for the session to
 * refresh, and selects a tab. grant first adds the tab's function to user 7 in the backend store
 * when the seed lacks it. tab combines grant, open and shown. signedOut opens Home on tab 1,
 * clears the login, and only then selects the target tab. shown reads the current page's fragment
 * from the pager adapter, and menu reads the screen put in flFunciones.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import state.AppState;
import ue.HomePagerAdapter;

/** Home opened for the enrolled user (permissions granted and licence accepted, as after the first start), its session refreshed, on the tab the user taps. */
public final class HomeTabs {

    private HomeTabs() {
    }

    public static HomeActivity open(int tab) {
        return open(tab, null);
    }

    /** The same, Home started as Splash starts it from this launch intent (widget, button: Splash forwards its extras). */
    public static HomeActivity open(int tab, Intent launch) {
        Application app = RuntimeEnvironment.getApplication();
        // Enrolment with terms accepted, the licence marked accepted, and these permissions
        // granted let Home open without any first-run screens.
        Enrolment.enrol(false);
        AppState.setAcceptedLicense(RenvaTroApplication.prefs().getLicense());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // With a launch intent, Splash is built and run with it, and the next activity Splash
        // starts becomes Home's intent. Its extras therefore reach Home as Splash forwards them.
        // Without a launch intent, Home is built with a null intent.
        Intent intent = launch == null ? null : shadowOf(Robolectric.buildActivity(SplashActivity.class, launch).setup().get()).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Waits until a sync has recorded a time, so the session is refreshed before a tab is
        // picked.
        TestBackend.idleUntil(() -> RenvaTroApplication.getInstance().getLastSync() > 0);
        select(home, tab);
        return home;
    }

    public static void select(HomeActivity home, int tab) {
        // Idles before selecting so the tabs exist, and again afterwards so the selected page's
        // fragment is created.
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Indexed by tab position. Only tabs 3, 5 and 6 need a function added, and the null entries
     * make grant do nothing for the other tabs.
     */
    private static final String[] FUNCTIONS = {null, null, null, "FuncMisMoviles", null, "FuncMisCuentas", "FuncMisCamaras", null};

    /** Gives the seeded user, on the stand-in, the function of a tab the seed hides from them. */
    public static void grant(BackendServer server, int tab) {
        if (FUNCTIONS[tab] != null) {
            // Appends a function with the tab's code and an empty name to user 7's functions and
            // stores the user again. Calling it twice for the same tab appends the function twice.
            JsonObject user = server.store.get("users", 7);
            JsonObject function = new JsonObject();
            function.addProperty("code", FUNCTIONS[tab]);
            function.addProperty("name", "");
            user.getAsJsonArray("functions").add(function);
            server.store.update("users", 7, user);
        }
    }

    /** Home on a tab whose function the user has; returns the tab's fragment. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tab(BackendServer server, int tab) {
        grant(server, tab);
        // The cast is unchecked, so asking for the wrong fragment type fails with
        // ClassCastException at the caller.
        return (T) shown(open(tab));
    }

    /** Home opened, the session ended, then the tab selected: its screen loads without a session. */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T signedOut(BackendServer server, int tab) {
        grant(server, tab);
        // Home opens on tab 1 first, so the target tab's screen is not loaded while the session
        // still exists. It loads only when selected after the login is cleared.
        HomeActivity home = open(1);
        RenvaTroApplication.getSession().clearLogin();
        select(home, tab);
        return (T) shown(home);
    }

    public static Fragment shown(HomeActivity home) {
        ViewPager pager = home.findViewById(R.id.pager);
        // Asks the pager's adapter for the fragment at the current position rather than looking
        // the fragment up by id.
        return ((HomePagerAdapter) pager.getAdapter()).getItem(pager, pager.getCurrentItem());
    }

    /** Opens an entry of Home's menu; returns the screen it shows in the function frame. */
    public static Fragment menu(HomeActivity home, int entry) {
        // Opens the navigation menu, taps the entry, and idles so the transaction commits. The
        // result is null if nothing was placed in flFunciones.
        home.findViewById(R.id.button_nav_view).performClick();
        home.findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.flFunciones);
    }
}
