/*
 * Robolectric tests for EnvironmentFragment as it sits in HomeActivity's pager. They cover the map
 * markers, the event list and its filters, and the event detail with its media carousel and audio
 * player. They also cover likes, reports, group members, and the share and back buttons. setUp
 * starts the backend, registers the duration of event 501's audio and fixes the last known GPS
 * location, so distances come out the same on every run. open then loads Home, takes the fragment
 * at pager position 7 and waits for the expected markers. Tests edit the backend store before or
 * after opening to steer the server's replies, and read store rows back to verify what the
 * fragment sent.
 */
package com.renvatro.android.smartpanicsNG.features.environment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.UserDevice;
import com.renvatro.android.smartpanicsNG.domain.awcc.EventRecord;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.media.MediaCarouselAdapter;
import audio.AudioPlayerFragment;
import backend.BackendServer;
import backend.Store;
import testsupport.HomeTabs;
import testsupport.TestBackend;
import ue.HomePagerAdapter;

/**
 * The MY ENVIRONMENT tab, shown in Home's pager (tab 7), against the backend stand-in and the Play services stand-in. The phone stands at
 * -34.6037, -58.3816; the seed holds four events around it (501 and 503 of this account).
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentFragmentTest {

    /**
     * The application object, used for system services, strings, permission changes and the
     * external files directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private HomeActivity activity;
    private EnvironmentFragment fragment;
    /**
     * Set by the getMapAsync callback in open. It stays null until that callback runs, which is
     * why open polls for it.
     */
    private GoogleMap map;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // The player of event 501's audio (the device's media player, stood in by Robolectric's).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/gallery/evento501_3.mp3"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-34.6037);
        here.setLongitude(-58.3816);
        here.setTime(System.currentTimeMillis());
        // The fragment's own marker, the camera's centring and every distance text are computed
        // from this last known location.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens Home on the environment tab (or on its neighbour, the tab not shown) and waits until the own marker and the event markers are on the map. */
    private void open(boolean visibleTab, int markers) {
        // Tab 6 opens the neighbouring page, so the pager creates the environment fragment without
        // showing it. Either way, the fragment is then taken from position 7.
        activity = HomeTabs.open(visibleTab ? 7 : 6);
        ViewPager pager = activity.findViewById(R.id.pager);
        // getItem with position 7 returns the environment fragment whether or not that page is the
        // one currently shown.
        fragment = (EnvironmentFragment) ((HomePagerAdapter) pager.getAdapter()).getItem(pager, 7);
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map = m);
        // Polls until the map callback has run, the map holds exactly the given number of markers,
        // and the loading text is hidden. The count includes the phone's own marker, so 5 means
        // the own marker plus four events.
        TestBackend.idleUntilTimed(() -> map != null && map.getMarkers().size() == markers && view(R.id.view_loading_text).getVisibility() == View.GONE);
    }

    private View view(int id) {
        return fragment.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Object> tags() {
        List<Object> tags = new ArrayList<>();
        for (Marker marker : map.getMarkers()) tags.add(marker.getTag());
        return tags;
    }

    private Marker marker(String name) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTag() instanceof UserDevice && name.equals(((UserDevice) marker.getTag()).getUser())) return marker;
        }
        throw new AssertionError(name);
    }

    private List<String> rows(int listId, int textId) {
        RecyclerView list = (RecyclerView) view(listId);
        // A RecyclerView creates no child rows until it has been measured and laid out. The exact
        // 1000×2000 size gives every seeded row room, because only laid-out children are read
        // below.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<String> rows = new ArrayList<>();
        // Children are read in layout order, so the returned list is the on-screen order from top
        // to bottom.
        for (int i = 0; i < list.getChildCount(); i++) rows.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return rows;
    }

    /** Image loaders alive: each has its own dispatcher thread. */
    private long picassoLoaders() {
        // Touching the shared singleton first makes its dispatcher thread exist before counting.
        // Otherwise, if it were created during open, it would be counted as the fragment's own
        // loader.
        com.squareup.picasso.Picasso.with(app); // the shared loader other screens use is counted from the start
        // Each image loader runs one live thread with this name, so the count equals the number of
        // loaders.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && "Picasso-Dispatcher".equals(t.getName())).count();
    }

    private int likeIcon() {
        // Returns the resource id the like icon was created from, which tells the plain icon apart
        // from the pressed one.
        return shadowOf(((ImageView) view(R.id.ivLike)).getDrawable()).getCreatedFromResId();
    }

    private List<JsonObject> informed(String recId) {
        // Rows of envInformed for one event record. A like or report adds or updates a row there,
        // and the seed holds two rows for event 501.
        return server.store.where("envInformed", "evi_iRecId", recId);
    }

    private void openDetail(int row) {
        click(R.id.cvBtnListEvents);
        // Called only to force a layout, so that getChildAt(row) returns a view that can be
        // clicked.
        rows(R.id.rvEventList, R.id.tvEventDescription);
        ((RecyclerView) view(R.id.rvEventList)).getChildAt(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mapShowsMyMarkerAndTheNearbyEvents() {
        long loaders = picassoLoaders();
        open(true, 5);
        // The own marker's image and the four events' images come through one image loader.
        assertEquals(loaders + 1, picassoLoaders());
        List<Object> tags = tags();
        // Tag 0 is the phone's own UserDevice. Tags 1 to 4 are EventRecords in the order the
        // fragment added their markers.
        assertEquals("Ana Pérez", ((UserDevice) tags.get(0)).getUser());
        List<String> events = new ArrayList<>();
        for (Object tag : tags.subList(1, 5)) events.add(((EventRecord) tag).getRecIid());
        // The fragment adds event markers in this order, not sorted by id.
        // markerOpensTheDetailAndClosingReturnsToTheMap relies on marker 3 being event 503.
        assertEquals(List.of("501", "504", "503", "502"), events);
        assertEquals(-34.6051, map.getMarkers().get(1).getPosition().latitude, 1e-9);
        // A non-empty event list must not produce the "no info" toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutEventsOnlyMyMarkerAndTheToastOnTheShownTab() {
        // Deleting store rows 1 to 4 empties envEvents, so only the own marker remains and open
        // waits for a count of 1.
        for (int id = 1; id <= 4; id++) server.store.delete("envEvents", id);
        open(true, 1);
        // The empty-result toast appears only when the tab is visible. After the reset, loading
        // the same empty result on the hidden neighbour tab must stay silent.
        assertEquals(app.getString(R.string.no_info_to_show), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        open(false, 1);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutLocationPermissionTheTabIsBlank() {
        activity = HomeTabs.open(1);
        // The permission is denied after Home is open and before tab 7 is selected. The
        // environment page then has no view at all.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        HomeTabs.select(activity, 7);
        assertNull(HomeTabs.shown(activity).getView());
    }

    @Test
    public void listSortsByDistanceNewestOldestAndMineFirst() {
        open(true, 5);
        // Opening the list hides the map card.
        click(R.id.cvBtnListEvents);
        assertEquals(View.GONE, view(R.id.cvMap).getVisibility());
        // The default order is by distance, nearest first. The nearest event is 284 m away and
        // shown in metres, while the farthest is shown rounded to 2 km.
        assertEquals(List.of("Inseguridad", "Corte de luz", "Mascota perdida", "Accidente de tránsito"), rows(R.id.rvEventList, R.id.tvEventDescription));
        assertEquals("A 284 mts", rows(R.id.rvEventList, R.id.tvEventDistance).get(0));
        assertEquals("A 2 km", rows(R.id.rvEventList, R.id.tvEventDistance).get(3));
        click(R.id.ivFilter);
        assertEquals(View.VISIBLE, view(R.id.cvFilterListEvents).getVisibility());
        // Each radio-button click reorders the list at once: rbNuevo sorts newest first and
        // rbAntiguo oldest first.
        click(R.id.rbNuevo);
        assertEquals(List.of("2024-05-03T21:40:00", "2024-05-02T08:15:00", "2024-05-01T12:00:00", "2024-04-28T18:05:00"), rows(R.id.rvEventList, R.id.tvEventDate));
        click(R.id.rbAntiguo);
        assertEquals("Mascota perdida", rows(R.id.rvEventList, R.id.tvEventDescription).get(0));
        // Ticking cbMyGroup puts this account's events, 503 and 501, ahead of the others, and
        // keeps the chosen date order within each part. With oldest first, this gives 503, 501,
        // then the other two events from oldest to newest.
        click(R.id.cbMyGroup);
        assertEquals(List.of("Mascota perdida", "Inseguridad", "Corte de luz", "Accidente de tránsito"), rows(R.id.rvEventList, R.id.tvEventDescription));
        click(R.id.rbNuevo);
        assertEquals(List.of("Inseguridad", "Mascota perdida", "Accidente de tránsito", "Corte de luz"), rows(R.id.rvEventList, R.id.tvEventDescription));
        // Unticking restores the plain newest-first order across all four events.
        click(R.id.cbMyGroup);
        assertEquals(List.of("Inseguridad", "Accidente de tránsito", "Corte de luz", "Mascota perdida"), rows(R.id.rvEventList, R.id.tvEventDescription));
        // Accept only hides the filter card, because each option was already applied when it was
        // clicked.
        click(R.id.cvBtnAccept);
        assertEquals(View.GONE, view(R.id.cvFilterListEvents).getVisibility());
        click(R.id.btnCerrarListEvent);
        assertEquals(View.VISIBLE, view(R.id.cvMap).getVisibility());
    }

    @Test
    public void detailWithPicturesVideoAndAudio() throws InterruptedException {
        open(true, 5);
        openDetail(0);
        // The carousel becomes visible only once event 501's media has loaded, so the test waits
        // for it before reading the detail.
        TestBackend.idleUntilTimed(() -> view(R.id.cvCarrusel).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, view(R.id.cvDetailEvent).getVisibility());
        assertEquals("Inseguridad", text(R.id.tvAlarm));
        assertEquals("2024-05-03T21:40:00", text(R.id.tvDate));
        assertEquals("A 284 mts", text(R.id.tvDistanceEvent));
        assertEquals("Robo de celular en la parada del colectivo", text(R.id.tvObservaciones));
        // A count of 2 matches the two seeded envInformed rows for 501. The plain icon shows that
        // the current user has not liked the event yet.
        assertEquals("2", text(R.id.tvCountLike));
        assertEquals(R.drawable.icon_event_me_sirve, likeIcon());
        ViewPager2 pager = (ViewPager2) view(R.id.vpCarrusel);
        assertEquals(2, pager.getAdapter().getItemCount());
        // Position 1 has view type 1, the video holder; position 0 is the picture.
        assertEquals(1, pager.getAdapter().getItemViewType(1));
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // ViewPager2's first child is its internal RecyclerView, and the bound holder for position
        // 1 is reached through it.
        MediaCarouselAdapter.VideoViewHolder video = (MediaCarouselAdapter.VideoViewHolder) ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1);
        assertNotNull(video.player);
        // The video starts again where it was left, and a rebind releases the holder's old player.
        PlayerView playerView = video.itemView.findViewById(R.id.playerView);
        playerView.getPlayer().seekTo(3000);
        // Releasing saves the 3000 ms position, and initialize restores it on the new player.
        video.player.releaseSavingPosition();
        video.player.initialize(activity, playerView);
        assertEquals(3000, playerView.getPlayer().getCurrentPosition());
        // Captures the current player's playback thread before the rebind, so it can be checked
        // afterwards.
        Thread playback = ((ExoPlayer) playerView.getPlayer()).getPlaybackLooper().getThread();
        pager.getAdapter().onBindViewHolder(video, 1);
        // No longer alive within 2 s means the rebind released the holder's previous player.
        assertFalse(joined(playback));
        assertEquals(View.VISIBLE, view(R.id.flContainerAudio).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContainerAudio) instanceof AudioPlayerFragment);
        // The track counter shows the current index and the total number of audio rows for the
        // event.
        assertEquals("1/1", text(R.id.tvAmount));
        click(R.id.ivPlayPause);
        assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) view(R.id.ivPlayPause)).getDrawable()).getCreatedFromResId());

        click(R.id.ivCerrarDetailItem);
        assertEquals(View.VISIBLE, view(R.id.cvListEvents).getVisibility());
        // Closing the detail returns to the list and removes the audio player fragment from its
        // container.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.flContainerAudio));
        // An event without media or observations (504): no carousel, no player, no observations.
        openDetail(1);
        assertEquals("Corte de luz", text(R.id.tvAlarm));
        assertEquals(View.GONE, view(R.id.tvObservaciones).getVisibility());
        assertEquals(View.GONE, view(R.id.tvCountLike).getVisibility());
        // A condition that is always true gives one timed pass for pending loads to finish, before
        // checking that event 504's carousel stays hidden.
        TestBackend.idleUntilTimed(() -> true);
        assertEquals(View.GONE, view(R.id.cvCarrusel).getVisibility());
        assertEquals(View.GONE, view(R.id.flContainerAudio).getVisibility());
    }

    /**
     * Waits up to 2 s for the thread to end, then returns whether it is still running, despite the
     * method's name.
     */
    private static boolean joined(Thread thread) throws InterruptedException {
        thread.join(2000);
        return thread.isAlive();
    }

    @Test
    public void nextTrackReleasesThePlayingOne() {
        // A second MP3 row for event 501, so the player starts with "1/2" and can move on to the
        // next track.
        server.store.insert("envMedia", JsonParser.parseString("{\"recIid\":\"501\",\"type\":\"MP3\",\"file\":\"evento501_4.mp3\"}").getAsJsonObject());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/gallery/evento501_4.mp3"), new ShadowMediaPlayer.MediaInfo(125000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the code creates, in creation order. Index 0 plays track one
        // and index 1 plays track two.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        open(true, 5);
        openDetail(0);
        TestBackend.idleUntilTimed(() -> view(R.id.tvAmount) != null && "1/2".equals(text(R.id.tvAmount)));
        click(R.id.ivPlayPause);
        click(R.id.ivNext);
        assertEquals("2/2", text(R.id.tvAmount));
        // Skipping to the next track must move the first player to END, meaning it was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Home left and shown again: the track plays on tap.
        AudioPlayerFragment audio = (AudioPlayerFragment) HomeTabs.shown(activity).getParentFragmentManager().findFragmentById(R.id.flContainerAudio);
        // EMULATE makes calls in an illegal state behave as on a device instead of being silently
        // ignored. A player left unprepared by the pause and resume below would therefore not
        // pass.
        shadowOf(players.get(1)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Pausing and resuming the audio fragment is how the test simulates leaving Home and
        // returning. The tap afterwards must still start the second track.
        audio.onPause();
        audio.onResume();
        click(R.id.ivPlayPause);
        assertTrue(players.get(1).isPlaying());
    }

    @Test
    public void markerOpensTheDetailAndClosingReturnsToTheMap() {
        open(true, 5);
        // Marker 3 is event 503, per the marker order checked in
        // mapShowsMyMarkerAndTheNearbyEvents.
        map.getOnMarkerClickListener().onMarkerClick(map.getMarkers().get(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mascota perdida", text(R.id.tvAlarm));
        assertEquals(View.GONE, view(R.id.cvMap).getVisibility());
        click(R.id.ivCerrarDetailItem);
        assertEquals(View.VISIBLE, view(R.id.cvMap).getVisibility());
        // A detail opened from a marker returns to the map, not to the list.
        assertEquals(View.GONE, view(R.id.cvListEvents).getVisibility());
    }

    @Test
    public void likeThenUnlike() {
        open(true, 5);
        openDetail(0);
        // The first tap adds a third envInformed row, at index 2, carrying the user's id and name
        // and check type 0. It raises the count from 2 to 3 and switches to the pressed icon.
        click(R.id.cvLike);
        TestBackend.idleUntilTimed(() -> "3".equals(text(R.id.tvCountLike)));
        assertEquals(R.drawable.icon_event_me_sirve_press, likeIcon());
        JsonObject mine = informed("501").get(2);
        assertEquals(RenvaTroApplication.userId, Store.value(mine, "evi_iUsuario"));
        assertEquals("0", Store.value(mine, "evi_iCheckType"));
        assertEquals("Ana Pérez", Store.value(mine, "evi_cUsuarioNombre"));

        click(R.id.cvLike);
        TestBackend.idleUntilTimed(() -> "2".equals(text(R.id.tvCountLike)));
        assertEquals(R.drawable.icon_event_me_sirve, likeIcon());
        // The second tap updates that same row, found by its Id, to check 0 and check type -1
        // instead of deleting it. The count drops back to 2.
        mine = server.store.get("envInformed", Store.value(mine, "Id"));
        assertEquals("0", Store.value(mine, "evi_iCheck"));
        assertEquals("-1", Store.value(mine, "evi_iCheckType"));
    }

    @Test
    public void likeRefusedByTheServerShowsTheGenericError() {
        open(true, 5);
        openDetail(0);
        // Deleting store row 1 after the detail is open makes the server refuse the like. The
        // icon, count and envInformed rows must all stay as they were.
        server.store.delete("envEvents", 1);
        click(R.id.cvLike);
        TestBackend.idleUntilTimed(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.icon_event_me_sirve, likeIcon());
        assertEquals("2", text(R.id.tvCountLike));
        assertEquals(2, informed("501").size());
    }

    @Test
    public void reportWithAReasonIsConfirmedFor2Seconds() {
        open(true, 5);
        openDetail(0);
        click(R.id.cvReport);
        assertEquals(View.VISIBLE, view(R.id.cvReportEvent).getVisibility());
        // The info panel for a reason opens from its row and is closed by ivCerrarInfo before a
        // reason is chosen.
        click(R.id.llInfoContentInappropriate);
        assertEquals(View.VISIBLE, view(R.id.llReportInfo).getVisibility());
        click(R.id.ivCerrarInfo);
        click(R.id.rbInfoOfensiva);
        click(R.id.btnReport);
        // The button stays disabled while the report is being sent, so a second tap cannot send it
        // again.
        assertFalse(view(R.id.btnReport).isEnabled());
        // While the request is pending, tapping llReportEvent does not close the report card.
        click(R.id.llReportEvent);
        assertEquals(View.VISIBLE, view(R.id.cvReportEvent).getVisibility());
        TestBackend.idleUntilTimed(() -> view(R.id.tvEventCreated).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.llReportOptions).getVisibility());
        // Choosing the offensive-content reason stores the report as a new envInformed row with
        // check type 2.
        assertEquals("2", Store.value(informed("501").get(2), "evi_iCheckType"));
        // The confirmation stays up for 2000 ms. After that the card closes and the form resets to
        // the inappropriate-content reason with the button enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(View.GONE, view(R.id.cvReportEvent).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.llReportOptions).getVisibility());
        assertTrue(((android.widget.RadioButton) view(R.id.rbContenidoInapropiado)).isChecked());
        assertTrue(view(R.id.btnReport).isEnabled());
    }

    @Test
    public void reportRefusedShowsTheGenericErrorAndAllowsARetry() {
        open(true, 5);
        openDetail(0);
        click(R.id.cvReport);
        // The event is deleted after the report card is open, so the next send is refused.
        server.store.delete("envEvents", 1);
        click(R.id.btnReport);
        TestBackend.idleUntilTimed(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.generic_error), ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btnReport).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.llReportOptions).getVisibility());
        // With no request pending, tapping llReportEvent closes the card.
        click(R.id.llReportEvent);
        assertEquals(View.GONE, view(R.id.cvReportEvent).getVisibility());
    }

    private void addPhone(String imei, String name, String image, int group, String admin, String lat, String lon) {
        // The phone number is built from the name's length; a 12-character name gives 11124440000.
        // Config holds groupEnabled as a JSON object written inside a string property.
        JsonObject row = JsonParser.parseString("{\"CuentaId\":100,\"Telefono\":\"11" + name.length() + "4440000\",\"rec_tfechahora\":\"2024-05-03T20:00:00\"}").getAsJsonObject();
        row.addProperty("Imei", imei);
        row.addProperty("tel_cnombre", name);
        row.addProperty("usu_cimagen", image);
        row.addProperty("GrupoId", group);
        row.addProperty("Config", "{\"groupEnabled\":\"" + admin + "\"}");
        row.addProperty("gps_rLatitud", lat);
        row.addProperty("gps_rLongitud", lon);
        server.store.insert("smartpaniccuenta", row);
    }

    @Test
    public void groupMembersOnTheMapWithStripAndInfoCard() {
        addPhone("imei-carlos", "Carlos Gómez", "carlos.jpg", 5, "1", "-34.6200", "-58.4000");
        addPhone("imei-laura", "Laura Díaz", "laura.jpg", 5, "0", "", "");
        addPhone("imei-otro", "Otro Grupo", "otro.jpg", 6, "0", "-34.7", "-58.5");
        // The four rows are: one in group 5 with coordinates, one in group 5 without coordinates,
        // one in group 6, and one in group 5 with an empty Imei.
        addPhone("", "Sin teléfono", "", 5, "0", "-34.7", "-58.5");
        open(true, 5);
        assertEquals(View.VISIBLE, view(R.id.cvShowGroup).getVisibility());
        click(R.id.cvShowGroup);
        // Seven markers are the own marker, four events and the two group-5 phones that have an
        // Imei. The group-6 row and the row with no Imei get no marker. The strip lists those two
        // members and then the user.
        TestBackend.idleUntilTimed(() -> map.getMarkers().size() == 7 && view(R.id.cvGroupList).getVisibility() == View.VISIBLE);
        assertEquals(List.of("Carlos Gómez", "Laura Díaz", "Ana Pérez"), rows(R.id.rvUsersEnvironment, R.id.tvUserName));
        assertEquals(-34.6200, marker("Carlos Gómez").getPosition().latitude, 1e-9);
        // A member without coordinates is placed at the phone's own location.
        assertEquals(-34.6037, marker("Laura Díaz").getPosition().latitude, 1e-9);

        // Tapping a member's marker opens the info card and hides the member strip. Tapping the
        // same marker again closes the card.
        map.getOnMarkerClickListener().onMarkerClick(marker("Carlos Gómez"));
        assertEquals(View.VISIBLE, view(R.id.cvInfo).getVisibility());
        assertEquals("Carlos Gómez", text(R.id.tvNombre));
        assertEquals("2024-05-03T20:00:00", text(R.id.tvFecha));
        // The distance is measured from the phone's own location, about 2 km away here.
        assertEquals("A 2 km", text(R.id.tvDistance));
        assertEquals(View.GONE, view(R.id.cvGroupList).getVisibility());
        map.getOnMarkerClickListener().onMarkerClick(marker("Carlos Gómez"));
        assertEquals(View.GONE, view(R.id.cvInfo).getVisibility());

        ((RecyclerView) view(R.id.rvUsersEnvironment)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-34.6200, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        // A second tap on the group button removes the member markers, leaving the five markers
        // from before.
        click(R.id.cvShowGroup);
        TestBackend.idleUntilTimed(() -> map.getMarkers().size() == 5 && view(R.id.view_loading_text).getVisibility() == View.GONE);
        assertEquals(View.GONE, view(R.id.cvGroupList).getVisibility());
    }

    @Test
    public void groupButtonHiddenWhenTheAccountDoesNotShowGroups() {
        // groupViewEnabled is turned off in account 100's config before open, and the whole config
        // object is written back to the store.
        JsonObject config = server.store.get("accounts", 100).getAsJsonObject("config");
        config.addProperty("groupViewEnabled", 0);
        server.store.update("accounts", 100, JsonParser.parseString("{\"config\":" + config + "}").getAsJsonObject());
        open(true, 5);
        assertEquals(View.GONE, view(R.id.cvShowGroup).getVisibility());
    }

    @Test
    public void centreOnMeShareAScreenshotAndBackToHome() {
        open(true, 5);
        // The camera centres on the last known location at zoom 15.
        click(R.id.cvMyPos);
        assertEquals(-34.6037, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        // Sharing writes screenshot.jpg to the SmartPanics folder under the external files
        // directory. It then opens a chooser whose ACTION_SEND intent carries the image through
        // the app's provider authority.
        click(R.id.cvShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.renvatro.android.Security24.provider", stream.getAuthority());
        File shot = new File(app.getExternalFilesDir(null), "SmartPanics/screenshot.jpg");
        assertTrue(shot.length() > 0);
        assertNotNull(chooser.getStringExtra(Intent.EXTRA_TITLE));

        // cvEvents sends the Home pager back to position 0.
        click(R.id.cvEvents);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
