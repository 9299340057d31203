package ui.device.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.google.gson.JsonParser;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.AppLifecycleTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import backend.Store;
import bf.FragmentNavigator;
import testsupport.GroupsHost;
import testsupport.MediaCapture;
import testsupport.TestBackend;

/** A member's photo: shown from the server gallery, replaced from the phone's gallery. */
@RunWith(RobolectricTestRunner.class)
public class DevicePhotoFragmentTest {

    private BackendServer server;
    private GroupsHost.Host host;

    @Before
    public void setUp() {
        server = TestBackend.start();
        GroupsHost.login(server);
        host = GroupsHost.show(server, 4);
        GroupsHost.click(GroupsHost.waitForText(host, "Carlos Gómez"));
        GroupsHost.click(GroupsHost.waitForText(host, "Editar"));
        GroupsHost.click(GroupsHost.waitForText(host, "Imagen"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The gallery's answer to the query for the picked image's file (DATA column). */
    private static BaseCursor pathCursor(String path) {
        return new BaseCursor() {
            @Override
            public int getColumnIndexOrThrow(String column) {
                return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int index) {
                return path;
            }

            @Override
            public void close() {
            }
        };
    }

    @Test
    public void photoFromTheGalleryIsUploadedAndLinkedToTheUser() throws Exception {
        TestBackend.idleUntilTimed(() -> ((ImageView) host.findViewById(R.id.img_picked)).getDrawable() != null);

        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        Uri uri = Uri.parse("content://com.example.gallery/images/7");
        shadowOf(host.home.getContentResolver()).setCursor(uri, pathCursor(picked.getAbsolutePath()));

        GroupsHost.click(GroupsHost.waitForText(host, "Galería"));
        ShadowActivity.IntentForResult pick = shadowOf(host.home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(host.home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));

        TestBackend.idleUntil(() -> host.getString(R.string.ok_uploading_picture).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100_8.jpg", Store.value(server.store.get("smartpaniccuenta", 8), "usu_cimagen"));
        assertNotNull(server.store.where("uploads", "name", "100_8.jpg").isEmpty() ? null : "uploaded");
    }

    @Test
    public void cameraPhotoTakenWhileTheScreenIsRecreatedIsLinkedToTheUser() throws Exception {
        MediaCapture.installCameraApp();
        GroupsHost.click(GroupsHost.waitForText(host, "Cámara"));
        ShadowActivity.IntentForResult capture = shadowOf(host.home).getNextStartedActivityForResult();
        Activity[] recreated = new Activity[1];
        host.home.getApplication().registerActivityLifecycleCallbacks(new AppLifecycleTracker() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                recreated[0] = activity;
            }
        });
        host.home.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        server.store.update("smartpaniccuenta", 8, JsonParser.parseString("{\"usu_cimagen\":\"\"}").getAsJsonObject());

        MediaCapture.jpeg(new File(host.home.getExternalFilesDir(null), "SmartPanics/100_8.jpg"));
        shadowOf(recreated[0]).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        TestBackend.idleUntil(() -> host.getString(R.string.ok_uploading_picture).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100_8.jpg", Store.value(server.store.get("smartpaniccuenta", 8), "usu_cimagen"));
    }

    @Test
    public void failedUploadOffersRetry() throws Exception {
        // A picked item the gallery gives no file for ends in the error toast.
        GroupsHost.click(GroupsHost.waitForText(host, "Galería"));
        shadowOf(host.home).receiveResult(shadowOf(host.home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/images/9")));
        assertEquals(host.getString(R.string.error_uploading_picture), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();

        File picked = File.createTempFile("picked", ".png");
        Uri uri = Uri.parse("content://com.example.gallery/images/8");
        shadowOf(host.home.getContentResolver()).setCursor(uri, pathCursor(picked.getAbsolutePath()));
        server.store.delete("smartpaniccuenta", 8);

        GroupsHost.click(GroupsHost.waitForText(host, "Galería"));
        shadowOf(host.home).receiveResult(shadowOf(host.home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));

        TestBackend.idleUntil(() -> host.getString(R.string.error_uploading_picture).equals(ShadowToast.getTextOfLatestToast()));
        GroupsHost.waitForText(host, host.getString(R.string.retry));
    }
}
