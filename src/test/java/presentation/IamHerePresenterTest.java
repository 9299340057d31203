/*
 * Runs IamHerePresenter against a fake IamHereView that records each call as text, in order. A
 * test can then compare the whole sequence of screen states with one string. open() builds the
 * presenter with its interactor for one event id, attaches the view, marks the map ready and
 * loads. It then waits until progress is hidden, which happens both on success and on failure.
 */
package presentation;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import executors.ExecutorProvider;
import interactor.IamHereDetailInteractor;
import schedulers.IoScheduler;
import testsupport.LoggedIn;
import testsupport.TestBackend;

/** The I-am-here detail branches the screen test (notification.center.NotificationCenterTest) does not take: no position or attachments, unknown event → retry. */
@RunWith(RobolectricTestRunner.class)
public class IamHerePresenterTest {

    private BackendServer server;
    /**
     * Holds every view call as one string, such as "main true" or "location null 0", in call
     * order.
     */
    private final List<String> shown = new ArrayList<>();

    private final IamHereView view = new IamHereView() {
        @Override public void setVideoEnabled(boolean enabled) { shown.add("video " + enabled); }
        @Override public void setAudioEnabled(boolean enabled) { shown.add("audio " + enabled); }
        @Override public void setImageEnabled(boolean enabled) { shown.add("image " + enabled); }
        @Override public void showMain(boolean show) { shown.add("main " + show); }
        @Override public void showProgress(boolean show) { shown.add("progress " + show); }
        @Override public void showRetry(boolean show) { shown.add("retry " + show); }
        @Override public void showMessage(String text) { shown.add("message " + text); }
        @Override public void showMultimedia() { shown.add("multimedia"); }
        @Override public void showLocation(LatLng point, long accuracyMeters) { shown.add("location " + point + " " + accuracyMeters); }
    };

    @Before
    public void setUp() {
        server = TestBackend.start();
        LoggedIn.as("Ana Pérez", "1155550000");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(String eventId) {
        // The call order matters. onMapReady comes before load, so a location that arrives can be
        // drawn at once.
        IamHerePresenter presenter = new IamHerePresenter(new IamHereDetailInteractor(IoScheduler.get(), ExecutorProvider.get(), eventId), null);
        presenter.attach(view);
        presenter.onMapReady();
        presenter.load();
        TestBackend.idleUntil(() -> shown.contains("progress false"));
    }

    @Test
    public void eventWithoutPositionOrAttachmentsAndUnknownEvent() {
        open("42");
        // Event 42 loads, but every attachment flag is false, the message is empty and the
        // location is null with accuracy 0.
        assertEquals("[retry false, main false, progress true, progress false, main true, audio false, video false, image false, "
                + "message , location null 0]", shown.toString());
        shown.clear();
        open("99");
        // Event 99 is unknown, so after loading the presenter shows only retry, never the main
        // view.
        assertEquals("[retry false, main false, progress true, progress false, retry true]", shown.toString());
    }
}
