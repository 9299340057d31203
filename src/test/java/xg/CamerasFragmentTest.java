package xg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.video.VideoChannel;
import com.renvatro.android.smartpanicsNG.domain.video.VideoGroup;
import com.renvatro.android.smartpanicsNG.domain.video.VideoView;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.taccount.cameras.VideoGroupActivity;
import com.renvatro.android.smartpanicsNG.features.videorecord.VideoGroupManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import prefs.VideoGroupPrefs;
import testsupport.HomeTabs;
import testsupport.TestBackend;

/** The VIDEOS tab lists the account's cameras and the saved groups; a group opens in the camera viewer. */
@RunWith(RobolectricTestRunner.class)
public class CamerasFragmentTest {

    private BackendServer server;
    private HomeActivity host;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View openTab() {
        CamerasFragment tab = HomeTabs.tab(server, 6);
        host = (HomeActivity) tab.requireActivity();
        return tab.requireView();
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView header = row.findViewById(R.id.labelGroup);
            texts.add(header != null ? "# " + header.getText()
                    : row instanceof TextView ? ((TextView) row).getText().toString()
                    : ((TextView) row.findViewById(R.id.labelName)).getText() + " / " + ((TextView) row.findViewById(R.id.labelDescription)).getText());
        }
        return texts;
    }

    @Test
    public void listsTheCamerasOfEachDeviceUnderItsHeader() {
        View tab = openTab();
        ListView videos = tab.findViewById(R.id.lvVideos);
        TestBackend.idleUntil(() -> videos.getAdapter() != null);
        assertEquals(List.of("# DVR Casa", "Entrada / Puerta principal", "Patio / Fondo", "# D-Guard Oficina", "Recepción / Mostrador"), rows(videos));
        assertFalse(videos.getAdapter().isEnabled(0));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.labelNoGroups).getVisibility());
    }

    @Test
    public void withoutSessionTheListOffersRetry() {
        HomeTabs.grant(server, 6);
        host = HomeTabs.open(0);
        RenvaTroApplication.getSession().clearLogin();
        HomeTabs.select(host, 6);
        View tab = HomeTabs.shown(host).requireView();
        TestBackend.idleUntil(() -> tab.findViewById(R.id.view_retry).getVisibility() == View.VISIBLE);
        assertEquals(RenvaTroApplication.getInstance().getString(R.string.connection_error_android), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ((ListView) tab.findViewById(R.id.lvVideos)).getAdapter());
    }

    @Test
    public void newGroupIsMadeFromTheTabAndShownInTheViewer() {
        View tab = openTab();
        TestBackend.idleUntil(() -> ((ListView) tab.findViewById(R.id.lvVideos)).getAdapter() != null);

        tab.findViewById(R.id.btnNewGroup).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoGroupManagerActivity.class.getName(), intent.getComponent().getClassName());
        VideoGroupManagerActivity manager = Robolectric.buildActivity(VideoGroupManagerActivity.class, intent).setup().get();
        ListView channels = manager.findViewById(R.id.lvChannels);
        assertEquals(List.of("Entrada", "Patio", "Recepción"), rows(channels));
        ((EditText) manager.findViewById(R.id.etGroupName)).setText("Casa");
        manager.findViewById(R.id.btnSaveGroup).performClick();
        assertEquals(RenvaTroApplication.getInstance().getString(R.string.video_group_no_cameras), ShadowToast.getTextOfLatestToast());
        channels.setItemChecked(0, true);
        channels.setItemChecked(2, true);
        manager.findViewById(R.id.rbViewGrid2).performClick();
        manager.findViewById(R.id.btnSaveGroup).performClick();
        assertTrue(manager.isFinishing());

        HomeTabs.shown(host).onResume();
        ListView groups = tab.findViewById(R.id.lvGroups);
        assertEquals(List.of("Casa"), rows(groups));
        groups.performItemClick(groups.getAdapter().getView(0, null, groups), 0, 0);
        intent = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoGroupActivity.class.getName(), intent.getComponent().getClassName());

        VideoGroupActivity viewer = Robolectric.buildActivity(VideoGroupActivity.class, intent).setup().get();
        assertEquals("Casa", ((TextView) viewer.findViewById(R.id.tvGroupName)).getText().toString());
        RecyclerView tiles = viewer.findViewById(R.id.rv_video_views);
        assertEquals(2, ((GridLayoutManager) tiles.getLayoutManager()).getSpanCount());
        tiles.measure(0, 0);
        tiles.layout(0, 0, 320, 470);
        View first = tiles.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Entrada", ((TextView) first.findViewById(R.id.tvVideoName)).getText().toString());
        VideoView video = (VideoView) ((android.view.ViewGroup) first.findViewById(R.id.flVideo)).getChildAt(0);
        assertEquals("rtsp://admin:clave1@127.0.0.1:8554/h264/ch1/sub/av_stream",
                video.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        View second = tiles.findViewHolderForAdapterPosition(1).itemView;
        TestBackend.idleUntil(() -> second.findViewById(R.id.btnRetryVideo).getVisibility() == View.VISIBLE);
        VideoChannel dGuard = VideoGroupPrefs.getVideoGroups().get(0).getGroup().get(1);
        assertEquals("http://operador:clave2@127.0.0.1:8081/camera.cgi?camera=recepcion&resolucao=640x480&qualidade=50&formato=jpg", dGuard.getStream());
        assertEquals("b3BlcmFkb3I6Y2xhdmUy", dGuard.getDGuardAuth());

        viewer.findViewById(R.id.btnConfiguration).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(VideoGroupManagerActivity.class.getName(), edit.getComponent().getClassName());
        assertFalse(edit.getBooleanExtra("com.renvatro.android.Security24.newGroup", true));
        assertEquals(0, edit.getIntExtra("com.renvatro.android.Security24.videoGroupPosition", -1));
        viewer.findViewById(R.id.btnCloseView).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void viewerStartedWithoutAPositionPausesResumesAndClosesEmpty() {
        VideoGroupActivity viewer = Robolectric.buildActivity(VideoGroupActivity.class).setup().pause().resume().pause().stop().destroy().get();
        assertTrue(viewer.isDestroyed());
    }

    @Test
    public void editingAGroupStartsFromItsValuesAndNeedsAName() {
        View tab = openTab();
        TestBackend.idleUntil(() -> ((ListView) tab.findViewById(R.id.lvVideos)).getAdapter() != null);
        VideoGroupPrefs.setVideoGroups(List.of(new VideoGroup("Patio", 2, new ArrayList<>(List.of(VideoGroupPrefs.getChannels().get(2))))));

        Intent intent = new Intent().putExtra("com.renvatro.android.Security24.newGroup", false)
                .putExtra("com.renvatro.android.Security24.videoGroupPosition", 0);
        VideoGroupManagerActivity edit = Robolectric.buildActivity(VideoGroupManagerActivity.class, intent).setup().get();
        EditText name = edit.findViewById(R.id.etGroupName);
        assertEquals("Patio", name.getText().toString());
        assertTrue(((ListView) edit.findViewById(R.id.lvChannels)).isItemChecked(1));
        name.setText(" ");
        edit.findViewById(R.id.btnSaveGroup).performClick();
        assertEquals(RenvaTroApplication.getInstance().getString(R.string.video_group_name_required), ShadowToast.getTextOfLatestToast());
        name.setText("Fondo");
        edit.findViewById(R.id.rbViewGrid3).performClick();
        edit.findViewById(R.id.btnSaveGroup).performClick();
        assertEquals(1, VideoGroupPrefs.getVideoGroups().size());
        assertEquals("Fondo", VideoGroupPrefs.getVideoGroups().get(0).getGroupName());
        assertEquals(3, VideoGroupPrefs.getVideoGroups().get(0).getViewType());
    }
}
