/*
 * Static accessors over one private preferences file, each getter reading and each setter writing
 * a single key. Strings default to "" and flags to false when never written. Writes use apply(),
 * so they reach memory at once and disk in the background. clear() wipes the whole file, so the
 * flags, the button and the action reset together.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The paired Bluetooth panic button (id, address, name) and the alarm action it sends, with the
 * server's id of that action. Kept in the shared preferences file "BT_BUTTON".
 */
public class BtPreferences {

    /**
     * Looked up on each call rather than cached, so the application instance must already exist
     * when any accessor runs.
     */
    private static SharedPreferences prefs() {
        return RenvaTroApplication.getInstance().getSharedPreferences("BT_BUTTON", Context.MODE_PRIVATE);
    }

    /**
     * An unset key reads as "", never null, so callers test isEmpty() rather than null.
     */
    private static String text(String key) {
        return prefs().getString(key, "");
    }

    /**
     * apply() reports no failure; a read right after sees the new value in memory.
     */
    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /**
     * CONFIGURED and ACTION_ASSIGNED are flags kept apart from the strings; nothing here sets them
     * when an id or action is written, so callers must keep them in step.
     */
    public static boolean isConfigured() { return prefs().getBoolean("CONFIGURED", false); }
    public static void setConfigured(boolean configured) { prefs().edit().putBoolean("CONFIGURED", configured).apply(); }

    public static String getButtonId() { return text("BUTTON_ID"); }
    public static void setButtonId(String id) { put("BUTTON_ID", id); }
    public static String getButtonAddress() { return text("BUTTON_ADDRESS"); }
    public static void setButtonAddress(String address) { put("BUTTON_ADDRESS", address); }
    public static String getButtonName() { return text("BUTTON_NAME"); }
    public static void setButtonName(String name) { put("BUTTON_NAME", name); }

    /** The alarm a press starts (the action's value is the alarm type, see AlarmTypes). */
    public static String getAction() { return text("ACTION"); }
    public static void setAction(String action) { put("ACTION", action); }
    /**
     * The server's id of the action, stored beside the action value and written independently of
     * it.
     */
    public static String getActionId() { return text("ACTION_ID"); }
    public static void setActionId(String id) { put("ACTION_ID", id); }
    public static boolean isActionAssigned() { return prefs().getBoolean("ACTION_ASSIGNED", false); }
    public static void setActionAssigned(boolean assigned) { prefs().edit().putBoolean("ACTION_ASSIGNED", assigned).apply(); }

    /** Forgets the button and its action. */
    public static void clear() { prefs().edit().clear().apply(); }
}
