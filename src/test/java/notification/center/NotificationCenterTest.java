/*
 * Drives Home's menu in Robolectric against the test backend and checks the notification centre
 * screens: entry badges, inbox, polls, chats, the I-am-here list and detail, and technical
 * service. Every test starts a fresh backend, and the first menu() call opens Home on tab 0 and
 * keeps it for the rest of that test. The helpers click a view and then drain the main looper, and
 * they wait with TestBackend.idleUntil for replies from the background threads. set() changes one
 * field of a stored record so that a test can switch what counts as pending. serverDown() stops
 * and restarts the backend on the same port to cause failed loads.
 */
package notification.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.AudioActivity;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.ImageViewActivity;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.MultimediaListActivity;
import com.renvatro.android.smartpanicsNG.features.chat.ChatActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.service.impl.ChatService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import session.Session;
import testsupport.Enrolment;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** The notification centre, its counting, and technical service opened from Home's menu. */
@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    private BackendServer server;
    private HomeActivity home;

    @Before
    public void setUp() {
        server = TestBackend.start();
        RenvaTroApplication.testMode = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens Home lazily, on its first use in a test, then opens the navigation menu and taps the
     * given entry.
     */
    private void menu(int entry) {
        if (home == null) {
            home = HomeTabs.open(0);
        }
        home.findViewById(R.id.button_nav_view).performClick();
        tap(entry);
    }

    /**
     * Clicks and then idles the main looper, so fragment transactions and posted work finish
     * before the test reads the views.
     */
    private void tap(int id) {
        home.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        // Leaves the current screen the way the back key does, through the fragment back stack.
        home.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fragment now shown in the Home content frame, or null when the menu opened nothing.
     */
    private Fragment inFrame() {
        return home.getSupportFragmentManager().findFragmentById(R.id.flFunciones);
    }

    /**
     * isShown also needs every ancestor to be visible, so a view inside a hidden container counts
     * as not shown. A missing view also counts as not shown.
     */
    private boolean shown(int id) {
        View v = home.findViewById(id);
        return v != null && v.isShown();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits until the list is shown and holds exactly this many row views, so a list that is still
     * loading or only partly bound does not pass.
     */
    private RecyclerView rows(int id, int count) {
        TestBackend.idleUntil(() -> shown(id) && ((RecyclerView) home.findViewById(id)).getChildCount() == count);
        return home.findViewById(id);
    }

    /**
     * Updates only the given key on the backend record. Gson turns the value into JSON, so
     * Booleans, numbers and strings keep their types.
     */
    private void set(String collection, Object id, String key, Object value) {
        JsonObject change = new JsonObject();
        change.add(key, new Gson().toJsonTree(value));
        server.store.update(collection, id, change);
    }

    private int icon() {
        // Reads the resource id the notification icon's drawable was loaded from, which tells the
        // lit icon from the plain one.
        return shadowOf(((ImageView) home.findViewById(R.id.imgNotifCenter)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Asks Home to recount the pending items, then waits until the icon changes to the expected
     * drawable.
     */
    private void refreshed(int drawable) {
        HomeActivity.refreshNotifBadge();
        TestBackend.idleUntil(() -> icon() == drawable);
    }

    /**
     * Keeps the port, so a restart serves the same base URL the app already uses.
     */
    private void serverDown(boolean down) throws Exception {
        int port = server.getPort();
        if (down) {
            server.stop();
        } else {
            server.start(port);
        }
    }

    @Test
    public void entriesShowTheirBadgesAndMessagesOpenTheInbox() {
        menu(R.id.llNotifCenter);
        // The three badges appear only after the counts come back from the backend.
        TestBackend.idleUntil(() -> shown(R.id.tvMessageAvailable) && shown(R.id.tvSurveyAvailable) && shown(R.id.tvChatAvailable));
        assertEquals("Chat", text(R.id.tvChat));
        // The I-am-here entry is hidden by default, while its detail entry shows the default
        // label.
        assertFalse(shown(R.id.llEstoyAqui));
        assertEquals("Estoy aquí", text(R.id.tvEstoyAquiD));
        tap(R.id.llMessage);
        assertEquals("Corte de energía", text(rows(R.id.rvMessages, 2).getChildAt(0), R.id.labelName));
    }

    @Test
    public void eachPendingSourceLightsTheIcons() {
        menu(R.id.llNotifCenter);
        // The seed data starts with pending items, so the centre icon is lit. The three changes
        // that follow clear the read inbox message, chat 1 and enrollment 31.
        TestBackend.idleUntil(() -> icon() == R.drawable.ic_centro_not_on);
        set("inbox", 1, "read", true);
        set("chats", 1, "status", 0);
        set("enrollments", 31, "enr_estado", "1");
        // With nothing left pending the icon turns plain, while the menu button keeps its own
        // drawable.
        refreshed(R.drawable.ic_centro_not);
        assertEquals(R.drawable.menu, shadowOf(((ImageView) home.findViewById(R.id.button_nav_view)).getDrawable()).getCreatedFromResId());
        set("chats", 2, "status", 1);
        refreshed(R.drawable.ic_centro_not_on);
        set("chats", 2, "status", 0);
        refreshed(R.drawable.ic_centro_not);
        set("enrollments", 31, "enr_estado", "0");
        refreshed(R.drawable.ic_centro_not_on);
    }

    @Test
    public void pollArrivingOnRefreshOpensItsPageAndClosesBackToTheList() throws Exception {
        set("enrollments", 31, "enr_estado", "1");
        menu(R.id.llNotifCenter);
        tap(R.id.llSurveys);
        TestBackend.idleUntil(() -> shown(R.id.cvNoPolls));
        set("enrollments", 31, "enr_estado", "0");
        // SwipeRefreshLayout keeps its listener in a private field, so the test reads it by
        // reflection and calls onRefresh as a pull-down gesture would.
        java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(inFrame().requireView().findViewById(R.id.swipeContainer))).onRefresh();
        RecyclerView list = rows(R.id.listPolls, 1);
        assertFalse(shown(R.id.cvNoPolls));
        // The poll title is shortened to a fixed length and ends in "...".
        assertEquals("Encuesta de satisfacción del servicio de monit...", text(list.getChildAt(0), R.id.text1));
        assertEquals("05/03/2026 14:07", text(list.getChildAt(0), R.id.text3));
        list.getChildAt(0).performClick();
        assertTrue(shown(R.id.cvWebView));
        assertFalse(shown(R.id.listPolls));
        String url = shadowOf((android.webkit.WebView) home.findViewById(R.id.wbEncuestas)).getLastLoadedUrl();
        // The poll page URL carries the enrollment id, the device IMEI and the session token.
        assertTrue(url, url.contains("/handler/EncuestaHTML?Id=31&imei=357715081358766&oauth_token=" + Session.getToken()));
        // Closing the page brings the same one-row list back and hides the web view.
        tap(R.id.btnCerrar);
        rows(R.id.listPolls, 1);
        assertFalse(shown(R.id.cvWebView));
    }

    @Test
    public void chatsRunTheServiceWhileShownInHomeAndInTheirActivity() {
        menu(R.id.llNotifCenter);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        tap(R.id.llChat);
        // Opening the chat list must start ChatService.
        assertTrue(app.getAllStartedServices().stream().anyMatch(i -> ChatService.class.getName().equals(i.getComponent().getClassName())));
        RecyclerView list = rows(R.id.rvChatsList, 2);
        assertEquals("Central de monitoreo", text(list.getChildAt(0), R.id.tvChatName));
        assertFalse(shown(R.id.cvNoChats));
        back();
        List<Intent> sent = app.getBroadcastIntents();
        // Leaving the chat list must send ChatService.ACTION_STOP as the last broadcast.
        assertEquals(ChatService.ACTION_STOP, sent.get(sent.size() - 1).getAction());

        // Once both chats are deleted, ChatActivity shows its empty card and hides its back
        // button.
        server.store.delete("chats", 1);
        server.store.delete("chats", 2);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        TestBackend.idleUntil(() -> chat.findViewById(R.id.cvNoChats).isShown());
        assertFalse(chat.findViewById(R.id.btnVolver).isShown());
    }

    @Test
    public void j62j63EventOpensItsDetailWithMapAndAttachments() {
        menu(R.id.llNotifCenter);
        tap(R.id.llEstoyAquiD);
        RecyclerView list = rows(R.id.list_eventos_aqui, 2);
        assertEquals("Juan Pérez", text(list.getChildAt(0), R.id.row_evento_txt_name));
        assertEquals("05-03-2026 18:30:00", text(list.getChildAt(0), R.id.row_evento_txt_datetime));
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestBackend.idleUntil(() -> shown(R.id.lay_main));
        assertEquals("Juan Pérez", text(R.id.labelTitle));
        assertEquals("05-03-2026 18:30:00", text(R.id.labelDate));
        assertTrue(shown(R.id.act_event_estaqui_web_msg));
        assertTrue(shown(R.id.lay_multi));
        // The seeded event has no video, so that button is disabled while audio and images stay
        // enabled.
        assertFalse(home.findViewById(R.id.btn_video).isEnabled());
        SupportMapFragment map = (SupportMapFragment) inFrame().getChildFragmentManager().findFragmentById(R.id.mapImHereDetail);
        GoogleMap[] gm = new GoogleMap[1];
        // The map is only reached through the async callback, so a one-slot array captures it. The
        // test then waits until a marker has been placed.
        map.getMapAsync(g -> gm[0] = g);
        TestBackend.idleUntil(() -> gm[0] != null && !gm[0].getMarkers().isEmpty());
        assertEquals(-34.6037, gm[0].getMarkers().get(0).getPosition().latitude, 1e-6);
        // The circle radius comes from the event's accuracy in meters.
        assertEquals(30.0, gm[0].getCircles().get(0).getRadius(), 1e-6);
        tap(R.id.btn_audio);
        Intent audio = shadowOf(home).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
        // The audio URL is built from the backend base URL, the event id and the file name.
        assertEquals(server.baseUrl() + "/Gallery/EstoyAqui/41/audio1.mp3", audio.getStringExtra("EXTRA_MULTI_URL"));
        tap(R.id.btn_img);
        Intent images = shadowOf(home).getNextStartedActivity();
        assertEquals(MultimediaListActivity.class.getName(), images.getComponent().getClassName());
        // Both image attachments are passed as one serializable list. The first is then opened
        // through MultimediaListActivity and ImageViewActivity.
        assertEquals(2, ((ArrayList<?>) images.getSerializableExtra("EXTRA_MULTI_URL")).size());
        MultimediaListActivity browser = Robolectric.buildActivity(MultimediaListActivity.class, images).setup().get();
        shadowOf((ListView) browser.findViewById(R.id.listMultimedia)).performItemClick(0);
        ImageView picture = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get().findViewById(R.id.ivImage);
        // The timed wait gives the image load enough real and looper time to finish.
        TestBackend.idleUntilTimed(() -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth()); // the seed's foto1.jpg is 48×32
        assertEquals(32, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
    }

    /** Lets the replies and pictures under way arrive (Picasso's batches wait on the looper's clock). */
    private void settle() throws InterruptedException {
        // Makes 50 rounds of 20 ms of real sleep plus 20 ms of looper time, about one second of
        // each. Replies on background threads and Picasso batches waiting on the looper clock can
        // both land in that time.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void iAmHereScreensLeftEarlyOrTurnedTwiceDoNotCrash() throws Exception {
        // Gives account 100 a user record with a picture, so the detail also starts loading the
        // sender's picture.
        JsonObject sender = new JsonObject();
        sender.addProperty("usu_iid", "8");
        sender.addProperty("usu_iidcuenta", "100");
        sender.addProperty("usu_cimagen", "foto1.jpg");
        server.store.insert("smartpaniccuenta", sender);
        menu(R.id.llNotifCenter);
        tap(R.id.llEstoyAquiD);
        rows(R.id.list_eventos_aqui, 2).getChildAt(0).performClick();
        // The detail fragment is committed and then popped right away, while its event request is
        // still running.
        home.getSupportFragmentManager().executePendingTransactions();
        home.getSupportFragmentManager().popBackStackImmediate(); // left before the event arrives
        settle();
        rows(R.id.list_eventos_aqui, 2).getChildAt(0).performClick();
        TestBackend.idleUntil(() -> shown(R.id.lay_main));
        GoogleMap[] gm = new GoogleMap[1];
        ((SupportMapFragment) inFrame().getChildFragmentManager().findFragmentById(R.id.mapImHereDetail)).getMapAsync(g -> gm[0] = g);
        TestBackend.idleUntil(() -> gm[0] != null && !gm[0].getMarkers().isEmpty());
        home.getSupportFragmentManager().popBackStackImmediate(); // left before the sender's picture arrives
        settle();
        // Re-opens the detail and recreates Home twice. The list stays in the back stack without a
        // view, and it must survive the late replies and both restarts.
        rows(R.id.list_eventos_aqui, 2).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.recreate(); // turned: the list waits in the back stack without its view
        shadowOf(Looper.getMainLooper()).idle();
        home.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void modulesHideEntriesEmptyListsShowTheirCardsAndFailedLoadsOfferRetry() throws Exception {
        // The modules switch chat off and relabel I-am-here. The test expects the label shown with
        // its first letter upper-cased.
        Enrolment.modules(server, "chat", 0, "hereIAmLabel", "aviso de llegada");
        set("enrollments", 31, "enr_estado", "1");
        menu(R.id.llNotifCenter);
        // Both the chat entry and the I-am-here detail entry are hidden by the modules.
        assertFalse(shown(R.id.llChat) || shown(R.id.llEstoyAquiD));
        assertEquals("Aviso de llegada", text(R.id.tvEstoyAqui));
        tap(R.id.llSurveys);
        TestBackend.idleUntil(() -> shown(R.id.cvNoPolls));
        // An empty list that loaded shows the no-polls card, not the retry view.
        assertFalse(shown(R.id.layout_retry));
        back();
        serverDown(true);
        tap(R.id.llSurveys);
        // With the backend stopped, the poll list shows retry and hides its loading view.
        TestBackend.idleUntil(() -> shown(R.id.layout_retry));
        assertFalse(shown(R.id.layout_loading));
        back();
        tap(R.id.llEstoyAqui);
        TestBackend.idleUntil(() -> shown(R.id.view_retry));
        assertFalse(shown(R.id.cvList));
        // After the restart, the retry button reloads the I-am-here list in place with both
        // events.
        serverDown(false);
        tap(R.id.btn_retry);
        rows(R.id.list_eventos_aqui, 2);
    }

    @Test
    public void technicalServiceOffersTheFormAndTheAccountKindsOfTheFlags() {
        // With mobileAccounts set to 0, the mobile accounts entry is hidden.
        Enrolment.modules(server, "mobileAccounts", 0);
        menu(R.id.llServicioTecnico);
        assertEquals("Servicio técnico", text(R.id.tvTitle));
        assertFalse(shown(R.id.viewComptesMobiles));
        tap(R.id.viewSmartPanics);
        // The panic service form gets the logged-in account id as its idCuenta argument.
        assertEquals("100", inFrame().getArguments().getString("idCuenta"));
        back();
        tap(R.id.viewVideo);
        // The video entry loads a list, which shows its no-accounts card when there are no
        // accounts.
        TestBackend.idleUntil(() -> shown(R.id.cvNoAccounts));
        back();
        tap(R.id.viewComptesFixes);
        ListView accounts = inFrame().requireView().findViewById(R.id.listCuentas);
        TestBackend.idleUntil(() -> accounts.getAdapter() != null);
        assertEquals(2, accounts.getCount());
        // Each row reads as the account code, " - " and the account name.
        assertEquals("0201 - Casa central", accounts.getItemAtPosition(0));
        shadowOf(accounts).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the second account opens the request form, titled with the request_service_title
        // string followed by that account's name.
        assertEquals(home.getString(R.string.request_service_title) + "Depósito", text(inFrame().getView(), R.id.tvTitle));
    }

    @Test
    public void greyTechnicalServiceEntryOpensNothing() {
        // With technicalService at 2 the entry stays shown but greyed, and with commands at 0 the
        // commands entry is hidden.
        Enrolment.modules(server, "technicalService", 2, "commands", 0);
        menu(R.id.llServicioTecnico);
        assertTrue(shown(R.id.llServicioTecnico));
        assertFalse(shown(R.id.llComandos));
        assertEquals(home.getColor(R.color.darkGrayRenvaTro), ((TextView) home.findViewById(R.id.tvServicioTecnico)).getCurrentTextColor());
        // Tapping the grey entry leaves the content frame empty.
        assertEquals(null, inFrame());
    }
}
