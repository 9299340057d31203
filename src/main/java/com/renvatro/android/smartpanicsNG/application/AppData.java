/*
 * Holds the app's settings and session in one SharedPreferences file, plus one cached copy of the
 * login reply. The constructor and refresh read the saved reply into the login field; most getters
 * then read it through cfg() or mods(), or fall back to a default when there is no session.
 * Setters write each key at once with apply(), and setLoginResponse and clearLogin also keep
 * Auth.token matching the current session. Many getters are aliases that return the same stored
 * value under other names, so changing one key changes all of them.
 */
package com.renvatro.android.smartpanicsNG.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.renvatro.android.smartpanicsNG.domain.AlarmSettings;
import com.renvatro.android.smartpanicsNG.domain.DestinationAddress;
import com.renvatro.android.smartpanicsNG.domain.Language;
import com.renvatro.android.smartpanicsNG.domain.MainMenuItem;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.device.Auth;
import app.device.DeviceUtils;
import eh.SessionRefresher;
import json.JsonParser;
import model.AlertItem;
import model.LoginResponse;
import polldata.EnrollmentResponse;
import settings.WidgetIcons;
import state.AppState;

/**
 * The app's one store of server address, enrolment data, session (the saved login reply with its
 * account, user, settings and modules) and local settings. RenvaTroApplication hands it out under
 * many accessor names; every value is kept in the shared preferences file "SESSION", so a restart
 * keeps the session.
 */
public class AppData {

    /**
     * Package-visible, so other classes of this package can open the same file.
     */
    static final String FILE = "SESSION";
    private final Context context;
    private final SharedPreferences prefs;
    private final JsonParser json = new JsonParser();
    /**
     * In-memory copy of the saved reply; null means no session, and every session getter checks
     * for that.
     */
    private LoginResponse login;
    /**
     * Kept only in memory and never written to the file, so it is gone after a restart and after
     * clearLogin.
     */
    private EnrollmentResponse enrollments;

    AppData(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        // Loading here lets the getters answer at once with the session saved before the restart.
        refresh();
    }

    private String str(String key, String def) { return prefs.getString(key, def); }
    private int num(String key, int def) { return prefs.getInt(key, def); }
    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after a write sees the new value.
     */
    private void put(String key, String value) { prefs.edit().putString(key, value).apply(); }
    private void put(String key, int value) { prefs.edit().putInt(key, value).apply(); }
    /**
     * Without a session these return a fresh default object on every call, so the getters built on
     * them never see null, and anything set on that object is lost.
     */
    private LoginResponse.Config cfg() { return login == null ? new LoginResponse.Config() : login.getConfig(); }
    private LoginResponse.Modules mods() { return login == null ? new LoginResponse.Modules() : login.getModules(); }
    /**
     * Color.parseColor takes forms like "#FF0000", giving 0xFFFF0000, and throws
     * IllegalArgumentException for an unknown colour, so each colour getter throws on a bad value
     * in the reply.
     */
    private static int color(String value) { return Color.parseColor(value); }

    // --- state kept on disk ---

    /** Reads the saved login reply again. */
    public void refresh() {
        String saved = str("LOGIN_RESPONSE", null);
        login = saved == null ? null : json.fromJson(saved, LoginResponse.class);
        // Auth.token follows the reloaded session and becomes null when none is saved.
        Auth.token = getToken();
    }

    public void persist() { prefs.edit().commit(); }
    public void savePreferences(Context context) { persist(); }

    // --- server address and enrolment ---

    public String getHost() { return str("SERVER_URL", null); }
    /**
     * These aliases, like getHost, read SERVER_URL, which stays null until setServerUrl runs;
     * getPort reads SERVER_PORT as text.
     */
    public String getAddress() { return getHost(); }
    public String getServerAddress() { return getHost(); }
    public String getServerUrl() { return getHost(); }
    public String getIp() { return getHost(); }
    public String getPort() { return str("SERVER_PORT", null); }
    public String getServerPort() { return getPort(); }
    public void setServerUrl(String url) { put("SERVER_URL", url); }
    public void setServerPort(String port) { put("SERVER_PORT", port); }

