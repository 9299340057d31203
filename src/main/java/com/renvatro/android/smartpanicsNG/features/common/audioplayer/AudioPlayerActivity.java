/*
 * One MediaPlayer per screen is prepared asynchronously from the intent URL. The prepared callback
 * sets the flag and starts playback through togglePlayback. The completion and error callbacks
 * reset the status and the button label to play. Until preparation ends, the flag makes taps do
 * nothing.
 */
package com.renvatro.android.smartpanicsNG.features.common.audioplayer;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.Security24.R;

import java.io.IOException;

/** Plays one recording from its URL (EXTRA_FILE_URL), titled with its file name; play/pause and close. */
public class AudioPlayerActivity extends AppCompatActivity {

    public static final String EXTRA_FILE_URL = "com.renvatro.android.Security24.audioFileUrl";
    public static final String EXTRA_FILE_NAME = "com.renvatro.android.Security24.audioFileName";

    private final MediaPlayer player = new MediaPlayer();
    private TextView statusView;
    private Button playPauseButton;
    private boolean prepared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player_activity);
        ((TextView) findViewById(R.id.tvFileName)).setText(getIntent().getStringExtra(EXTRA_FILE_NAME));
        statusView = findViewById(R.id.tvStatus);
        playPauseButton = findViewById(R.id.btnPlayPause);
        playPauseButton.setOnClickListener(v -> togglePlayback());
        findViewById(R.id.btnCloseView).setOnClickListener(v -> finish());
        player.setOnPreparedListener(mp -> {
            prepared = true;
            togglePlayback();
        });
        player.setOnCompletionListener(mp -> show(R.string.audio_finished, R.string.audio_play));
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        player.setOnErrorListener((mp, what, extra) -> {
            show(R.string.audio_error, R.string.audio_play);
            return true;
        });
        show(R.string.audio_loading, R.string.audio_play);
        try {
            player.setDataSource(getIntent().getStringExtra(EXTRA_FILE_URL));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            show(R.string.audio_error, R.string.audio_play);
        }
    }

    private void togglePlayback() {
        if (!prepared) return;
        // After completion isPlaying is false, so a tap calls start again, which replays from the
        // beginning.
        if (player.isPlaying()) {
            player.pause();
            show(R.string.audio_paused, R.string.audio_play);
        } else {
            player.start();
            show(R.string.audio_playing, R.string.audio_pause);
        }
    }

    private void show(int status, int button) {
        statusView.setText(status);
        playPauseButton.setText(button);
    }

    @Override
    protected void onDestroy() {
        // release frees the player in any state, prepared or not.
        player.release();
        super.onDestroy();
    }
}
