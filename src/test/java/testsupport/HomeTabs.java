package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import state.AppState;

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
        Enrolment.enrol(false);
        AppState.setAcceptedLicense(RenvaTroApplication.prefs().getLicense());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Intent intent = launch == null ? null : shadowOf(Robolectric.buildActivity(SplashActivity.class, launch).setup().get()).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TestBackend.idleUntil(() -> RenvaTroApplication.getInstance().getLastSync() > 0);
        select(home, tab);
        return home;
    }

    public static void select(HomeActivity home, int tab) {
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) home.findViewById(R.id.sliding_tabs)).getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