    /**
     * Name and phone default to empty text, while host and port default to null.
     */
    public String getName() { return str("NAME", ""); }
    public String getUserName() { return getName(); }
    public String getPhone() { return str("PHONE", ""); }
    public String getUserPhone() { return getPhone(); }
    public void setName(String name) { put("NAME", name); }
    public void setPhone(String phone) { put("PHONE", phone); }

    /** Credentials that log this phone in again (from the login reply, or set after a server change). */
    public String getUsername() { return str("USERNAME", null); }
    public String getPassword() { return str("PASSWORD", null); }
    public void setCredentials(String username, String password) {
        // One edit writes both keys, so username and password are stored together.
        prefs.edit().putString("USERNAME", username).putString("PASSWORD", password).apply();
    }

    // --- session ---

    public LoginResponse getLoginResponse() { return login; }

    /** Keeps a login reply as the session; with notify, screens waiting for a login get it as an event. */
    public void setLoginResponse(LoginResponse response, boolean notify) {
        login = response;
        // The reply is kept in memory first, then saved as JSON; response must not be null, since
        // getAccount is called on it next.
        put("LOGIN_RESPONSE", json.toJson(response));
        if (response.getAccount() != null) {
            // The account server is recorded only when none is stored, so it stays on the server
            // of the first login that carried an account until clearLogin removes it or
            // setAccountServer replaces it.
            if (str("ACCOUNT_URL", null) == null) setAccountServer(getHost(), getPort());
            // Every reply that carries an account overwrites the stored credentials.
            setCredentials(response.getAccount().getUsername(), response.getAccount().getPassword());
        }
        if (response.getUser() != null) {
            AppState.setDealer(response.getUser().getDealer());
        }
        // Set only after login has been replaced, because getToken reads that field.
        Auth.token = getToken();
        if (notify) {
            // The reply object itself is the event, so only subscribers to LoginResponse get it.
            EventBus.getDefault().post(response);
        }
    }

    public void saveLoginResponse(LoginResponse response, boolean notify) { setLoginResponse(response, notify); }

    /** Forgets the session: login reply, sync state and the loaded flags. */
    public void clearLogin() {
        login = null;
        enrollments = null;
        // Only session keys go; server address, name, phone, language, alarm settings,
        // destinations and counters stay. The loaded flags are set to false rather than removed,
        // which reads the same as their default.
        prefs.edit().remove("LOGIN_RESPONSE").remove("USERNAME").remove("PASSWORD").remove("ACCOUNT_URL").remove("ACCOUNT_PORT").remove("CONTACTS")
                .remove("GEOFENCES").putBoolean("MODULES_LOADED", false).putBoolean("MAILS_LOADED", false)
                .putBoolean("GEOFENCES_LOADED", false).apply();
        Auth.token = null;
    }

    public void startServices() { RenvaTroApplication.getInstance().startSync(); }
    public void startServices(Context context) { startServices(); }

    /** Logs in again now with the saved credentials and keeps the new session. */
    public void updateLogin() { SessionRefresher.refresh(); }

    public LoginResponse.User getUser() { return login == null ? null : login.getUser(); }
    public LoginResponse.Account getAccount() { return login == null ? null : login.getAccount(); }
    /**
     * Unlike getUser and getAccount, this returns an empty object when there is no session, so
     * getSmartpanicId, getPhoneId and getTelIdKey do not fail on a null then.
     */
    public LoginResponse.SmartPanic getSmartPanic() { return login == null ? new LoginResponse.SmartPanic() : login.getSmartPanic(); }

