/*
 * Records video from the legacy Camera through MediaRecorder into the "path" argument, with the
 * preview on a SurfaceView created in onCreateView. startRecording and surfaceCreated meet through
 * the surfaceReady and startWanted flags, and whichever happens second calls begin, so a start
 * requested before the surface exists is deferred. stopRecording keeps the file only if the
 * recording lasted at least MIN_MS and stop succeeded; otherwise it deletes the file. release is
 * shared by setup errors, stopping and surface destruction, and it resets startedAt to mark that
 * nothing is recording.
 */
package xg;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * Records a video from the camera into a file, showing the preview. Recording starts once the
 * preview surface exists; a recording shorter than MIN_MS is discarded; at MAX_MS the host is asked
 * to stop. The host (activity or parent fragment) is the Listener.
 */
@SuppressWarnings("deprecation")
public class VideoFragment extends Fragment implements SurfaceHolder.Callback {
    /**
     * One second, measured with elapsedRealtime between start and stop.
     */
    static final long MIN_MS = 1000;
    /**
     * Sixty seconds, passed to setMaxDuration; the recorder reports when it is reached.
     */
    static final int MAX_MS = 60_000;

    /** Results; hosts override those they use. */
    public interface Listener {
        default void onRecordingCancelled() { }

        default void onRecordingError() { }

        default void onStopRequested() { }

        default void onVideoSaved(String uri, String name) { }
    }

    private SurfaceHolder holder;
    /**
     * surfaceReady is true between surfaceCreated and surfaceDestroyed; startWanted marks a start
     * that is waiting for the surface.
     */
    private boolean surfaceReady, startWanted;
    private Camera camera;
    private MediaRecorder recorder;
    /**
     * Zero means not recording; begin sets it only after recorder.start() succeeds.
     */
    private long startedAt;

    /**
     * begin and stopRecording read "path" and "front" through requireArguments, so instances must
     * be created here.
     */
    public static VideoFragment newInstance(String path, boolean frontCamera) {
        VideoFragment fragment = new VideoFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putBoolean("front", frontCamera);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView preview = new SurfaceView(inflater.getContext());
        holder = preview.getHolder();
        holder.addCallback(this);
        return preview;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        if (startWanted) {
            begin();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) { }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        surfaceReady = false;
        // Losing the surface releases the recorder and camera without calling stop or any listener
        // method.
        release();
    }

    /**
     * This may be called before the view exists; begin then runs from surfaceCreated.
     */
    public void startRecording() {
        startWanted = true;
        if (surfaceReady) {
            begin();
        }
    }

    private void begin() {
        // The flag is cleared first, so a later surfaceCreated does not start a second recording.
        startWanted = false;
        try {
            camera = Camera.open(requireArguments().getBoolean("front") ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
            camera.setDisplayOrientation(90);
            // The camera is unlocked so MediaRecorder can use it; release locks it again before
            // releasing it.
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            // MediaRecorder needs the sources set before the output format, and the encoders after
            // it.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The 90° hint makes playback match the preview, which is rotated 90° above.
            recorder.setOrientationHint(90);
            recorder.setMaxDuration(MAX_MS);
            // At the limit the recorder stops on its own; only the host is told here, and the file
            // is handed over only when stopRecording runs.
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    listener().onStopRequested();
                }
            });
            recorder.setOutputFile(requireArguments().getString("path"));
            recorder.setPreviewDisplay(holder.getSurface());
            recorder.prepare();
            recorder.start();
            startedAt = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            release();
            listener().onRecordingError();
        }
    }

    /** Stops and hands the file to the host; throws IllegalStateException when nothing is recording. */
    public void stopRecording() {
        // Clearing startWanted also abandons a deferred start before the exception is thrown.
        if (recorder == null || startedAt == 0) {
            startWanted = false;
            throw new IllegalStateException("Not recording");
        }
        // Started at 10 000 ms and stopped at 10 600 ms gives 600 ms, which is under MIN_MS, so
        // the file is discarded.
        boolean kept = SystemClock.elapsedRealtime() - startedAt >= MIN_MS;
        try {
            recorder.stop();
        } catch (RuntimeException noData) {
            kept = false;
        }
        // Resources are freed before the host hears the result.
        release();
        File file = new File(requireArguments().getString("path"));
        if (kept) {
            listener().onVideoSaved(Uri.fromFile(file).toString(), file.getName());
        } else {
            file.delete();
            listener().onRecordingCancelled();
        }
    }

    private void release() {
        // Resetting startedAt first means any later stopRecording call throws "Not recording".
        startedAt = 0;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (camera != null) {
            camera.lock();
            camera.release();
            camera = null;
        }
    }

    private Listener listener() {
        Fragment parent = getParentFragment();
        // A parent fragment implementing Listener takes precedence over the activity; if neither
        // implements it, the cast throws ClassCastException.
        return parent instanceof Listener ? (Listener) parent : (Listener) requireActivity();
    }
}
