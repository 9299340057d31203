/*
 * Opens AudioPlayerActivity on a recording URL whose playback is faked by ShadowMediaPlayer. Each
 * test first registers what the player will find at that URL. play() then starts the screen and
 * drains the main looper, so the status text already shows the result of preparing.
 */
package com.renvatro.android.smartpanicsNG.features.common.audioplayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.renvatro.android.Security24.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A recorded call plays from its URL; play/pause; a URL the player cannot read shows an error. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerActivityTest {

    private static Activity play(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlayerActivity.class)
                .putExtra(AudioPlayerActivity.EXTRA_FILE_URL, url).putExtra(AudioPlayerActivity.EXTRA_FILE_NAME, "grabacion-1.wav");
        Activity activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
        // Runs callbacks the shadow player posts to the main looper before any text is read.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void playsAndPausesTheRecording() {
        String url = "http://127.0.0.1:8080/grabaciones/grabacion-1.wav";
        // MediaInfo(45000, 0) gives a 45,000 ms recording with a preparation delay of 0, so it is
        // ready as soon as the looper is idled.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(45000, 0));
        Activity activity = play(url);
        assertEquals("grabacion-1.wav", text(activity, R.id.tvFileName));
        assertEquals("Reproduciendo", text(activity, R.id.tvStatus));
        // The single play/pause button toggles: one click pauses, and its label then offers
        // playing again.
        activity.findViewById(R.id.btnPlayPause).performClick();
        assertEquals("En pausa", text(activity, R.id.tvStatus));
        assertEquals("Reproducir", text(activity, R.id.btnPlayPause));
    }

    @Test
    public void anUnreadableRecordingShowsAnError() {
        String url = "http://127.0.0.1:8080/grabaciones/rota.wav";
        // addException makes setting this URL as the data source throw the IOException, which the
        // screen turns into its error status.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new java.io.IOException("not found"));
        assertEquals("No se pudo reproducir la grabación", text(play(url), R.id.tvStatus));
    }
}