    /**
     * Null unless both a session and its account exist; the aliases below all return this one
     * value.
     */
    public String getToken() { return login == null || login.getAccount() == null ? null : login.getAccount().getToken(); }
    public String getSessionToken() { return getToken(); }
    public String getAuthToken() { return getToken(); }
    public String getAccessToken() { return getToken(); }
    public String getTicket() { return getToken(); }
    public String getAuthorization() { return getToken(); }
    public String getOauthToken() { return getToken(); }
    public String getDeviceToken() { return getToken(); }

    /**
     * Empty text without a user; otherwise the numeric id as text, so 7 gives "7".
     */
    public String getAccountId() { return getUser() == null ? "" : String.valueOf(getUser().getAccountId()); }
    public String getCustomerId() { return getAccountId(); }
    public String getGroupId() { return getUser() == null ? "" : getUser().getGroupId(); }
    public String getUserId() { return getUser() == null ? "" : getUser().getId(); }
    public int getUserType() { return getUser() == null ? 0 : getUser().getType(); }
    public String getCode() { return getUser() == null ? "" : getUser().getCode(); }
    public String getCodeC() { return getUser() == null ? "" : getUser().getCodeC(); }
    public String getCodeD() { return getUser() == null ? "" : getUser().getCodeD(); }
    public String getAccountCode() { return getUser() == null ? "" : getUser().getAccountCode(); }
    /**
     * Null rather than empty text when there is no user, unlike the codes above.
     */
    public String getPin() { return getUser() == null ? null : getUser().getPin(); }
    public String getSmartpanicId() { return getSmartPanic().getId(); }
    public String getSpid() { return getSmartpanicId(); }
    public String getPhoneId() { return getSmartPanic().getTelIid(); }
    public String getTelIdKey() { return getSmartPanic().getTelIdKey(); }
    public String getPrcUser() { return getImei(); }
    /**
     * Empty text when the reply or its license is missing.
     */
    public String getLicense() { return login == null || login.getLicense() == null ? "" : login.getLicense().getText(); }

    // --- device ---

    public String getImei() { return DeviceUtils.getImei(context); }
    public String getDeviceId() { return getImei(); }

    // --- account settings from the login reply ---

    public String getAlarmCodeDefault() { return cfg().alarmCode; }
    public String getAlarmCodeB() { return cfg().alarmCodeB; }
    public String getAlarmCodeC() { return cfg().alarmCodeC; }
    public String getAlarmCodeD() { return cfg().alarmCodeD; }
    public String getCancelCodeDefault() { return cfg().cancelCode; }
    public String getCancelCodeB() { return cfg().cancelCodeB; }
    public String getCancelCodeC() { return cfg().cancelCodeC; }
    public String getCancelCodeD() { return cfg().cancelCodeD; }
    /**
     * These two turn a missing code into empty text; the plain B, C and D getters above can return
     * null.
     */
    public String getFireAlarmCode() { return cfg().alarmCodeC == null ? "" : cfg().alarmCodeC; }
    public String getAssistanceAlarmCode() { return cfg().alarmCodeD == null ? "" : cfg().alarmCodeD; }

