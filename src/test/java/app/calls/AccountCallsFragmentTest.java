/*
 * Checks the calls module. It has two lists: outbound calls in list and recorded calls in
 * listGrabadas. Tapping a recording starts AudioPlayerActivity with the recording's URL on the
 * test server. The test then builds that activity with the same intent against a shadow media
 * player and checks that it starts playing.
 */
package app.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.features.common.audioplayer.AudioPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The account's outbound and recorded calls; a recording plays in the audio player. */
@RunWith(RobolectricTestRunner.class)
public class AccountCallsFragmentTest {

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
    public void listsCallsAndPlaysARecording() {
        View view = AccountScreens.view(AccountScreens.open(server, "Llamadas"));
        RecyclerView outbound = view.findViewById(R.id.list);
        RecyclerView recorded = view.findViewById(R.id.listGrabadas);
        // Only the recorded list's adapter is waited on, and the outbound rows are read right
        // after, so both lists are expected to be filled by then.
        TestBackend.idleUntil(() -> recorded.getAdapter() != null);
        assertEquals(List.of("Ana Pérez | 5/3/2024 14:09:30 PM | 1155550000 Operador 1"), AccountScreens.rows(outbound));
        assertEquals(List.of("ROBO Llamada al titular | 5/3/2024 14:09:30 PM | Duración: 00:45"), AccountScreens.rows(recorded));

        recorded.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf((Activity) view.getContext()).getNextStartedActivity();
        String url = intent.getStringExtra(AudioPlayerActivity.EXTRA_FILE_URL);
        // The URL is the server's base URL plus the recording's path, so the player fetches from
        // the test backend.
        assertEquals(server.baseUrl() + "/grabaciones/grabacion-1.wav", url);
        // The shadow player needs info registered for this exact URL before it can prepare it. A
        // duration of 45000 ms matches the "00:45" shown in the row.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(45000, 0));
        Activity player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
        // Runs pending main-looper work so the player's preparation and start finish before the
        // status is read.
        ShadowLooper.idleMainLooper();
        assertEquals("grabacion-1.wav", ((TextView) player.findViewById(R.id.tvFileName)).getText().toString());
        assertEquals("Reproduciendo", ((TextView) player.findViewById(R.id.tvStatus)).getText().toString());
    }

    @Test
    public void serverErrorShowsToast() {
        AccountScreens.open(server, "Cuenta Demo", "Llamadas", true);
        AccountScreens.connectionErrorToast();
    }
}
