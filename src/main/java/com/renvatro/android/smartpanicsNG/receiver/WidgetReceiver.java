/*
 * Turns widget broadcasts into alarms. onReceive vibrates, refuses the press when no user is
 * logged in, and maps the intent action to an alarm type. sendAlarm logs the alarm through
 * AppLogger, starts SplashActivity with the alarm type or the compose screen for the here-i-am
 * alert, and one second later rebroadcasts the type.
 */
package com.renvatro.android.smartpanicsNG.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;

import logging.AppLogger;

import app.device.AlarmTypes;

/**
 * Clase que escucha los Intents que recibe la aplicacion
 */
public class WidgetReceiver extends BroadcastReceiver {


    /*
     * Funcion que evalua el tipo de alarma y la ejecuta
     */
    private void sendAlarm(final Context context, final String alarmType) {

        // Fire and assistance log their configured code when one is set and fall back to the
        // AlarmTypes constant; SOS and SOS timer always log their constant with the panic
        // description; any other type, such as HERE_I_AM, is not logged.
        if (alarmType.equals(AlarmTypes.FIRE)) {
            if (!RenvaTroApplication.getSettings().getFireAlarmCode().equals("")) {
                new AppLogger().logAlarm(RenvaTroApplication.getSettings().getFireAlarmCode(), RenvaTroApplication.getSettings().getFireAlarmDescription(), "");
            } else {
                new AppLogger().logAlarm(AlarmTypes.FIRE, RenvaTroApplication.getSettings().getFireAlarmDescription(), "");
            }
        } else if (alarmType.equals(AlarmTypes.ASSISTANCE)) {
            if (!RenvaTroApplication.getSettings().getAssistanceAlarmCode().equals("")) {
                new AppLogger().logAlarm(RenvaTroApplication.getSettings().getAssistanceAlarmCode(), RenvaTroApplication.getSettings().getAssistanceAlarmDescription(), "");
            } else {
                new AppLogger().logAlarm(AlarmTypes.ASSISTANCE, RenvaTroApplication.getSettings().getAssistanceAlarmDescription(), "");
            }
        } else if (alarmType.equals(AlarmTypes.SOS)) {
            new AppLogger().logAlarm(AlarmTypes.SOS, RenvaTroApplication.getSettings().getPanicAlarmDescription(), "");
        } else if (alarmType.equals(AlarmTypes.SOS_TIMER)) {
            new AppLogger().logAlarm(AlarmTypes.SOS_TIMER, RenvaTroApplication.getSettings().getPanicAlarmDescription(), "");
        }

        RenvaTroApplication.getInstance().setStartedFromApp(false);

        Intent launchIntent;
        // The four alarm types open SplashActivity as a launcher-style main intent carrying the
        // type in alarm_to_send; FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context has
        // no activity task.
        if (alarmType.equals(AlarmTypes.FIRE) || alarmType.equals(AlarmTypes.ASSISTANCE) || alarmType.equals(AlarmTypes.SOS) || alarmType.equals(AlarmTypes.SOS_TIMER)) {
            launchIntent = new Intent(RenvaTroApplication.getInstance(), SplashActivity.class);
            launchIntent.putExtra("alarm_to_send", alarmType);
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // Every other type, which onReceive only produces as HERE_I_AM, opens the compose
            // screen with the here_i_am label, alert code SPEA and EXTRA_IS_ESTOY_AQUI set.
            launchIntent = new Intent(RenvaTroApplication.getInstance(), AlertaComposeActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("EXTRA_NAME", context.getString(R.string.here_i_am));
            launchIntent.putExtra("EXTRA_ALERT_CODE", "SPEA");
            launchIntent.putExtra("EXTRA_IS_ESTOY_AQUI", true);
        }
        context.startActivity(launchIntent);

        // One second after the launch, the same alarm type is broadcast as WIDGET_ALARM_BROADCAST;
        // new Handler() binds to the calling thread's looper, which in onReceive is the main
        // thread.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            Intent broadcast = new Intent("com.renvatro.android.Security24.WIDGET_ALARM_BROADCAST");
            broadcast.putExtra("alarm_to_send", alarmType);
            context.sendBroadcast(broadcast);
        }, 1000);

    }

    @Override
    public void onReceive(Context context, final Intent intent) {

        Log.d("Widget", "broadcast recibido");
        Vibrator vibrator;
        // The 500 ms vibration happens before the login check, so even a refused press vibrates.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);

        // Si es usuario invitado lanzamos un Toast
        if (RenvaTroApplication.getSession().getUser() == null) {
            // Without a session user only login_error is shown, and nothing is logged, launched or
            // broadcast.
            Toast.makeText(context,
                    context.getText(R.string.login_error), Toast.LENGTH_LONG).show();
            return;
        }

        // The action string picks the type: the SOS, SOS timer, fire and assistance actions map to
        // their AlarmTypes, and any other action falls back to HERE_I_AM.
        sendAlarm(context,
                intent.getAction().equals("com.renvatro.android.Security24.action.SmartPanicsSosIntent") ? AlarmTypes.SOS
                        : intent.getAction().equals("com.renvatro.android.Security24.action.SmartPanicsSosTimerIntent") ? AlarmTypes.SOS_TIMER
                        : intent.getAction().equals("com.renvatro.android.Security24.action.SmartPanicsFireIntent") ? AlarmTypes.FIRE
                        : intent.getAction().equals("com.renvatro.android.Security24.action.SmartPanicsAssistanceIntent") ? AlarmTypes.ASSISTANCE
                        : AlarmTypes.HERE_I_AM
        );

    }

}
