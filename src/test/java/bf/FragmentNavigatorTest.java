/*
 * Logs in before each test and drives the GROUPS tab through GroupsHost. Selecting a member opens
 * its panel in the tab's child fragment manager, with a LocationFragment whose map shows the
 * member's last position. Closing takes two steps: the first restores the content the expand hid,
 * the second pops the panel so the member list shows again. Other tests open a bare
 * GroupMemberActivity panel to check the fallback icon, and a signed-out tab to check the empty
 * group and the connection-error toast.
 */
package bf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.tgroup.GroupMemberActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import pg.LocationFragment;
import testsupport.GroupsHost;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** The GROUPS tab and a member's panel. */
@RunWith(RobolectricTestRunner.class)
public class FragmentNavigatorTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        GroupsHost.login(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void memberPanelShowsTheMemberAndItsLastPositionThenClosesToTheList() {
        GroupsHost.Host host = GroupsHost.show(server, 4);
        FragmentNavigator tab = (FragmentNavigator) host.tab;
        // Waiting for all three names ensures the member list is complete before one is tapped.
        GroupsHost.waitForText(host, "Ana Pérez");
        GroupsHost.waitForText(host, "Lucía Pérez");
        GroupsHost.click(GroupsHost.waitForText(host, "Carlos Gómez"));

        GroupsHost.waitForText(host, "1166660000");
        // The map sits in a SupportMapFragment inside the LocationFragment, which is found by tag
        // in the tab's child manager.
        LocationFragment location = (LocationFragment) tab.getChildFragmentManager().findFragmentByTag("ubicacionFragment");
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) location.getChildFragmentManager().findFragmentById(R.id.flMapaPosiciones)).getMapAsync(m -> map[0] = m);
        // getMapAsync answers later; the wait ends once the map exists and holds the member's
        // single marker.
        TestBackend.idleUntil(() -> map[0] != null && map[0].getMarkers().size() == 1);
        // Latitude is compared within 1e-9 to allow for floating-point rounding.
        assertEquals(-34.61, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);

        // Expanding hides the content block while the last-position date stays visible.
        GroupsHost.click(host.findViewById(R.id.iconExpand));
        assertFalse(host.findViewById(R.id.llContenido).isShown());
        assertTrue(((TextView) host.findViewById(R.id.tvLastDate)).getText().toString().startsWith("Última posición: 02/05/2024"));
        // The first Close undoes the expansion rather than closing the panel.
        GroupsHost.click(host.findViewById(R.id.btnCerrar));
        assertTrue(host.findViewById(R.id.llContenido).isShown());
        GroupsHost.click(host.findViewById(R.id.btnCerrar));
        // The second Close pops the panel, leaving the child back stack empty and the member's
        // button visible again.
        assertEquals(0, tab.getChildFragmentManager().getBackStackEntryCount());
        assertTrue(GroupsHost.find(host.findViewById(R.id.llButtons), "Carlos Gómez").isShown());
    }

    @Test
    public void panelWithoutAPhotoAddressShowsTheFallbackIcon() {
        GroupsHost.Host host = GroupsHost.show(server, 4);
        GroupsHost.waitForText(host, "Carlos Gómez");
        // The panel is created directly rather than from the member list, so it has no photo
        // address and must fall back to the group icon.
        FragmentNavigator.showFragment(host.tab.getChildFragmentManager(), new GroupMemberActivity());
        // Idles the main looper so the transaction and the panel's view are in place before the
        // icon is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = host.findViewById(R.id.ivGroup);
        assertEquals(R.drawable.ic_group_fleet_modal, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutSessionTheGroupIsEmptyAndAnErrorShows() {
        // The host wraps a signed-out tab instead of using GroupsHost.show, so the group load has
        // no session to use.
        GroupsHost.Host host = new GroupsHost.Host(HomeTabs.signedOut(server, 4));
        GroupsHost.waitForText(host, "El grupo no tiene miembros.");
        assertEquals(host.getString(R.string.connection_error_android), ShadowToast.getTextOfLatestToast());
    }
}
