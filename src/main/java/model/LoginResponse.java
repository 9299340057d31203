package model;

import com.renvatro.android.smartpanicsNG.domain.MainMenuItem;

import java.util.ArrayList;
import java.util.List;

import ge.FunctionEntry;
import json.JsonParser;
import settings.WidgetIcons;

/**
 * Reply of the login call. A null account means the server knows no account for the credentials.
 * The app keeps the whole reply (see AppData) and reads the session, settings and modules from it.
 */
public class LoginResponse {

    private Account account;
    private User user;
    private Text terms;
    private Text license;
    private SmartPanic smartPanic;
    private Config config;
    private Modules modules;
    private List<MainMenuItem> menu;

    public Account getAccount() { return account; }
    public User getUser() { return user; }
    public Text getTerms() { return terms == null ? new Text() : terms; }
    public Text getLicense() { return license; }
    public SmartPanic getSmartPanic() { return smartPanic == null ? new SmartPanic() : smartPanic; }
    public Config getConfig() { return config == null ? new Config() : config; }
    public Modules getModules() { return modules == null ? new Modules() : modules; }
    public List<MainMenuItem> getMenu() { return menu == null ? new ArrayList<>() : menu; }

    /** Replaces the modules and menu with a newer copy (module sync). */
    public void setModules(Modules modules, List<MainMenuItem> menu) {
        this.modules = modules;
        this.menu = menu;
    }

    @Override
    public String toString() {
        return new JsonParser().toJson(this);
    }

    /** The monitored account and the credentials that log this phone in again. */
    public static class Account {
        private long id;
        private String username;
        private String password;
        private String token;

        public long getId() { return id; }
        public String getUsername() { return username; }
        public String getPassword() { return password; }
        public String getToken() { return token; }
    }

    /** The person using this phone, with the functions enabled for them. */
    public static class User {
        private String id = "";
        private long accountId;
        private String groupId = "";
        private String name = "";
        private String phone = "";
        private String username = "";
        private String token;
        private int type;
        private String code = "";
        private String codeC = "";
        private String codeD = "";
        private String accountCode = "";
        private String pin;
        private String dealer = "";
        private List<FunctionEntry> functions;

        public String getId() { return id; }
        public long getAccountId() { return accountId; }
        public String getGroupId() { return groupId; }
        public String getName() { return name; }
        public String getPhone() { return phone; }
        public String getUsername() { return username; }
        public String getToken() { return token; }
        public int getType() { return type; }
        public String getCode() { return code == null ? "" : code; }
        public String getCodeC() { return codeC == null ? "" : codeC; }
        public String getCodeD() { return codeD == null ? "" : codeD; }
        public String getAccountCode() { return accountCode; }
        public String getPin() { return pin; }
        public String getDealer() { return dealer == null ? "" : dealer; }
        public List<FunctionEntry> getFunctions() { return functions == null ? new ArrayList<>() : functions; }
    }

    /** Terms or licence text ("" = nothing to accept). */
    public static class Text {
        private String text = "";

        public String getText() { return text; }
        public String getAgreement() { return text == null ? "" : text; }
    }

    /** This phone's record on the server. */
    public static class SmartPanic {
        private String id = "";
        private String nombre = "";
        private String telefono = "";
        private String telIid = "";
        private String telIdKey = "";

        public String getId() { return id; }
        public String getNombre() { return nombre; }
        public String getTelefono() { return telefono; }
        public String getTelIid() { return telIid; }
        public String getTelIdKey() { return telIdKey == null ? "" : telIdKey; }
    }

    /** Which optional modules the account has (0 = off); also refreshed by the module sync. */
    public static class Modules {
        public int awcc;
        public long awccUserId;
        public String awccToken;
        public int fixedAccounts;
        public int mobileAccounts;
        public int video;
        public int accounts;
        public int chat;
        public int messages;
        public int surveys;
        public int hereIAm;
        public String hereIAmLabel = "";
        public int technicalService;
        public int commands;
    }

    /** Delayed-alarm behaviour set by the account. */
    public static class TimerAlarmConfiguration {
        private int background;
        private String sound;

        public int getBackground() { return background; }
        public String getSound() { return sound; }
    }

    /** Coverage area of the account: polygon of [latitude, longitude] points. */
    public static class Geofence {
        private List<double[]> geocercaCoords = new ArrayList<>();

        public List<double[]> getGeocercaCoords() { return geocercaCoords; }
    }

    /** Account settings for alarms, widget, menus and security, with the values used when absent. */
    public static class Config {
        public String alarmCode, alarmCodeB, alarmCodeC, alarmCodeD;
        public String cancelCode, cancelCodeB, cancelCodeC, cancelCodeD;
        public String panicAlarmName = "", onMyWayAlarmName = "", fireAlarmName = "", assistanceAlarmName = "";
        public String panicAlarmDescription = "", fireAlarmDescription = "", assistanceAlarmDescription = "";
        public int panicAlarmState = 1, fireAlarmState = 1, assistanceAlarmState = 1;
        public String panicColor = "#D32F2F", onMyWayColor = "#1976D2", fireColor = "#F57C00";
        public String assistanceColor = "#388E3C", genericColor = "#616161", primaryColor = "#263238";
        public String phoneNumber = "";
        public int hideVoiceMessage, autoVideoRecording;
        public String uploadServer = "";
        public String imHereTitle = "", alertTitle = "", webTitle = "";
        public String timezone = "";
        public int trackingOption;
        public String utilitiesName = "";
        public boolean utilitiesEnabled;
        public int sosButtonMode = 1, sosTimerButtonMode = 1, fireButtonMode = 1, assistanceButtonMode = 1, iAmHereButtonMode = 1;
        public String sosButtonColor = "#D32F2F", sosTimerButtonColor = "#C2185B", fireButtonColor = "#F57C00";
        public String assistanceButtonColor = "#388E3C", iAmHereButtonColor = "#1976D2";
        public String sosButtonText = "";
        public WidgetIcons widgetIcons;
        public int groupsEnabled, groupViewEnabled;
        public boolean genericApp, qrSignatureEnabled, qrValidationRequired;
        public String biometricLogin = "false", lockEnabled = "false";
        public int unlockMode, settingsLockType;
        public String contactEmail = "";
        public int btButtonType;
        public String imageBaseUrl = "";
        public int trackingEnabled, trackingDistance = 500, trackingTime = 15, speedMax = 80;
        public boolean batteryControl, heartBeatControl;
        public int panicBackground;
        public int smsToContactsMode, pinRequiredOnCancel;
        public TimerAlarmConfiguration timerAlarmConfiguration;
        public Geofence geofence;
        public List<AlertItem> alerts;
        public List<String> landingPages;
    }
}
