/*
 * Shows a small player for a list of audio URI strings passed in through the fragment arguments,
 * loading one track at a time into a single MediaPlayer. newInstance stores the list under
 * "audios" and onCreate reads it back. onViewCreated then binds the views, wires the buttons and
 * loads the entry at currentIndex. The previous and next handlers move currentIndex and reload the
 * player, but only togglePlayback starts sound. While a track plays, progressHandler re-posts
 * progressUpdater once a second to move the seek bar and the time label; pausing removes that
 * post, and onDestroy releases the player.
 */
package audio;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;

import java.util.ArrayList;

public class AudioPlayerFragment extends Fragment {

    /**
     * Track URI strings in play order; each is passed to Uri.parse when its index is loaded.
     */
    private ArrayList<String> audioList = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private ImageView playPauseButton, previousButton, nextButton;
    private ProgressBar loadingProgress;
    private TextView durationText, amountText;
    private SeekBar seekBar;
    /**
     * Index into audioList of the loaded track. The previous and next buttons are disabled at the
     * two ends, and that keeps the handlers within 0 to size-1.
     */
    private int currentIndex = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * progressUpdater runs on that thread's queue.
     */
    private Handler progressHandler = new Handler();

    private void bindViews(@NonNull View view){
        playPauseButton = view.findViewById(R.id.ivPlayPause);
        previousButton = view.findViewById(R.id.ivPrevious);
        nextButton = view.findViewById(R.id.ivNext);
        loadingProgress = view.findViewById(R.id.pbLoadAudio);
        durationText = view.findViewById(R.id.tvDuration);
        seekBar = view.findViewById(R.id.sbDuration);
        amountText = view.findViewById(R.id.tvAmount);

        // The counter is one-based: index 0 of a 3-item list shows "1/3".
        amountText.setText((currentIndex+1) + "/" + audioList.size());

        // The first track is loaded at start, so nothing comes before it; only onNextClick enables
        // this button again.
        previousButton.setEnabled(false);
        previousButton.setImageDrawable(getTintedDrawable(R.drawable.icon_previous, Color.GRAY));

        // With a single track there is no next one either, so both arrows start grey and disabled.
        if (audioList.size() == 1){
            nextButton.setEnabled(false);
            nextButton.setImageDrawable(getTintedDrawable(R.drawable.icon_next, Color.GRAY));
        }
    }