    public String getPanicAlarmName() { return cfg().panicAlarmName; }
    public String getOnMyWayAlarmName() { return cfg().onMyWayAlarmName; }
    public String getFireAlarmName() { return cfg().fireAlarmName; }
    public String getAssistanceAlarmName() { return cfg().assistanceAlarmName; }
    public String getPanicAlarmDescription() { return cfg().panicAlarmDescription; }
    public String getFireAlarmDescription() { return cfg().fireAlarmDescription; }
    public String getAssistanceAlarmDescription() { return cfg().assistanceAlarmDescription; }
    public int getPanicAlarmState() { return cfg().panicAlarmState; }
    public int getFireAlarmState() { return cfg().fireAlarmState; }
    public int getAssistanceAlarmState() { return cfg().assistanceAlarmState; }
    /**
     * Each colour getter parses its value again on every call; nothing is cached.
     */
    public int getPanicColor() { return color(cfg().panicColor); }
    public int getOnMyWayColor() { return color(cfg().onMyWayColor); }
    public int getFireColor() { return color(cfg().fireColor); }
    public int getAssistanceColor() { return color(cfg().assistanceColor); }
    public int getGenericColor() { return color(cfg().genericColor); }
    public int getPrimaryColor() { return color(cfg().primaryColor); }
    public String getPhoneNumber() { return cfg().phoneNumber; }
    public int getHideVoiceMessage() { return cfg().hideVoiceMessage; }
    public int getAutoVideoRecording() { return cfg().autoVideoRecording; }
    public String getUploadServer() { return cfg().uploadServer; }
    public String getImHereTitle() { return cfg().imHereTitle; }
    public String getAlertTitle() { return cfg().alertTitle; }
    public String getWebTitle() { return cfg().webTitle; }
    public int getPanicBackground() { return cfg().panicBackground; }
    public LoginResponse.TimerAlarmConfiguration getTimerAlarmConfiguration() { return cfg().timerAlarmConfiguration; }
    /**
     * A missing geofence gives a fresh empty one on each call, so changes made to it are not kept.
     */
    public LoginResponse.Geofence getGeofence() { return cfg().geofence == null ? new LoginResponse.Geofence() : cfg().geofence; }
    public LoginResponse.Geofence getAccountData() { return getGeofence(); }

    public String getTimezone() { return cfg().timezone; }
    public int getTrackingOption() { return cfg().trackingOption; }
    public String getUtilitiesName() { return cfg().utilitiesName; }
    public boolean isUtilitiesEnabled() { return cfg().utilitiesEnabled; }
    /**
     * Returns a copy, so callers may change the list without touching the session.
     */
    public ArrayList<AlertItem> getAlertItems() { return cfg().alerts == null ? new ArrayList<>() : new ArrayList<>(cfg().alerts); }
    /**
     * Unlike getAlertItems, this returns the reply's own list when present, so changing it changes
     * the cached session.
     */
    public List<String> getLandingPages() { return cfg().landingPages == null ? new ArrayList<>() : cfg().landingPages; }

    public int getSosButtonMode() { return cfg().sosButtonMode; }
    public int getSosTimerButtonMode() { return cfg().sosTimerButtonMode; }
    public int getFireButtonMode() { return cfg().fireButtonMode; }
    public int getAssistanceButtonMode() { return cfg().assistanceButtonMode; }
    public int getIAmHereButtonMode() { return cfg().iAmHereButtonMode; }
    public int getSosButtonColor() { return color(cfg().sosButtonColor); }
    public int getSosTimerButtonColor() { return color(cfg().sosTimerButtonColor); }
    public int getFireButtonColor() { return color(cfg().fireButtonColor); }
    public int getAssistanceButtonColor() { return color(cfg().assistanceButtonColor); }
    public int getIAmHereButtonColor() { return color(cfg().iAmHereButtonColor); }
    public String getSosButtonText() { return cfg().sosButtonText; }
    public WidgetIcons getWidgetIcons() { return cfg().widgetIcons == null ? new WidgetIcons() : cfg().widgetIcons; }

    public int getGroupsEnabled() { return cfg().groupsEnabled; }
    public int getGroupViewEnabled() { return cfg().groupViewEnabled; }
    public boolean isGenericApp() { return cfg().genericApp; }
    public boolean isQrSignatureEnabled() { return cfg().qrSignatureEnabled; }
    public boolean isQrValidationRequired() { return cfg().qrValidationRequired; }
    public String getBiometricLogin() { return cfg().biometricLogin; }
    public String getBiometricEnabled() { return getBiometricLogin(); }
    public int getBiometricType() { return cfg().unlockMode; }
    public int getUnlockMode() { return getBiometricType(); }
    public int getSettingsLockType() { return cfg().settingsLockType; }
    public String getLockEnabled() { return cfg().lockEnabled; }
    public String getContactEmail() { return cfg().contactEmail; }
    /**
     * BluetoothConnector.start reads this: 1 starts two button services, and any other value
     * starts ValrtService.
     */
    public int getBtButtonType() { return cfg().btButtonType; }
    public String getImageBaseURL() { return cfg().imageBaseUrl; }

