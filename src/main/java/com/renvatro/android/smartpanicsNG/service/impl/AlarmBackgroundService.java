/*
 * Holds one alarm's identity in fields that the first start command sets. That command sends the
 * alarm, then starts the location tracker, whose fixes drive all later sends. Every packet is
 * built from the latest fix and its coverage, so packets sent before the first fix carry no
 * position. A closing response from the centre sets closedByCentre, which makes onDestroy skip the
 * restoration packet; otherwise, destroying a running alarm enqueues one more packet with the
 * cancel code.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.List;

import ah.LocationTracker;
import app.device.AlarmTypes;
import geo.MapsUtils;
import notifications.NotificationHelper;
import queue.PacketBuilder;
import queue.PacketQueue;
import rh.AlarmState;
import sender.SendCallback;

/**
 * Runs an alarm: sends the alarm packet at once, with the first position, and again every SEND_INTERVAL_MS,
 * reports positions (POSITION_UPDATE_BROADCAST) and each packet's fate (ALARM_SENT_OK / _ERROR), asks
 * the alarm screen to text the contacts once a position is known (SendSmsContacts), and ends when
 * stopped (sending the restoration with the cancel code) or when the centre closes the alarm.
 */
public class AlarmBackgroundService extends Service {
    static final String ACTION_PREFIX = "com.renvatro.android.Security24.";
    static final long SEND_INTERVAL_MS = 30_000;

    /**
     * Lets a component bound in the same process reach this service directly.
     */
    public class LocalBinder extends Binder {
        public AlarmBackgroundService getService() { return AlarmBackgroundService.this; }
    }

    private final IBinder binder = new LocalBinder();
    private String type, code, cancelCode;
    private long queueId;
    private int packetId;
    private LocationTracker tracker;
    private Location last;
    private long lastSentAt;
    private boolean running, contactsNotified, closedByCentre;

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while running, or a restart with a null intent, does nothing, so the
        // fields keep the first alarm.
        if (running || intent == null) {
            return START_NOT_STICKY;
        }
        running = true;
        type = intent.getStringExtra("alarm");
        code = intent.getStringExtra("code");
        cancelCode = intent.getStringExtra("cancelCode");
        // queueId and packetId default to 0 when the extras are missing.
        queueId = intent.getLongExtra("queueId", 0);
        packetId = intent.getIntExtra("packetId", 0);
        startForeground(401, new NotificationHelper(this).createBuilder(getString(R.string.app_name), getString(R.string.sending)).build());
        AlarmState.setActive(true);
        // The first send happens before the tracker starts, so it has no position and its coverage
        // is V.
        send();
        tracker = new LocationTracker(this, this::onLocation, AlarmTypes.LOCATION, true);
        tracker.start();
        return START_NOT_STICKY;
    }

    private void onLocation(Location location) {
        // Captured before last is replaced, so the first fix sends at once whatever the timer
        // says.
        boolean first = last == null;
        last = location;
        sendBroadcast(new Intent(ACTION_PREFIX + "POSITION_UPDATE_BROADCAST")
                .putExtra("POSITION_LATITUDE", String.valueOf(location.getLatitude()))
                .putExtra("POSITION_LONGITUDE", String.valueOf(location.getLongitude()))
                .putExtra("POSITION_ACCURACY", String.valueOf(location.getAccuracy()))
                .putExtra("POSITION_METHOD", location.getProvider() == null ? "" : location.getProvider().toUpperCase())
                .putExtra("POSITION_BEARING", location.getBearing()));
        // Only the first fix triggers the contacts text; later fixes only update the position
        // broadcasts.
        if (!contactsNotified) {
            contactsNotified = true;
            sendBroadcast(new Intent(ACTION_PREFIX + "service.impl.SendSmsContacts").putExtra("alarm", type)
                    .putExtra("latitude", String.valueOf(location.getLatitude()))
                    .putExtra("longitude", String.valueOf(location.getLongitude())).putExtra("accuracy", location.getAccuracy()));
        }
        // Fixes within 30 s of the last send only update last: after a send at 0 s, fixes at 10 s
        // and 35 s send again only at 35 s. With no fixes, nothing is resent.
        if (first || SystemClock.elapsedRealtime() - lastSentAt >= SEND_INTERVAL_MS) {
            send();
        }
    }

    /** 1 panic, 6 on my way, 2 fire, 3 any other alarm. */
    private String typeCode() {
        return AlarmTypes.PANIC.equals(type) ? "1" : AlarmTypes.ON_MY_WAY.equals(type) ? "6" : AlarmTypes.FIRE.equals(type) ? "2" : "3";
    }

    private String coverage() {
        // Coverage is V when there is no fix yet or when the configured geofence has two or fewer
        // coordinates; only with three or more is the fix checked against it.
        return last == null || RenvaTroApplication.getUserConfig().getGeofence().getGeocercaCoords().size() <= 2 ? "V"
                : MapsUtils.getGeofenceStatus(last.getLatitude(), last.getLongitude(), last.getAccuracy());
    }

    private void send() {
        // The interval restarts when a packet is queued, not when it is delivered.
        lastSentAt = SystemClock.elapsedRealtime();
        PacketBuilder packet = PacketBuilder.at(this, new SendCallback() {
            @Override
            public void onSmsFallback(List<String> messages, String number) {
                RenvaTroApplication.getInstance().smsSender.queueSms(messages, number, true);
            }

            @Override
            public void onSuccess(String id, long elapsed, String response) {
                sendBroadcast(new Intent(ACTION_PREFIX + "ALARM_SENT_OK_BROADCAST"));
                // Spaces are removed before the check, so both "cerrada": true and "cerrada":true
                // close the alarm; the running check ignores responses that arrive after
                // destruction.
                if (running && response.replace(" ", "").contains("\"cerrada\":true")) {
                    closedByCentre = true;
                    // A registered listener ends the alarm through its own flow; otherwise the
                    // application stops it.
                    RenvaTroApplication.AlarmListener listener = RenvaTroApplication.getInstance().getAlarmListener();
                    if (listener != null) {
                        listener.onAlarmFinished();
                    } else {
                        RenvaTroApplication.getInstance().stopAlarm();
                    }
                }
            }

            @Override
            public void onFailure(String id, long elapsed) {
                sendBroadcast(new Intent(ACTION_PREFIX + "ALARM_SENT_ERROR_BROADCAST"));
            }
        }, type, packetId, code, last, typeCode(), "", "", coverage());
        // Only the alarm packets are marked persistent; the restoration packet sent from onDestroy
        // is not.
        packet.setPersistent(true);
        PacketQueue.getInstance().enqueue(packet, queueId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tracker != null) {
            tracker.stop();
        }
        // closedByCentre skips the restoration when the centre has already closed the alarm, and
        // running skips it when no alarm was started.
        if (running && !closedByCentre) {
            PacketQueue.getInstance().enqueue(PacketBuilder.at(this, null, type, packetId, cancelCode, last, typeCode(), "", "", coverage()), queueId);
        }
        running = false;
        // The cancel broadcast goes out on every destroy, including one that never started an
        // alarm.
        AlarmState.setActive(false);
        sendBroadcast(new Intent(ACTION_PREFIX + "service.impl.CancelAlarmBackgroundService"));
    }
}
