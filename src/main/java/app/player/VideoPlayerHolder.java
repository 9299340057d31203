/*
 * Wraps one ExoPlayer for a single video URI and picks a media source type from that URI.
 * initialize must run with a PlayerView before anything plays: it builds the player, attaches it,
 * sets the source, seeks to the stored position and leaves it paused. releaseSavingPosition
 * records the playback position before freeing the player, so the next initialize resumes there.
 * release frees the player and keeps the old position.
 */
package app.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaItem;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renvatro.android.Security24.R;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.google.android.exoplayer2.util.Util;

public class VideoPlayerHolder implements MediaSourceEventListener {

    private Uri uri;
    private SimpleExoPlayer player;
    private final DataSource.Factory dataSourceFactory;
    /**
     * Playback position in milliseconds, zero until releaseSavingPosition stores one.
     */
    private long position;

    public VideoPlayerHolder(Context context, Uri uri) {
        this.uri = uri;
        // Built once per holder and shared by every media source it creates; the user agent is
        // derived from the app name.
        this.dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(R.string.app_name)));
    }

    public void initialize(Context context, PlayerView playerView) {
        final DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);

        // Each call builds a new player and overwrites the field.
        player = new SimpleExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .build();

        playerView.setPlayer(player);

        MediaSource mediaSource = buildMediaSource(uri);

        // The stored position is handed to the player after the media source is set, because
        // setting the source resets the position to the start.
        player.setMediaSource(mediaSource);
        player.seekTo(position);
        player.prepare();
        // The player is prepared but paused until something sets playWhenReady to true.
        player.setPlayWhenReady(false);
    }

    /**
     * inferContentType reads the URI path extension: a .mpd path gives DASH and .m3u8 gives HLS.
     * An .mp4 path falls to other and is played progressively.
     */
    private MediaSource buildMediaSource(Uri uri) {
        // Any type other than DASH, SmoothStreaming, HLS or other (RTSP included) throws IllegalStateException.
        int type = Util.inferContentType(uri);
        MediaItem mediaItem = MediaItem.fromUri(uri);

        switch (type) {
            case C.CONTENT_TYPE_DASH:
                return new DashMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case C.CONTENT_TYPE_SS:
                return new SsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case C.CONTENT_TYPE_HLS:
                return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            case C.CONTENT_TYPE_OTHER:
                return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            // Clearing the field makes a second release a no-op.
            player = null;
        }
    }

    public void releaseSavingPosition() {
        if (player != null) {
            // Read before release, since the player cannot be queried afterwards.
            position = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

}
