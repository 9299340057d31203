/*
 * Plays the device's part in photo and video capture. It registers a camera app so the capture
 * intent resolves, writes small JPEG files, answers the capture and gallery requests the activity
 * started, and feeds a shown VideoFragment's recorder a surface, a file and elapsed time.
 * takePhoto and pick consume the activity's next started-for-result intent, so the app must have
 * started it first.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.renvatro.android.Security24.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import xg.VideoFragment;

/** The device's part in a capture: a camera app, gallery pictures, and the camera recorder of a shown VideoFragment. */
public final class MediaCapture {

    private MediaCapture() {
    }

    public static void installCameraApp() {
        // The ResolveInfo is registered for ACTION_IMAGE_CAPTURE, so package-manager queries for
        // that intent find a camera activity.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    public static File jpeg(File file) throws Exception {
        // Creates missing parent directories, then writes a 40 by 30 ARGB bitmap compressed as
        // JPEG at quality 90, giving a real decodable image.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The camera app writes its picture where the capture intent asks and returns. */
    public static void takePhoto(Activity activity) throws Exception {
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The file name is the last segment of the capture intent's EXTRA_OUTPUT Uri. The picture
        // is written under the external files directory in SmartPanics with that name, and the
        // result is RESULT_OK with no data intent.
        String name = ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        jpeg(new File(activity.getExternalFilesDir(null) + "/SmartPanics/" + name));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** The gallery returns the given file. */
    public static void pick(Activity activity, File file) {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The gallery result carries the file as a file Uri in the data intent.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    public static void touch(View view, int action) {
        // Dispatches one event at (1,1), with down time 0 and the current uptime as event time.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1f, 1f, 0));
    }

    /** Waits for the recorder shown in R.id.video_preview, gives it its surface and 2 s of video. */
    public static VideoFragment recording(FragmentActivity activity) throws Exception {
        // Waits first for the fragment in video_preview and then for its view, because the view is
        // created after the fragment is added.
        TestBackend.idleUntilTimed(() -> activity.getSupportFragmentManager().findFragmentById(R.id.video_preview) != null);
        VideoFragment recorder = (VideoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.video_preview);
        TestBackend.idleUntilTimed(() -> recorder.getView() != null);
        SurfaceHolder holder = ((SurfaceView) recorder.getView()).getHolder();
        // Calls surfaceCreated on every callback registered on the SurfaceView's holder, handing
        // the recorder the surface it waits for.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) recorder.getView()).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Writes four bytes to the path from the fragment's arguments so a recording file exists
        // there, then advances the system clock two seconds.
        Files.write(new File(recorder.requireArguments().getString("path")).toPath(), new byte[]{0, 0, 0, 32});
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        return recorder;
    }

    /** The recorder reports that it reached its longest allowed video. */
    public static void reachMaxDuration(VideoFragment fragment) throws Exception {
        // Reads VideoFragment's private recorder field by reflection, so renaming that field makes
        // this throw NoSuchFieldException. Its info listener is then called with
        // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED.
        java.lang.reflect.Field field = VideoFragment.class.getDeclaredField("recorder");
        field.setAccessible(true);
        MediaRecorder recorder = (MediaRecorder) field.get(fragment);
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
    }
}
