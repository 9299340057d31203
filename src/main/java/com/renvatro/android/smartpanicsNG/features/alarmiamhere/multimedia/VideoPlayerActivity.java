/*
 * Builds an ExoPlayer per screen and attaches it to playerView. It loads the intent URL as one
 * media item, prepares it, and starts playback as soon as it is ready. Subclasses reuse the
 * protected player and playerView after calling super.onCreate.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renvatro.android.Security24.R;

/** Plays the attachment at EXTRA_MULTI_URL (a video) with the player's controls; the close button ends the screen. */
public class VideoPlayerActivity extends AppCompatActivity {

    protected ExoPlayer player;
    protected PlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimedia_player);
        findViewById(R.id.btnCerrar).setOnClickListener(v -> finish());
        playerView = findViewById(R.id.playerView);
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(getIntent().getStringExtra("EXTRA_MULTI_URL")));
        player.prepare();
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy, so the player's resources do not outlive the activity.
        player.release();
        super.onDestroy();
    }
}