    /**
     * Replaces mediaPlayer with a new player for the entry at index. The loading spinner is shown
     * and the old player is reset only when the old player is currently playing; the old player
     * is then released. onPrepared hides the spinner again.
     */
    private void playAudio(int index) {
        // Only a playing player gets the spinner, the play icon and a reset; a paused or stopped
        // one goes straight to release below.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            playPauseButton.setVisibility(View.GONE);
            loadingProgress.setVisibility(View.VISIBLE);
            playPauseButton.setImageResource(R.drawable.ic_play_arrow); // Cambiar a "play"
            mediaPlayer.reset();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        Uri uri = Uri.parse(audioList.get(index));

        mediaPlayer = MediaPlayer.create(requireContext(), uri);

        mediaPlayer.setOnPreparedListener(this::onPrepared);

        mediaPlayer.setOnCompletionListener(this::onCompletion);

        // Listener del SeekBar para permitir mover el progreso manualmente
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code (updateProgress, onPrepared, onCompletion) also lands
                // here with fromUser false and must not seek the player. Seek bar units are
                // milliseconds because onPrepared sets max to the duration, so progress goes
                // straight to seekTo.
                if (fromUser) {
                    // Mover el progreso del audio cuando el usuario interactúa con el SeekBar
                    mediaPlayer.seekTo(progress);
                    seekBar.setProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    private void onPrepared(MediaPlayer mp){
        // The label first shows the total length, e.g. 200000 ms as "3:20"; progressUpdater later
        // replaces it with the elapsed time.
        String duration = formatTime(mediaPlayer.getDuration());
        durationText.setText(duration);
        // Max is the duration in milliseconds, so seek bar progress and player position share one
        // unit.
        seekBar.setMax(mediaPlayer.getDuration());
        seekBar.setProgress(0);
        loadingProgress.setVisibility(View.GONE);
        playPauseButton.setVisibility(View.VISIBLE);
    }

    private void onCompletion(MediaPlayer mp){
        // The one-second loop stops by itself here, because updateProgress only re-posts while the
        // player is playing.
        playPauseButton.setImageResource(R.drawable.ic_play_arrow);
        seekBar.setProgress(0);
    }

    private void onPlayPauseClick(View v){
        togglePlayback();
    }

    private void onPreviousClick(View v){
        // This handler relies on the button being disabled at index 0 to keep the index at or
        // above zero.
        currentIndex--;
        // The new track is only loaded, not started; the user presses play to hear it.
        playAudio(currentIndex);
        amountText.setText((currentIndex+1) + "/" + audioList.size());

        // Moving back always leaves a track after this one, so next is enabled again and tinted
        // black.
        nextButton.setEnabled(true);
        nextButton.setImageDrawable(getTintedDrawable(R.drawable.icon_next, Color.BLACK));

        if (currentIndex == 0){
            previousButton.setEnabled(false);
            previousButton.setImageDrawable(getTintedDrawable(R.drawable.icon_previous, Color.GRAY));
        }
    }

    private void onNextClick(View v){
        currentIndex++;

        playAudio(currentIndex);
        amountText.setText((currentIndex+1) + "/" + audioList.size());

        previousButton.setEnabled(true);
        previousButton.setImageDrawable(getTintedDrawable(R.drawable.icon_previous, Color.BLACK));

        // Last index reached: with 3 tracks, moving from index 1 to 2 gives 2+1 == 3 and greys out
        // next.
        if (currentIndex+1 == audioList.size()){
            nextButton.setEnabled(false);
            nextButton.setImageDrawable(getTintedDrawable(R.drawable.icon_next, Color.GRAY));
        }
    }

    /**
     * The list travels in the arguments bundle under "audios", which onCreate reads back, so it is
     * available again if the system recreates the fragment.
     */
    public static AudioPlayerFragment newInstance(ArrayList<String> audios) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();

        Bundle args = new Bundle();
        args.putStringArrayList("audios", audios);

        fragment.setArguments(args);

        return fragment;
    }

    private void setListeners() {
        playPauseButton.setOnClickListener(this::onPlayPauseClick);
        previousButton.setOnClickListener(this::onPreviousClick);
        nextButton.setOnClickListener(this::onNextClick);
    }

    private void pausePlayback() {
        // Does nothing when already paused. Removing progressUpdater first ends the one-second
        // loop before the player pauses.
        if (mediaPlayer.isPlaying()) {
            progressHandler.removeCallbacks(progressUpdater);
            mediaPlayer.pause();
            playPauseButton.setImageResource(R.drawable.ic_play_arrow); // Cambiar a ícono de play
        }
    }

    private void togglePlayback() {
        // Starts when not playing and pauses otherwise; starting also begins the progress loop
        // through updateProgress.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            playPauseButton.setImageResource(R.drawable.ic_pause); // Cambiar a "pausa"
            updateProgress();
        } else {
            pausePlayback();
        }
    }

    // Loads a drawable and tints it with the given color
    private Drawable getTintedDrawable(int drawableRes, int color) {
        Drawable drawable = ContextCompat.getDrawable(requireContext(), drawableRes);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable);
            // mutate gives this drawable its own state, so tinting it grey or black does not
            // recolour other drawables loaded from the same resource.
            DrawableCompat.setTint(drawable.mutate(), color);
        }
        return drawable;
    }

    private void updateProgress() {
        // Self-rescheduling loop: it posts progressUpdater one second ahead, and progressUpdater
        // calls back here. The chain runs until this check finds the player stopped or
        // pausePlayback removes the pending post.
        if (mediaPlayer.isPlaying()) {
            seekBar.setProgress(mediaPlayer.getCurrentPosition());
            progressHandler.postDelayed(progressUpdater, 1000);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Runs after updateProgress, so the label shows elapsed time, e.g. position 65000 ms
            // as "1:05".
            durationText.setText(formatTime(mediaPlayer.getCurrentPosition()));
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        setListeners();

        // Loads the entry at currentIndex, which is 0 on first creation. Views and listeners are
        // bound first because playAudio and its callbacks use them.
        playAudio(currentIndex);
    }

    public String formatTime(int timeInMilliseconds) {
        // Integer division drops the milliseconds. 125000 gives 125 s, which is 2 minutes and 5
        // seconds, shown as "2:05". Minutes are not folded into hours, so 3600000 shows "60:00".
        int seconds = (timeInMilliseconds / 1000) % 60;
        int minutes = (timeInMilliseconds / 1000) / 60;
        return minutes + ":" + (seconds < 10 ? "0" + seconds : seconds);
    }

    public AudioPlayerFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments the empty list from the field initializer stays.
            audioList = getArguments().getStringArrayList("audios");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_audio_environment, container, false);
    }

    /**
     * Leaving the screen pauses the track; the player stays prepared, so play works again on
     * return. It is released when the fragment is destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();
        pausePlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the last player built by playAudio; playAudio released the earlier ones when it
        // replaced them.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