    public int getTrackingEnabled() { return cfg().trackingEnabled; }
    public int getTrackingDistance() { return cfg().trackingDistance; }
    public int getTrackingTime() { return cfg().trackingTime; }
    public int getSpeedMax() { return cfg().speedMax; }
    public boolean getBatteryControl() { return cfg().batteryControl; }
    public boolean getHeartBeatControl() { return cfg().heartBeatControl; }

    // --- modules (login reply, refreshed by the module sync) ---

    public LoginResponse.Modules getModules() { return mods(); }

    public void setModules(LoginResponse.Modules modules, List<MainMenuItem> menu) {
        // Ignored without a session; otherwise the whole reply, modules and menu included, is
        // saved again.
        if (login != null) {
            login.setModules(modules, menu);
            put("LOGIN_RESPONSE", json.toJson(login));
        }
    }

    /**
     * Always a new list, so callers can change it freely.
     */
    public ArrayList<MainMenuItem> getMainMenuItems() { return new ArrayList<>(login == null ? new ArrayList<>() : login.getMenu()); }
    public String getAwccToken() { return mods().awccToken; }
    public long getAwccUserId() { return mods().awccUserId; }
    /**
     * Reflects only MODULES_LOADED, which clearLogin resets to false.
     */
    public boolean isLoaded() { return prefs.getBoolean("MODULES_LOADED", false); }
    public void setModulesLoaded(boolean loaded) { prefs.edit().putBoolean("MODULES_LOADED", loaded).apply(); }
    public void setMailsLoaded(boolean loaded) { prefs.edit().putBoolean("MAILS_LOADED", loaded).apply(); }
    public void setGeofencesLoaded(boolean loaded) { prefs.edit().putBoolean("GEOFENCES_LOADED", loaded).apply(); }

    /** Synced lists kept as the server sent them (rows JSON): "CONTACTS", "GEOFENCES". */
    public String getSyncedRows(String key) { return str(key, "[]"); }
    /**
     * Stored as given, with no check; an absent key reads as "[]", an empty JSON array, and
     * clearLogin removes both keys.
     */
    public void setSyncedRows(String key, String rows) { put(key, rows); }

    // --- local settings ---

    public Language getLanguage() { return new Language(str("LANGUAGE_NAME", "Spanish"), str("LANGUAGE_CODE", "es")); }
    public String getLanguageCode() { return getLanguage().getCode(); }
    public void setLanguage(Language language) { setLanguage(language, true); }

    /** Stores the UI language; with apply, the app's locale changes at once. */
    public void setLanguage(Language language, boolean apply) {
        prefs.edit().putString("LANGUAGE_NAME", language.getName()).putString("LANGUAGE_CODE", language.getCode()).apply();
        // The edit comes first, so code in the same process that reads the language after this
        // call already sees the new value when the locale is applied.
        if (apply) {
            RenvaTroApplication.getInstance().applyLocale(RenvaTroApplication.getInstance().getLocale());
        }
    }

    public String getPushToken() { return str("PUSH_TOKEN", ""); }
    public int getPictureCounter() { return num("PICTURE_COUNTER", 0); }
    public void setPictureCounter(int counter) { put("PICTURE_COUNTER", counter); }
    public int getPendingCount() { return num("PACKET_COUNT", 0); }
    /**
     * PACKET_COUNT is one counter behind four names: getPendingCount and getEventSequence read it,
     * and setPacketCount and setAlarmCount write it.
     */
    public int getEventSequence() { return getPendingCount(); }
    public void setPacketCount(int count) { put("PACKET_COUNT", count); }
    public void setAlarmCount(int count) { setPacketCount(count); }
    public int getSmsBackup() { return num("SMS_BACKUP", 0); }
    public void setSmsBackup(int value) { put("SMS_BACKUP", value); }
    public boolean isBtTestActive() { return prefs.getBoolean("BT_TEST", false); }
    public void setBtTestActive(boolean active) { prefs.edit().putBoolean("BT_TEST", active).apply(); }

