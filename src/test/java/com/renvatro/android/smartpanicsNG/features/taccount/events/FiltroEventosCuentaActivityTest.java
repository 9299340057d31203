/*
 * Drives the events report and its advanced filter screen under Robolectric against a local test
 * backend that setUp starts and tearDown stops for each test. The first test waits for the
 * report's five rows, long-presses the filter icon, and builds the filter activity from the
 * captured start intent. It then hands the filter's result back to the report's host activity and
 * waits for the list to shrink. The second test builds the filter on its own and checks that the
 * filter button refuses an incomplete choice and a bad range with toasts, keeping the screen open.
 */
package com.renvatro.android.smartpanicsNG.features.taccount.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvatro.android.Security24.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import account.events.AccountEventsFragment;
import backend.BackendServer;
import testsupport.AccountScreens;
import testsupport.TestBackend;

/** The advanced events filter, started from the events report (long press on its filter icon). */
@RunWith(RobolectricTestRunner.class)
public class FiltroEventosCuentaActivityTest {

    /**
     * A fresh backend for each test; tearDown stops it so no server outlives its test.
     */
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Picks an option by clicking the child at the given index of the option group. The cast fails
     * if the view is not a LinearLayout, and an index past the last child gives null.
     */
    private static void choose(Activity filter, int layout, int index) {
        ((LinearLayout) filter.findViewById(layout)).getChildAt(index).performClick();
    }

    @Test
    public void theChosenTypeAndPeriodFilterTheReport() {
        View report = AccountScreens.view(AccountScreens.open(server, "Reporte de eventos"));
        ListView list = report.findViewById(R.id.listEventos);
        // The adapter is set only after the backend answers, so the wait checks for null before
        // counting the five rows.
        TestBackend.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        report.findViewById(R.id.ivFiltro).performLongClick();
        // The report's context is its hosting activity, and that activity's shadow records the
        // startActivityForResult call, so the launched intent can be inspected here and answered
        // later.
        ShadowActivity host = shadowOf((Activity) report.getContext());
        ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
        assertEquals(FiltroEventosCuentaActivity.class.getName(), started.intent.getComponent().getClassName());

        // Built from the captured intent so the filter receives the same extras the report passed.
        Activity filter = Robolectric.buildActivity(FiltroEventosCuentaActivity.class, started.intent).setup().get();
        choose(filter, R.id.layout_type, 1);
        choose(filter, R.id.layout_date, 1);
        filter.findViewById(R.id.button_filter).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals("Emergencia, Últimos 100 eventos", result.getStringExtra("FILTER_NAME"));

        // Delivering the result with the same intent routes it to the report, as onActivityResult
        // would, and the report then queries again with the chosen filter.
        host.receiveResult(started.intent, Activity.RESULT_OK, result);
        TestBackend.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("05/03/2024", "Evento: ALARMA DE ROBO | Hora: 14:07 | Usuario: Ana Pérez | Zona: 3"), AccountScreens.rows(list));
    }

    @Test
    public void anIncompleteChoiceOrAnOpenRangeIsRefused() {
        Activity filter = Robolectric.buildActivity(FiltroEventosCuentaActivity.class).setup().get();
        choose(filter, R.id.layout_type, 0);
        filter.findViewById(R.id.button_filter).performClick();
        assertEquals("Elija un tipo de evento y un período", ShadowToast.getTextOfLatestToast());
        // Once a period is also chosen, the first check passes, and option 3 is refused by the
        // range check instead.
        choose(filter, R.id.layout_date, 3);
        filter.findViewById(R.id.button_filter).performClick();
        assertEquals("El rango de fechas no es válido", ShadowToast.getTextOfLatestToast());
        // Neither refusal finishes the activity, so no result goes back to a caller.
        assertFalse(filter.isFinishing());
    }
}
