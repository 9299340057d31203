/*
 * Sets up and drives Home's MY VEHICLES and GROUPS tabs. login seeds the group's member rows from
 * a resource and logs in with the IMEI that matches this phone's row. show opens a tab on a tall
 * screen. waitForText, find and click then locate and tap views by their visible text. The
 * ViewPager keeps neighbouring tab fragments alive with the same ids, so Host looks ids up only
 * inside its own tab, and wider text searches skip the pager.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

/** Home's MY VEHICLES (3) and GROUPS (4) tabs for the seed's Ana Pérez on this phone. */
public final class GroupsHost {

    /** A tab shown in Home; views are looked up in the tab's own view (the pager holds its neighbours, with the same ids). */
    public static final class Host {
        public final HomeActivity home;
        public final Fragment tab;

        /**
         * The activity comes from the tab fragment, so a Host can only be built once the fragment
         * is attached.
         */
        public Host(Fragment tab) {
            this.tab = tab;
            this.home = (HomeActivity) tab.requireActivity();
        }

        public <T extends View> T findViewById(int id) {
            return tab.requireView().findViewById(id);
        }

        public String getString(int id) {
            return home.getString(id);
        }
    }

    private GroupsHost() {
    }

    /**
     * Puts the phones of Ana Pérez's group 5 (resource groups/members.json: Ana on this phone, IMEI
     * 357715081358766; Carlos Gómez; Lucía Pérez, another admin) into the stand-in, then logs this
     * phone in as Ana Pérez.
     */
    public static void login(BackendServer server) {
        // Each element of the JSON array is inserted as one smartpaniccuenta row. A read failure
        // is rethrown unchecked so the test fails at once.
        try (InputStream in = GroupsHost.class.getResourceAsStream("/groups/members.json")) {
            for (JsonElement row : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonArray()) {
                server.store.insert("smartpaniccuenta", row.getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The IMEI is stored in the default preferences before logging in, so the login is made as
        // the phone listed among the seeded rows.
        PreferenceManager.getDefaultSharedPreferences(RenvaTroApplication.getInstance()).edit().putString("imei", "357715081358766").commit();
        Enrolment.login("Ana Pérez", "1155550000");
    }

    /** Home on the tab, on a phone tall enough to show the member panels' lists whole. */
    public static Host show(BackendServer server, int tab) {
        // The height qualifier is added to the current configuration and affects activities
        // created later, so it has to be set before HomeTabs opens Home.
        RuntimeEnvironment.setQualifiers("+h800dp");
        Host host = new Host(HomeTabs.tab(server, tab));
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** Runs the main looper until the tab shows a visible text view with this text. */
    public static TextView waitForText(Host host, String text) {
        TextView[] found = new TextView[1];
        // Searches the tab's own view first. If that fails, it searches the activity's content but
        // skips the pager subtree, so text outside the pager, such as a snackbar, matches while a
        // neighbouring tab's text does not. The assignments inside the condition keep the hit for
        // the return.
        TestBackend.idleUntil(() -> (found[0] = find(host.tab.requireView(), text, null)) != null
                || (found[0] = find(host.home.findViewById(android.R.id.content), text, host.home.findViewById(R.id.pager))) != null);
        return found[0];
    }

    /** Runs the main looper until the activity shows a visible text view with this text. */
    public static TextView waitForText(Activity screen, String text) {
        TextView[] found = new TextView[1];
        TestBackend.idleUntil(() -> (found[0] = find(screen.findViewById(android.R.id.content), text)) != null);
        return found[0];
    }



    /** The shown text view with exactly this text, or null. */
    public static TextView find(View view, String text) {
        return find(view, text, null);
    }

    /** The tab's text views first; then the screen outside the pager (snackbars), where the neighbouring tabs can't answer. */
    private static TextView find(View view, String text, View skip) {
        // The skipped subtree is matched by identity, and none of its descendants are visited.
        if (view == skip) {
            return null;
        }
        // Matching needs exact text equality, and isShown requires the view and all its ancestors
        // to be visible.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            // Depth-first in child order; the first match found is returned.
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView child = find(group.getChildAt(i), text, skip);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /** Clicks the view (or its nearest clickable parent). */
    public static void click(View view) {
        // Climbs to the nearest clickable ancestor. If none is clickable, the walk stops at the
        // topmost view and clicks that. Idling afterwards lets the click's effects run.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