    public String getAlarmName() { return str("ALARM_NAME", null); }
    /**
     * 15000 ms, that is 15 seconds, until alarm params are saved.
     */
    public int getTimerMillis() { return num("ALARM_TIMER", 15000); }
    public int getSosBackground() { return num("ALARM_SOS_BACKGROUND", 0); }
    public int getAlarmSound() { return num("ALARM_SOUND", 0); }
    public int getSosOnPowerButton() { return num("ALARM_SOS_POWER", 0); }
    public int getRepeatDelay() { return num("ALARM_REPEAT", 0); }

    public void saveAlarmParams(String name, int timerMillis, int sosBackground, int sound, int sosOnPower, int repeatDelay) {
        // One edit stores all six values together.
        prefs.edit().putString("ALARM_NAME", name).putInt("ALARM_TIMER", timerMillis).putInt("ALARM_SOS_BACKGROUND", sosBackground)
                .putInt("ALARM_SOUND", sound).putInt("ALARM_SOS_POWER", sosOnPower).putInt("ALARM_REPEAT", repeatDelay).apply();
    }

    public AlarmSettings getAlarmSettings() {
        String saved = str("ALARM_SETTINGS", null);
        // Null until alarm settings have been saved once.
        return saved == null ? null : json.fromJson(saved, AlarmSettings.class);
    }

    public void setAlarmSettings(AlarmSettings settings) { put("ALARM_SETTINGS", json.toJson(settings)); }

    public EnrollmentResponse getEnrollments() { return enrollments; }
    /**
     * Replaces only the in-memory value.
     */
    public void setEnrollments(EnrollmentResponse enrollments) { this.enrollments = enrollments; }

    // --- alarms: SMS and cancel settings, on-my-way destinations ---

    public int getSmsMode() { return cfg().smsToContactsMode; }
    public int getPinRequiredOnCancel() { return cfg().pinRequiredOnCancel; }
    /**
     * Hands out the application's smsSender field, not a value from the file.
     */
    public SmsFallback getSmsHelper() { return RenvaTroApplication.getInstance().smsSender; }

    public List<DestinationAddress> getDestinationAddresses() {
        DestinationAddress[] saved = json.fromJson(str("DESTINATIONS", "[]"), DestinationAddress[].class);
        // The fixed-size list from Arrays.asList is copied into an ArrayList so callers can add
        // and remove; when nothing is saved the list is empty.
        return new ArrayList<>(Arrays.asList(saved));
    }

    /**
     * The whole list replaces what was saved.
     */
    public void setDestinationAddresses(List<DestinationAddress> list) { put("DESTINATIONS", json.toJson(list)); }

    // --- the MY ALARMS tab entries ---

    public ArrayList<xe.AlarmItem> getAlarmItems() { return cfg().myAlarms == null ? new ArrayList<>() : new ArrayList<>(cfg().myAlarms); }

    // --- the server the account's credentials belong to (its first login's, or set with new credentials) ---

    public final AccountServer accountServer = new AccountServer();
    /**
     * One edit writes host and port, so both change at once.
     */
    public void setAccountServer(String host, String port) { prefs.edit().putString("ACCOUNT_URL", host).putString("ACCOUNT_PORT", port).apply(); }

    /**
     * Inner rather than static, so its getters read the enclosing AppData's file; username and
     * password are the single stored pair, not a separate pair per server.
     */
    public class AccountServer {
        public String getHost() { return str("ACCOUNT_URL", null); }
        public String getPort() { return str("ACCOUNT_PORT", null); }
        public String getUsername() { return AppData.this.getUsername(); }
        public String getPassword() { return AppData.this.getPassword(); }
    }
}
