/*
 * Drives the trip with one deadline, endsAt, on the elapsed-real-time clock, and a one-second tick
 * on the main thread that reads it. The destination event moves that deadline, so the countdown
 * simply continues from the new value. onCreate registers the packet destination and the event
 * receiver before any start. The first start with an intent then fixes the trip and starts the
 * tracker, which only records the latest fix for later packets. Reaching zero and the cancel event
 * both end the trip through finishTrip.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.util.Locale;

import ah.LocationTracker;
import app.device.AlarmTypes;
import app.device.ReceiverRegistrar;
import app.device.UrlParams;
import notifications.NotificationHelper;
import queue.FileUploadJob;
import queue.PacketBuilder;
import queue.PacketQueue;
import queue.PacketRequest;
import queue.PacketUrl;
import sender.SendCallback;

/**
 * The on-my-way timer: counts down the trip time (extra TIME_MS), telling the home screen the time
 * left every second (ON_MY_WAY_ALARM_BROADCAST, "" when over), reports the trip's positions (event
 * "ENC") and the photos sent from the dialog, follows a chosen destination (its time replaces the
 * trip time), and when the time runs out opens the alarm screen with an on-my-way alarm. Its events
 * arrive as broadcasts "…service.impl.OnMyWayService" with EVENT SEND_IMAGE, DESTINATION_TRACKING or
 * CANCEL_TIMER.
 */
public class OnMyWayService extends Service {
    static final String EVENTS = "com.renvatro.android.Security24.service.impl.OnMyWayService";

    /** The alarm-handler destination of the trip; the alarm screen sends an on-my-way alarm there. */
    public static long queueId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long endsAt;
    private String destination;
    private LocationTracker tracker;
    private Location last;
    private final Runnable tick = this::tick;

    private final BroadcastReceiver events = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // String.valueOf turns a missing EVENT into "null", which matches no branch.
            String event = String.valueOf(intent.getStringExtra("EVENT"));
            if (event.equals("SEND_IMAGE")) {
                sendImage(intent.getStringExtra("PHOTO_PATH"), intent.getStringExtra("SIMPLE_PHOTO_PATH"));
            } else if (event.equals("DESTINATION_TRACKING") && intent.getBooleanExtra("DESTINATION_TRACKING_ENABLED", false)) {
                destination = intent.getStringExtra("DESTINATION_TRACKING_ADDRESS");
                // The destination time counts minutes from now: 15 gives 900 000 ms. A missing
                // value gives 0, which ends the trip on the next tick.
                endsAt = SystemClock.elapsedRealtime() + intent.getIntExtra("DESTINATION_TIME", 0) * 60_000L;
                // The destination is reported at once as the packet message, with no photo.
                sendPosition("", destination);
            } else if (event.equals("CANCEL_TIMER")) {
                finishTrip();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        queueId = PacketQueue.getInstance().register(new PacketUrl("/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true)));
        ReceiverRegistrar.INSTANCE.register(this, events, new IntentFilter(EVENTS), false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // tracker also serves as the started flag, so a later start command neither resets the
        // deadline nor starts another tracker.
        if (intent != null && tracker == null) {
            // Without TIME_MS, the trip uses the timer length from the settings.
            endsAt = SystemClock.elapsedRealtime() + intent.getLongExtra("TIME_MS", RenvaTroApplication.getSettings().getTimerMillis());
            startForeground(402, new NotificationHelper(this).createBuilder(getString(R.string.app_name), getString(R.string.on_the_go)).build());
            tracker = new LocationTracker(this, location -> last = location, AlarmTypes.LOCATION_UPDATES_INTERVAL, true);
            tracker.start();
            // The first tick runs at once, so the screen gets the time left without waiting a
            // second.
            tick();
        }
        return START_NOT_STICKY;
    }

    private void tick() {
        // The time left is floored to whole seconds: 59 999 ms left shows 00:59, and anything
        // under one second counts as zero and ends the trip.
        long left = Math.max(0, endsAt - SystemClock.elapsedRealtime()) / 1000;
        if (left == 0) {
            finishTrip();
            // The alarm screen is named by its class name string and is given the B alarm codes,
            // the B alarm type and the mode alarm_delayed.
            startActivity(new Intent().setClassName(this, "com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("code", RenvaTroApplication.prefs().getAlarmCodeB()).putExtra("cancelCode", RenvaTroApplication.prefs().getCancelCodeB())
                    .putExtra("alarm", AlarmTypes.TYPE_B).putExtra("mode", "alarm_delayed"));
            return;
        }
        // Minutes are not capped at 59, so 3 725 s left shows 62:05.
        broadcastTimeLeft(String.format(Locale.US, "%02d:%02d", left / 60, left % 60));
        handler.postDelayed(tick, 1000);
    }

    private void broadcastTimeLeft(String time) {
        sendBroadcast(new Intent("com.renvatro.android.Security24.ON_MY_WAY_ALARM_BROADCAST").putExtra("ON_MY_WAY_ALARM_TIME", time)
                .putExtra("ON_MY_WAY_TRACKING_DESTINATION", destination != null));
    }

    /** Ends the countdown: the home screen closes its dialog. */
    private void finishTrip() {
        handler.removeCallbacks(tick);
        broadcastTimeLeft("");
        stopSelf();
    }

    private void sendPosition(String photo, String message) {
        // Trip positions always carry coverage V and the latest fix, which is null before the
        // tracker's first fix; the pending count goes where the alarm service passes its packet
        // id.
        PacketQueue.getInstance().enqueue(PacketBuilder.at(this, null, AlarmTypes.TYPE_EVENT, RenvaTroApplication.getInstance().getPendingCount(), "ENC", last, "", photo, message, "V"), queueId);
    }

    /** Uploads a photo taken on the way, then reports it; the dialog hears whether it went. */
    private void sendImage(String path, String name) {
        // A new upload destination is registered for every photo.
        long uploads = PacketQueue.getInstance().register(new PacketRequest("/rest/upload/new?search=renvatroMiscFile"
                + UrlParams.buildQuery(false), RenvaTroApplication.getSession().getToken()));
        PacketQueue.getInstance().enqueue(new FileUploadJob(new SendCallback() {
            @Override
            public void onSuccess(String id, long elapsed, String response) {
                // The photo's simple name goes in the photo field, and the destination, if there
                // is one, goes in as the message.
                sendPosition(name, destination == null ? "" : destination);
                // The success and failure broadcasts use the bare action name, without the package
                // prefix that the time broadcast has.
                sendBroadcast(new Intent("ON_MY_WAY_IMAGE_BROADCAST").putExtra("PHOTO_PATH", path).putExtra("SENT", true));
            }

            @Override
            public void onFailure(String id, long elapsed) {
                sendBroadcast(new Intent("ON_MY_WAY_IMAGE_BROADCAST").putExtra("PHOTO_PATH", path).putExtra("SENT", false));
            }
        }, path, "image/jpeg"), uploads);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending tick again, because a destroy that did not go through finishTrip
        // would otherwise leave one posted.
        handler.removeCallbacks(tick);
        if (tracker != null) {
            tracker.stop();
        }
        unregisterReceiver(events);
    }
}
