/*
 * Binding a tile first clears what it showed before. It then either loads one snapshot image or
 * starts a new ExoPlayer in a fresh VideoView. Every VideoView started stays in videoViews until
 * its tile is rebound or pauseVideos runs, so the host screen must call pauseVideos when it
 * leaves. The view type given at construction sets how many tiles share the screen width, and so
 * each tile's height. The progress and retry views are toggled by player callbacks or by the
 * snapshot result.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.util.Util;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.domain.video.VideoChannel;
import com.renvatro.android.smartpanicsNG.domain.video.VideoView;

import java.util.ArrayList;
import java.util.List;

import app.device.BitmapLoader;

/**
 * One tile per camera of a group: a list (view type 1) or a grid (2, 3). Video streams play in a
 * VideoView; a D-Guard camera gives JPEG snapshots, fetched with its Basic credentials. A failed
 * stream or snapshot shows the tile's retry button.
 */
public class VideoGridAdapter extends RecyclerView.Adapter<VideoGridAdapter.Tile> {

    private final Activity activity;
    private final ArrayList<VideoChannel> channels;
    private final int viewType;
    /**
     * Holds the VideoViews still playing. onBindViewHolder removes a tile's old one, and
     * pauseVideos empties the list.
     */
    private final List<VideoView> videoViews = new ArrayList<>();

    public VideoGridAdapter(Activity activity, ArrayList<VideoChannel> channels, int viewType) {
        this.activity = activity;
        this.channels = channels;
        this.viewType = viewType;
    }

    @NonNull
    @Override
    public Tile onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        return new Tile(LayoutInflater.from(activity).inflate(R.layout.item_video_grid, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Tile tile, int position) {
        VideoChannel channel = channels.get(position);
        tile.name.setText(channel.getName());
        // A tile is three quarters as high as its column is wide, and the column is the screen
        // width split across viewType columns; Math.max keeps 0 from dividing. E.g. 1080 px and
        // viewType 2: 1080 / 2 = 540, 540 * 3 = 1620, 1620 / 4 = 405 px.
        tile.frame.getLayoutParams().height = activity.getResources().getDisplayMetrics().widthPixels / Math.max(viewType, 1) * 3 / 4;
        // A recycled tile may still hold the VideoView of its previous channel, and it is stopped
        // here before the views are removed. Only views still listed in videoViews are stopped, so
        // one already stopped by pauseVideos is not stopped twice.
        for (int i = 0; i < tile.frame.getChildCount(); i++) {
            if (tile.frame.getChildAt(i) instanceof VideoView && videoViews.remove(tile.frame.getChildAt(i))) {
                ((VideoView) tile.frame.getChildAt(i)).stopCam();
            }
        }
        tile.frame.removeAllViews();
        tile.retry.setVisibility(View.GONE);
        tile.progress.setVisibility(View.VISIBLE);
        // A snapshot camera gets no player: retry reloads the image, and binding ends here.
        if (channel.getCameraType() == VideoChannel.TYPE_DGUARD) {
            tile.retry.setOnClickListener(v -> snapshot(tile, channel));
            snapshot(tile, channel);
            return;
        }
        VideoView video = new VideoView(activity);
        video.setUseController(false);
        tile.frame.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoViews.add(video);
        // Each bind creates a new player; because playWhenReady is set below, it plays as soon as
        // it is prepared.
        ExoPlayer player = new ExoPlayer.Builder(activity).build();
        video.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The spinner hides once playback is ready; only an error or a retry changes it
                // again.
                if (state == Player.STATE_READY) {
                    tile.progress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                tile.progress.setVisibility(View.GONE);
                tile.retry.setVisibility(View.VISIBLE);
            }
        });
        // Retry hides the button, shows progress and prepares the same player with the same source
        // again.
        tile.retry.setOnClickListener(v -> {
            tile.retry.setVisibility(View.GONE);
            tile.progress.setVisibility(View.VISIBLE);
            player.prepare();
        });
        // A null stream is passed as an empty string, so fromUri is never given null.
        player.setMediaSource(source(MediaItem.fromUri(channel.getStream() == null ? "" : channel.getStream())));
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /**
     * The stream's own source type where this build has one; otherwise (RTSP: ExoPlayer's RTSP
     * module is not among the app's libraries) a progressive source, whose failure the player reports.
     */
    private MediaSource source(MediaItem item) {
        DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(activity);
        // inferContentType reads the URI's extension or scheme, e.g. a path ending in .m3u8 gives
        // the HLS type. A source of that type is built only if the factory lists the type as
        // supported.
        int type = Util.inferContentType(item.localConfiguration.uri);
        for (int supported : factory.getSupportedTypes()) {
            if (supported == type) {
                return factory.createMediaSource(item);
            }
        }
        return new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(activity)).createMediaSource(item);
    }

    private void snapshot(Tile tile, VideoChannel channel) {
        tile.retry.setVisibility(View.GONE);
        tile.progress.setVisibility(View.VISIBLE);
        // A null image shows the retry button; otherwise the image replaces whatever the frame
        // held.
        new BitmapLoader(image -> {
            tile.progress.setVisibility(View.GONE);
            tile.retry.setVisibility(image == null ? View.VISIBLE : View.GONE);
            if (image != null) {
                ImageView view = new ImageView(activity);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                view.setImageBitmap(image);
                tile.frame.removeAllViews();
                tile.frame.addView(view);
            }
        }) {
            @Override
            protected String token() {
                // The loader's token() is overridden so the snapshot request carries the channel's
                // credentials after the Basic prefix.
                return "Basic " + channel.getDGuardAuth();
            }
        }.execute(channel.getStream());
    }

    @Override
    public int getItemCount() {
        // A null channel list counts as empty.
        return channels == null ? 0 : channels.size();
    }

    /** Stops and releases every player this adapter started. */
    public void pauseVideos() {
        for (VideoView video : videoViews) {
            video.stopCam();
        }
        // The list is cleared so a later bind does not stop these views again.
        videoViews.clear();
    }

    static class Tile extends RecyclerView.ViewHolder {
        final TextView name;
        final FrameLayout frame;
        final View progress;
        final View retry;

        Tile(View view) {
            super(view);
            name = view.findViewById(R.id.tvVideoName);
            frame = view.findViewById(R.id.flVideo);
            progress = view.findViewById(R.id.pbVideo);
            retry = view.findViewById(R.id.btnRetryVideo);
        }
    }
}
