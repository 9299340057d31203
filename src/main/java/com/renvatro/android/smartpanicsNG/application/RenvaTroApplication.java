/*
 * Holds the process-wide state of the app. It keeps the single application instance and hands out
 * one lazily made AppData under many accessor names. Around that data it wraps session, locale,
 * alarm, tracking and destination operations. onCreate sets the instance and the data first, then
 * the locale, activity callbacks and sensors, because getLocale reads the data and listenToShakes
 * uses the sensor fields. Alarms start and stop AlarmBackgroundService while flipping AlarmState,
 * and WorkManager takes its worker factory from here. Shake and power-button triggers both end in
 * sendSos, which throttles them and broadcasts the widget's SOS intent.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvatro.android.smartpanicsNG.domain.AlarmSettings;
import com.renvatro.android.smartpanicsNG.domain.DestinationAddress;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import le.ContactSync;
import le.DataSync;
import le.SyncTask;
import location.TrackingLocationManager;
import model.LoginResponse;
import polldata.EnrollmentResponse;
import rh.AlarmState;
import state.AppState;

public class RenvaTroApplication extends Application implements androidx.work.Configuration.Provider {

    /**
     * Set in both attachBaseContext and onCreate; every static accessor, data() and
     * getTrackingManager need it to be non-null.
     */
    private static RenvaTroApplication instance;
    /**
     * The one object behind all the accessors below; made in onCreate, or lazily by data() if it
     * is asked for earlier.
     */
    private static AppData data;

    /** Test builds report a fixed IMEI. */
    public static boolean testMode = false;

    /** Server id of this phone's user, read from its device row. */
    public static String userId;

    /** Shake-to-alarm: sensitivity and the accelerometer the settings screen (un)registers. */
    public static int shakeThreshold = 10;
    /**
     * Filled in onCreate. The listener is registered there only when the stored shakeActivado
     * preference is true; otherwise the settings screen does it.
     */
    public static SensorManager sensorManager;
    public static SensorEventListener shakeListener;
    public static Sensor accelerometer;

    /**
     * Held weakly so a finished screen can be collected; it starts empty, so
     * handleMissingPermission does nothing until a screen registers.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private boolean startedFromApp;

    public static RenvaTroApplication getInstance() {
        return instance;
    }

    /** Set here too: components may be made before onCreate (Robolectric makes the manifest's receivers then). */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The data must exist before applyLocale, because getLocale reads the language code from
        // it.
        data = new AppData(this);
        applyLocale(getLocale());
        registerActivityLifecycleCallbacks(new AppLifecycleTracker());
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Null when there is no sensor service; listenToShakes checks sensorManager before
        // registering.
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        listenToShakes();
        // Turns the power-button trigger back on at every process start when the stored setting is
        // 1.
        if (data.getSosOnPowerButton() == 1) enableSosOnPowerButton();
    }

    // --- the app instance under its other names ---

    public static RenvaTroApplication app() { return instance; }
    public static RenvaTroApplication getAppContext() { return instance; }
    public static RenvaTroApplication getAppInstance() { return instance; }

    // --- the one data object (AppData) under every name the screens use ---

    private static AppData data() {
        // Covers calls that arrive before onCreate has set the field, using the instance set in
        // attachBaseContext.
        if (data == null) {
            data = new AppData(instance);
        }
        return data;
    }

    /**
     * Every alias returns the same AppData object, so a change made through one is seen through
     * all the others.
     */
    public static AppData getServerConfig() { return data(); }
    public static AppData getServer() { return data(); }
    public static AppData getServerSettings() { return data(); }
    public static AppData getConnectionConfig() { return data(); }
    public static AppData.AccountServer account() { return data().accountServer; }
    public static AppData prefs() { return data(); }
    public static AppData config() { return data(); }
    public static AppData session() { return data(); }
    public static AppData getConfig() { return data(); }
    public static AppData getSettings() { return data(); }
    public static AppData getUserConfig() { return data(); }
    public static AppData getUserData() { return data(); }
    public static AppData getSession() { return data(); }
    public static AppData getSessionData() { return data(); }
    public static AppData getSessionManager() { return data(); }
    public static AppData getUserSession() { return data(); }
    public static AppData getAccount() { return data(); }
    public static AppData getAccountSession() { return data(); }
    public static AppData getAuthData() { return data(); }
    public static AppData getLoginData() { return data(); }
    public static AppData getOauthSession() { return data(); }
    public static AppData getChatSession() { return data(); }
    public static AppData getAppData() { return data(); }
    public static AppData getAppConfigData() { return data(); }
    public static AppData getAwccConfig() { return data(); }
    public static AppData getAppSettings() { return data(); }
    public static AppData getAppConfig() { return data(); }
    public static AppData getAppParams() { return data(); }
    public static AppData getDataManager() { return data(); }
    public static AppData getAppController() { return data(); }
    public static AppData getAppState() { return data(); }
    public static AppData getUserState() { return data(); }
    public static AppData getAlertRepository() { return data(); }
    public static AppData getPreferences() { return data(); }
    public static AppData getAppPreferences() { return data(); }
    public static AppData getDevice() { return data(); }
    public static AppData getmAppLoginResponse() { return data(); }

    /**
     * Only persists the passed object; the shared data field is not replaced by it.
     */
    public static void setSettings(AppData settings) { settings.persist(); }

    // --- session ---

    public void saveUser(LoginResponse response, boolean notify) { data().setLoginResponse(response, notify); }
    public void markLoggedIn() { AppState.setLoggedIn(true); }
    public void resetSession() { data().clearLogin(); }

    /**
     * Clears the stored login first, then marks the app state as logged out.
     */
    public void logout() {
        data().clearLogin();
        AppState.setLoggedIn(false);
    }

    /** Keeps the credentials obtained from another server, and that server as the app's server. */
    public void saveServerCredentials(String host, String port, String username, String password) {
        // The host and port become both the active server and the account server, and are stored
        // before the credentials.
        data().setServerUrl(host);
        data().setServerPort(port);
        data().setAccountServer(host, port);
        data().setCredentials(username, password);
    }

    /** Lock before alarms (1 = PIN or biometric) and before the settings. */
    public int getLockType() { return data().getUnlockMode(); }
    public int getSettingsLockType() { return data().getSettingsLockType(); }

    /**
     * Local flag only; setAlarmInProgress and the start and stop methods change AlarmState
     * instead, so the two values can differ.
     */
    private boolean alarmActive;
    public boolean isAlarmActive() { return alarmActive; }
    public void setAlarmActive(boolean active) { alarmActive = active; }
    public void setAlarmInProgress(boolean active) { AlarmState.setActive(active); }

    /** An "I am here" push not seen yet; opening the events list clears it. */
    private boolean iamHereNotificationPending;
    public void setIamHereNotificationPending(boolean pending) { iamHereNotificationPending = pending; }
    public int getPendingCount() { return data().getPendingCount(); }

    /**
     * Never returns null: a missing token gives an empty string.
     */
    public String getSessionId() { return data().getToken() == null ? "" : data().getToken(); }
    public String getOauthToken() { return data().getOauthToken(); }
    public String getImei() { return data().getImei(); }

    /** Runs the module, contact and geofence syncs and notes when. */
    public void startSync() {
        // The time is stored before the syncs start, so LAST_SYNC marks when the last sync was
        // started, not when it finished.
        getSharedPreferences(AppData.FILE, MODE_PRIVATE).edit().putLong("LAST_SYNC", System.currentTimeMillis()).apply();
        new SyncTask().load(null);
        new ContactSync().load(null);
        new DataSync().load(null);
    }

    /**
     * Returns 0 when no sync has ever been started.
     */
    public long getLastSync() { return getSharedPreferences(AppData.FILE, MODE_PRIVATE).getLong("LAST_SYNC", 0); }

    public void setLicenseAcceptedAt(long time) {
        getSharedPreferences(AppData.FILE, MODE_PRIVATE).edit().putLong("LICENSE_ACCEPTED_AT", time).apply();
    }

    // --- screens ---

    public void registerActivity(Activity activity) { currentActivity = new WeakReference<>(activity); }
    public void attachSession(Activity activity) { registerActivity(activity); }

    /** Called by AppLifecycleTracker on every resume of a screen other than the splash. */
    public void onForegroundActivityResumed() { applyLocale(getLocale()); }

    /** The phone-state permission is missing: the screen in front asks for it. */
    public void handleMissingPermission() {
        // Empty when no screen has registered or the registered one was collected; then no request
        // is made. Request code 1 is what the screen's permission callback receives.
        Activity activity = currentActivity.get();
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }

    /**
     * Built from the stored language tag; for example "es" gives Spanish.
     */
    public Locale getLocale() { return Locale.forLanguageTag(data().getLanguageCode()); }

    @SuppressWarnings("deprecation")
    public void applyLocale(Locale locale) {
        // Sets both the JVM default and the resources' configuration, so formatted values and
        // loaded strings follow the same locale. Runs at start and on every resumed screen.
        Locale.setDefault(locale);
        Configuration configuration = getResources().getConfiguration();
        configuration.setLocale(locale);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    public float getDensity() { return getResources().getDisplayMetrics().density; }

    public void setStartedFromApp(boolean fromApp) { startedFromApp = fromApp; }

    /** Bluetooth buttons are not handled while a button test runs. */
    public boolean isBluetoothLocked() { return data().isBtTestActive(); }

    @SuppressWarnings("deprecation")
    public boolean isServiceRunning(Class<?> service) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the fully qualified class name with every running service.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // --- local settings ---

    public EnrollmentResponse getEnrollment() { return data().getEnrollments(); }
    public void saveEnrollment(EnrollmentResponse enrollment) { data().setEnrollments(enrollment); }
    public int getSmsBackup() { return data().getSmsBackup(); }
    public void setSmsBackup(int value) { data().setSmsBackup(value); }
    public void setAlarmSettings(AlarmSettings settings) { data().setAlarmSettings(settings); }

    public void saveAlarmParams(String name, int timerMillis, int sosBackground, int sound, int sosOnPower, int repeatDelay) {
        data().saveAlarmParams(name, timerMillis, sosBackground, sound, sosOnPower, repeatDelay);
    }

    // --- alarms: alarm run time, SMS sender, tracking, on-my-way destinations ---

    /** A screen that closes when the running alarm is finished from outside. */
    public interface AlarmListener {
        void onAlarmFinished();
    }

    /**
     * Only one listener is held; setting another replaces it.
     */
    private AlarmListener alarmListener;
    private TrackingLocationManager trackingManager;
    /**
     * One sender, shared through smsSender, getMessages and getSendResultHandler.
     */
    public final SmsFallback smsSender = new SmsFallback();

    public void setAlarmListener(AlarmListener listener) { alarmListener = listener; }
    public AlarmListener getAlarmListener() { return alarmListener; }
    public SmsFallback getMessages() { return smsSender; }
    public SmsFallback getSendResultHandler() { return smsSender; }

    /** A new id for each alarm started on this phone (kept across restarts). */
    public int getNextPacketId() {
        // Reads, adds one and writes back: with nothing stored the first id is 1, then 2, 3 and so
        // on.
        int id = getSharedPreferences(AppData.FILE, MODE_PRIVATE).getInt("NEXT_PACKET_ID", 0) + 1;
        getSharedPreferences(AppData.FILE, MODE_PRIVATE).edit().putInt("NEXT_PACKET_ID", id).apply();
        return id;
    }

    /** WorkManager builds the app's workers with AppWorkerFactory. */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // Installed as the provider, so WorkManager uses AppWorkerFactory and the tracking worker
        // gets the shared TrackingLocationManager.
        return new androidx.work.Configuration.Builder().setWorkerFactory(new AppWorkerFactory()).build();
    }

    /** Starts the alarm service for an alarm whose packets go to the queue destination queueId. */
    public void startAlarmService(String type, String code, String cancelCode, long queueId, int packetId) {
        // AlarmState goes active before the service is asked to start, so readers see the alarm at
        // once.
        AlarmState.setActive(true);
        startService(new Intent(this, AlarmBackgroundService.class).putExtra("alarm", type).putExtra("code", code)
                .putExtra("cancelCode", cancelCode).putExtra("queueId", queueId).putExtra("packetId", packetId));
    }

    public void startAlarm(String type, String code, String cancelCode, long queueId, int packetId) {
        startAlarmService(type, code, cancelCode, queueId, packetId);
    }

    /** Stops the running alarm: the service sends the restoration and lets the screens close. */
    public void stopAlarm() {
        // The service is stopped before AlarmState is cleared.
        stopService(new Intent(this, AlarmBackgroundService.class));
        AlarmState.setActive(false);
    }

    public int getPinRequiredOnCancel() { return data().getPinRequiredOnCancel(); }
    public int getSmsToContactsMode() { return data().getSmsMode(); }

    public static synchronized TrackingLocationManager getTrackingManager() {
        // Made once per process and shared with the tracking worker; synchronized so that two
        // callers can't make two managers.
        if (instance.trackingManager == null) {
            instance.trackingManager = new TrackingLocationManager(instance);
        }
        return instance.trackingManager;
    }

    /** Restarts tracking with the stored settings and reports the position at once. */
    public void resetTracking() {
        // Stopping first means the start works from the stored settings afresh.
        getTrackingManager().stopTracking();
        getTrackingManager().startTracking(true);
    }

    public List<DestinationAddress> getDestinationAddressList() { return data().getDestinationAddresses(); }

    public void addDestinationAddress(DestinationAddress address) {
        List<DestinationAddress> list = getDestinationAddressList();
        // The new id is one above the largest present: an empty list gives 1, and ids 2 and 5 give
        // 6. After the largest id is deleted, that id can be given out again.
        int id = 0;
        for (DestinationAddress a : list) {
            id = Math.max(id, a.getId());
        }
        address.setId(id + 1);
        list.add(address);
        // The list is changed in place and then stored back whole.
        data().setDestinationAddresses(list);
    }

    public void updateDestinationAddress(DestinationAddress address) {
        List<DestinationAddress> list = getDestinationAddressList();
        // Replaces every entry with the same id. With no match the list is stored unchanged and
        // nothing is added.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == address.getId()) {
                list.set(i, address);
            }
        }
        data().setDestinationAddresses(list);
    }

    public void deleteDestinationAddress(int id) {
        List<DestinationAddress> list = getDestinationAddressList();
        // Removes all entries with that id; an unknown id leaves the list as it was.
        list.removeIf(a -> a.getId() == id);
        data().setDestinationAddresses(list);
    }

    /** Hands an on-my-way event (EVENT and its values) to OnMyWayService. */
    public void dispatchEvent(Bundle event) {
        // The bundle's keys are passed on as extras of a broadcast carrying that action string.
        sendBroadcast(new Intent("com.renvatro.android.Security24.service.impl.OnMyWayService").putExtras(event));
    }

    // --- shake to alarm and SOS on the power button (both send the widget's SOS intent) ---

    private BroadcastReceiver powerButtonReceiver;
    /**
     * elapsedRealtime of the last SOS sent; 0 means none yet in this process.
     */
    private long lastSos;

    /** Shakes past shakeThreshold (m/s² beyond gravity; the settings screen registers it while on). */
    private void listenToShakes() {
        shakeListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                // Size of the acceleration minus gravity. At rest this is about 9.81 - 9.81 = 0. A
                // reading of (0, 0, 22) gives 22 - 9.81 = 12.19, which is above the default 10 and
                // fires.
                if (Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH > shakeThreshold) sendSos();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        if (sensorManager != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shakeActivado", false)) {
            sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /** The SOS alarm through the widget's receiver, at most once in 3 s. */
    private void sendSos() {
        long now = SystemClock.elapsedRealtime();
        // Drops triggers that come less than 3000 ms after the last one, so continuous shaking
        // sampled at UI rate sends one SOS per 3 s.
        if (lastSos != 0 && now - lastSos < 3000) return;
        lastSos = now;
        // An explicit component, so only WidgetReceiver gets the SOS intent.
        sendBroadcast(new Intent("com.renvatro.android.Security24.action.SmartPanicsSosIntent")
                .setClassName(this, "com.renvatro.android.smartpanicsNG.receiver.WidgetReceiver"));
    }

    /** Three presses of the power button (screen off or on) within 3 s. */
    public void enableSosOnPowerButton() {
        // Prevents a second registration while one is active.
        if (powerButtonReceiver != null) return;
        powerButtonReceiver = new BroadcastReceiver() {
            // A ring of the last three event times; count is the number of events since the last
            // trigger.
            private final long[] presses = new long[3];
            private int count;

            @Override
            public void onReceive(Context context, Intent intent) {
                long now = SystemClock.elapsedRealtime();
                // Stores at count mod 3; after the increment, count mod 3 points to the oldest of
                // the last three. Presses at 0, 1000 and 2000 ms: the third compares 2000 - 0 =
                // 2000 ≤ 3000, fires and resets count.
                presses[count++ % 3] = now;
                if (count >= 3 && now - presses[count % 3] <= 3000) {
                    count = 0;
                    sendSos();
                }
            }
        };
        // Each power press turns the screen off or on, so listening to both gives one event per
        // press.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        ContextCompat.registerReceiver(this, powerButtonReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void disableSosOnPowerButton() {
        // Does nothing when not enabled; nulling the field lets enableSosOnPowerButton register
        // again.
        if (powerButtonReceiver != null) unregisterReceiver(powerButtonReceiver);
        powerButtonReceiver = null;
    }
}
