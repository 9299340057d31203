/*
 * Exercises WidgetProvider against Robolectric's AppWidgetManager shadow. widget() creates a
 * widget from the widget layout, sends the provider an update broadcast for that id, and returns
 * the views built for it. The first test logs in against a local backend and edits the session's
 * login config before the update, so the provider renders from it. It then clicks the buttons and
 * reads the started activities, the widget alarm broadcast and the vibration length. The second
 * test runs with no login and expects an error toast, leaving server null, which is why tearDown
 * checks it.
 */
package com.renvatro.android.smartpanicsNG.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.device.AlarmTypes;
import backend.BackendServer;
import model.LoginResponse;
import queue.AlarmTestSupport;

/** The home-screen widget shows its buttons as the account configures them; a press vibrates and starts the alarm or the I-am-here alert. */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest {
    private BackendServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private View widget() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget);
        // onReceive is called directly with ACTION_APPWIDGET_UPDATE and just this id, so the
        // provider's update path fills the shadow's views for it.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return shadowOf(manager).getViewFor(id);
    }

    @Test
    public void buttonsFollowConfigAndSosPressOpensAlarm() {
        server = AlarmTestSupport.startLoggedIn();
        LoginResponse.Config config = RenvaTroApplication.getSession().getLoginResponse().getConfig();
        // The config is changed in place before widget() runs, because the views are built during
        // the update.
        config.sosButtonText = "SOS";
        config.fireButtonMode = 2;
        config.assistanceButtonMode = 0;
        View widget = widget();
        assertEquals("SOS", ((TextView) widget.findViewById(R.id.txtWidgetSos)).getText().toString());
        // Mode 2 keeps the fire button visible with this background colour. Mode 0 hides the
        // assistance button entirely.
        assertEquals(0xFF8C9294, ((ColorDrawable) widget.findViewById(R.id.widget_fire_button).getBackground()).getColor());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_assistance_button).getVisibility());
        assertEquals(0xFFD32F2F, ((ColorDrawable) widget.findViewById(R.id.widget_sos_button).getBackground()).getColor());

        widget.findViewById(R.id.widget_sos_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An SOS press opens the splash screen carrying the alarm type, rather than sending the
        // alarm from the widget itself.
        Intent splash = shadowOf(RenvaTroApplication.getInstance()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(AlarmTypes.TYPE_A, splash.getStringExtra("alarm_to_send"));
        // The clock is advanced one second before looking for the widget alarm broadcast, so it
        // may be sent after a delay. findFirst().get() fails the test if it never came.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent broadcast = shadowOf(RenvaTroApplication.getInstance()).getBroadcastIntents().stream()
                .filter(i -> "com.renvatro.android.Security24.WIDGET_ALARM_BROADCAST".equals(i.getAction())).findFirst().get();
        assertEquals(AlarmTypes.TYPE_A, broadcast.getStringExtra("alarm_to_send"));
        assertEquals(500, shadowOf((Vibrator) RenvaTroApplication.getInstance().getSystemService(Vibrator.class)).getMilliseconds());

        // getNextStartedActivity consumes each recorded start, so each button's intent is read
        // right after its own click.
        widget.findViewById(R.id.widget_sos_timer_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlarmTypes.SOS_TIMER, shadowOf(RenvaTroApplication.getInstance()).getNextStartedActivity().getStringExtra("alarm_to_send"));
        widget.findViewById(R.id.widget_i_am_here_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent here = shadowOf(RenvaTroApplication.getInstance()).getNextStartedActivity();
        assertEquals(AlertaComposeActivity.class.getName(), here.getComponent().getClassName());
        // The I-am-here button opens the alert composer with code SPEA and the flag marking it as
        // I-am-here.
        assertEquals("SPEA", here.getStringExtra("EXTRA_ALERT_CODE"));
        assertEquals(true, here.getBooleanExtra("EXTRA_IS_ESTOY_AQUI", false));
    }

    @Test
    public void pressWithoutUserShowsLoginError() {
        // With no server and no login the widget still draws, and a press reports the connection
        // error as a toast.
        View widget = widget();
        widget.findViewById(R.id.widget_fire_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No se pudo conectar con el servidor. Comuníquese con su proveedor.", ShadowToast.getTextOfLatestToast());
    }
}
