/*
 * Drives the location-history filter end to end against a local backend. setUp logs in, shows the
 * groups tab and opens one member. filter() taps the history entry and captures the
 * FiltroUbicacionActivity that was started for a result. It then builds that screen from the same
 * intent, picks a filter, presses the filter button and hands the result back to the home
 * activity. The first two tests read the returned extras, the label and the markers on the
 * location fragment's map, while the last builds the filter screen with no intent. server, host
 * and tab are per-test state, and tearDown stops the server.
 */
package com.renvatro.android.smartpanicsNG.features.tgroup.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import bf.FragmentNavigator;
import pg.LocationFragment;
import testsupport.GroupsHost;
import testsupport.TestBackend;

/** The location-history filter, started from a member's location history. */
@RunWith(RobolectricTestRunner.class)
public class FiltroUbicacionActivityTest {

    private BackendServer server;
    private GroupsHost.Host host;
    private FragmentNavigator tab;

    @Before
    public void setUp() {
        // Each test gets its own server, stopped in tearDown.
        server = TestBackend.start();
        GroupsHost.login(server);
        host = GroupsHost.show(server, 4);
        // The cast only holds if the host's tab is a FragmentNavigator. map() relies on it to find
        // the location fragment by its tag.
        tab = (FragmentNavigator) host.tab;
        GroupsHost.click(GroupsHost.waitForText(host, "Carlos Gómez"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Picks the filter with this title in the filter screen the history started; returns that screen's result. */
    private Intent filter(String title) {
        GroupsHost.click(GroupsHost.waitForText(host, "Historial"));
        // The history screen is launched for a result, so the shadow only records the intent. The
        // test must build the screen itself from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(host.home).getNextStartedActivityForResult();
        assertEquals(FiltroUbicacionActivity.class.getName(), started.intent.getComponent().getClassName());
        FiltroUbicacionActivity screen = Robolectric.buildActivity(FiltroUbicacionActivity.class, started.intent).setup().get();
        GroupsHost.click(GroupsHost.waitForText(screen, title));
        GroupsHost.click(screen.findViewById(R.id.button_filter));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // Delivering the result to the home activity is what makes the history apply the filter.
        // Without it neither the label nor the map would change.
        shadowOf(host.home).receiveResult(started.intent, Activity.RESULT_OK, result);
        return result;
    }

    private GoogleMap map() {
        LocationFragment location = (LocationFragment) tab.getChildFragmentManager().findFragmentByTag("ubicacionFragment");
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) location.getChildFragmentManager().findFragmentById(R.id.flMapaPosiciones)).getMapAsync(m -> map[0] = m);
        // getMapAsync answers through a callback, so the map is caught in a one-element array and
        // the looper is idled until it is set.
        TestBackend.idleUntil(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void lastThirtyPositionsAreShownOnTheHistoryMap() {
        Intent result = filter("Últimas 30 ubicaciones");
        assertEquals(30, result.getIntExtra("FILTER_LIMIT", 0));
        // A start date of -1 marks it as unset, so this filter limits by count alone.
        assertEquals(-1, result.getLongExtra("FILTER_DATE_FROM", 0));
        assertEquals("Últimas 30 ubicaciones", ((TextView) host.findViewById(R.id.tvFiltro)).getText().toString());
        GoogleMap map = map();
        // Two markers are expected although the limit is 30, so the marker count is set by the
        // positions the backend returns for this member.
        TestBackend.idleUntil(() -> map.getMarkers().size() == 2);
    }

    @Test
    public void lastHourWithoutPositionsSaysSoAndHidesThePositionInfo() {
        Intent result = filter("Última hora");
        assertEquals(100, result.getIntExtra("FILTER_LIMIT", 0));
        // Example: an end of 10:00:00.000 and a start of 09:00:00.000 differ by 3 600 000 ms,
        // exactly one hour.
        long hour = result.getLongExtra("FILTER_DATE_TO", 0) - result.getLongExtra("FILTER_DATE_FROM", 0);
        assertEquals(3_600_000L, hour);
        GroupsHost.waitForText(host, host.getString(R.string.no_positions));
        assertTrue(map().getMarkers().isEmpty());
        assertTrue(!host.findViewById(R.id.llPositionInfo).isShown());
    }

    @Test
    public void filteringWithoutChoosingAsksForAFilter() {
        // Built with no intent, so nothing is preset. The button must refuse, show the
        // select-filter toast and keep the screen open.
        FiltroUbicacionActivity screen = Robolectric.buildActivity(FiltroUbicacionActivity.class).setup().get();
        GroupsHost.click(screen.findViewById(R.id.button_filter));
        assertEquals(screen.getString(R.string.select_filter), ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
    }
}
