/*
 * Opens the event-pictures screen in setUp and waits for its single event row; each test then taps
 * that row. On success, the picture loads into a full-screen ImageView that hides the list. The
 * first Close hides the picture and the second leaves the screen. With the server stopped before
 * the tap, the load fails: a toast appears while the screen is shown, and none appears if the
 * screen was popped first.
 */
package app.welneto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import accounts.AccountsFragment;
import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The account's events with pictures; a tap shows the event's JPEG full screen. */
@RunWith(RobolectricTestRunner.class)
public class WelneToFragmentTest {

    private BackendServer server;
    private AccountsFragment accounts;
    private ListView list;

    @Before
    public void setUp() {
        server = TestBackend.start();
        accounts = AccountScreens.open(server, "Imágenes de eventos");
        list = AccountScreens.view(accounts).findViewById(R.id.list);
        // Every test starts from a loaded list with exactly one row, so the taps on row 0 always
        // hit an event.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsImageEventsAndShowsThePicture() {
        assertEquals(List.of("BA - Movimiento en patio | 05/03/2024 14:07:09"), AccountScreens.rows(list));
        ImageView image = AccountScreens.view(accounts).findViewById(R.id.image_view);
        list.performItemClick(null, 0, 0);
        TestBackend.idleUntil(() -> image.getVisibility() == View.VISIBLE);
        // The shown drawable must be a decoded bitmap whose width matches the served picture.
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // While the picture is shown, the list's swipe container is hidden.
        assertEquals(View.GONE, AccountScreens.view(accounts).findViewById(R.id.swipeContainer).getVisibility());

        // The first Close only hides the picture; the second one leaves the screen.
        AccountScreens.view(accounts).findViewById(R.id.btnCerrar).performClick();
        assertEquals(View.GONE, image.getVisibility());
        AccountScreens.view(accounts).findViewById(R.id.btnCerrar).performClick();
        assertTrue(!(AccountScreens.shown(accounts) instanceof WelneToFragment));
    }

    @Test
    public void leavingBeforeAPictureFailsToLoadShowsNothing() {
        // Stopping the server before the tap makes the picture request fail.
        server.stop();
        Fragment screen = AccountScreens.shown(accounts);
        list.performItemClick(null, 0, 0);
        // Popping the screen right after the tap lets the failure arrive only after the screen is
        // gone.
        screen.getParentFragmentManager().popBackStackImmediate();
        // There is no event to wait for, so the test idles for a fixed second of wall-clock time
        // to let the failed load complete.
        long end = System.currentTimeMillis() + 1000;
        TestBackend.idleUntil(() -> System.currentTimeMillis() > end);
        // No toast at all, since a failure that arrives late must not show one for a screen that
        // has left.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aPictureThatCannotBeLoadedShowsToast() {
        server.stop();
        list.performItemClick(null, 0, 0);
        AccountScreens.connectionErrorToast();
    }
}
