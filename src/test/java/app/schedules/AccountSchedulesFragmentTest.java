/*
 * Opens the schedules screen against a TestBackend started for each test. It compares the weekly
 * and alternative layouts, flattened to text by AccountScreens.texts, as one day label and one
 * time cell per day from Monday to Sunday. The error test uses the failing variant of open,
 * expects the connection-error toast and checks that no weekly rows were added.
 */
package app.schedules;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The account's weekly and alternative schedules, one row per day. */
@RunWith(RobolectricTestRunner.class)
public class AccountSchedulesFragmentTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsWeeklyAndAlternativeSchedules() {
        View view = AccountScreens.view(AccountScreens.open(server, "Horarios"));
        ViewGroup weekly = view.findViewById(R.id.layout_horario);
        ViewGroup alternative = view.findViewById(R.id.layout_horario_alternativo);
        // Only the alternative layout's single child is awaited; both assertions below assume the
        // weekly layout is also filled by then.
        TestBackend.idleUntil(() -> alternative.getChildCount() == 1);
        // A day without a range shows a dash, and a day with two ranges shows both in one cell
        // separated by spaces.
        assertEquals("Lunes | 08:00 - 12:00   14:00 - 18:00 | Martes | - | Miércoles | - | Jueves | - | Viernes | 09:00 - 13:00 | Sábado | - | Domingo | -",
                AccountScreens.texts(weekly));
        assertEquals("Lunes | - | Martes | - | Miércoles | - | Jueves | - | Viernes | - | Sábado | 10:00 - 12:00 | Domingo | -",
                AccountScreens.texts(alternative));
    }

    @Test
    public void serverErrorShowsToastAndNoSchedule() {
        View view = AccountScreens.view(AccountScreens.open(server, "Cuenta Demo", "Horarios", true));
        AccountScreens.connectionErrorToast();
        // On failure the weekly layout must stay empty rather than show placeholder days.
        assertEquals(0, ((ViewGroup) view.findViewById(R.id.layout_horario)).getChildCount());
    }
}
