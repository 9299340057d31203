package app.player;

import a5.d2_2;
import a5.f1_2;

import android.content.Context;
import android.net.Uri;

import c6.c0_2;
import c6.i0_2;
import c6.u_2;

import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.renvatro.android.Security24.R;

import v6.f_2;

import y6.k_2;
import y6.s_2;

import z6.o0_2;

/**
 * Keeps one player for a fixed URI. The position survives releaseSavingPosition, so the next
 * initialize starts from it.
 */
public class VideoPlayerHolder implements c0_2 {

    private Uri uri;
    private d2_2 player;
    private final k_2.a_2 dataSourceFactory;
    /**
     * This is 0 until releaseSavingPosition runs, so the first initialize always starts at the
     * beginning.
     */
    private long position;

    public VideoPlayerHolder(Context context, Uri uri) {
        this.uri = uri;
        this.dataSourceFactory = new s_2(context, o0_2.j0(context, context.getString(R.string.app_name)));
    }

    public void initialize(Context context, PlayerView playerView) {
        final f_2 trackSelector = new f_2(context);

        player = new d2_2.b_2(context)
                .x(trackSelector)
                .w();

        playerView.setPlayer(player);

        u_2 mediaSource = buildMediaSource(uri);

        // The stored position is handed to the player before the media source is set.
        player.Y(position);
        player.M0(mediaSource);
        player.f();
        player.v(false);
    }

    private u_2 buildMediaSource(Uri uri) {
        // Any type other than 0 to 3 throws IllegalStateException.
        int type = o0_2.l0(uri);
        f1_2 mediaItem = f1_2.b(uri);

        // Content type picks the source: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 any other stream
        switch (type) {
            case 0:
                return new DashMediaSource.Factory(dataSourceFactory).a(mediaItem);
            case 1:
                return new SsMediaSource.Factory(dataSourceFactory).a(mediaItem);
            case 2:
                return new HlsMediaSource.Factory(dataSourceFactory).a(mediaItem);
            case 3:
                return new i0_2.b_2(dataSourceFactory).a(mediaItem);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    /**
     * Both release methods clear the player, so a second call does nothing. This one leaves the
     * stored position unchanged.
     */
    public void release() {
        if (player != null) {
            player.I0();
            player = null;
        }
    }

    public void releaseSavingPosition() {
        if (player != null) {
            // The position is read while the player still exists, because it is set to null right
            // after.
            position = player.z();
            player.I0();
            player = null;
        }
    }

}
