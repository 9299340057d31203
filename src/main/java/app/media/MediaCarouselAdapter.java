/*
 * Feeds a RecyclerView carousel from a list of URL strings, showing each entry as either an image
 * or a video. getItemViewType picks the type from the string's suffix, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder passes the string to that holder: Glide loads images,
 * and a VideoPlayerHolder plays videos. Each video holder keeps its player in a public field,
 * which both loadVideo and onViewRecycled release.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.player.VideoPlayerHolder;

import com.google.android.exoplayer2.ui.PlayerView;
import com.renvatro.android.Security24.R;

import java.util.ArrayList;

public class MediaCarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied. Every position indexes it directly, so a null entry throws in
     * getItemViewType when endsWith is called.
     */
    private ArrayList<String> items;


    public MediaCarouselAdapter(Context context, ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The suffix test is case-sensitive and exact. "clip.mp4" gives 1, but "clip.MP4" or
        // "clip.mp4?x=1" gives 0 and is loaded as an image.
        String item = items.get(position);
        if (item.endsWith(".mp4")) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The type numbers must match getItemViewType's return values; any other value throws.
        if (viewType == 0) {
            // ViewHolder para imágenes
            View imageView = inflater.inflate(R.layout.item_image_carrusel_environment, parent, false);
            return new ImageViewHolder(imageView);
        } else if (viewType == 1) {
            // ViewHolder para videos
            View videoView = inflater.inflate(R.layout.item_video_carrusel_environment, parent, false);
            return new VideoViewHolder(videoView);
        } else {
            throw new IllegalArgumentException("Tipo de vista desconocido");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        String item = items.get(position);

        // The holder's view type is the one it was created with, which equals
        // getItemViewType(position) for this position, so each cast matches the holder's class.
        switch (holder.getItemViewType()) {
            case 0:
                ((ImageViewHolder) holder).loadImage(item);
                break;
            case 1:
                ((VideoViewHolder) holder).loadVideo(item);
                break;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // A recycled video holder gives up its player; the next bind builds a new one.
        if (holder instanceof VideoViewHolder && ((VideoViewHolder) holder).player != null) {
            ((VideoViewHolder) holder).player.release();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        public ImageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
        }

        public void loadImage(String imageUrl) {
            // The string goes to Glide unchanged. A rebound holder reuses the same ImageView, so
            // the new load targets the view the old one used.
            com.bumptech.glide.Glide.with(itemView).load(imageUrl).into(imageView);
        }
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        private final PlayerView playerView;
        /**
         * Null until the first loadVideo. It is public so the adapter can release it in
         * onViewRecycled.
         */
        public VideoPlayerHolder player;
        public VideoViewHolder(View itemView) {
            super(itemView);
            playerView = itemView.findViewById(R.id.playerView);
        }

        /**
         * Every bind, including a rebind of a recycled holder, releases the previous player and
         * builds a new one for the URL.
         */
        public void loadVideo(String videoUrl) {
            if (player != null) {
                player.release();
            }
            // Configura el ExoPlayer con la URL del video
            player = new VideoPlayerHolder(playerView.getContext(), Uri.parse(videoUrl));
            // Building the player and attaching it are separate steps; the player is only bound to
            // playerView here. Uri.parse does not check the URL, so a malformed string only fails
            // once playback starts.
            player.initialize(playerView.getContext(), playerView);
        }
    }


}
