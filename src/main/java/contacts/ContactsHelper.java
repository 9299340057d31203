/*
 * Both helpers read global application state as well as their arguments. buildSmsMessage takes the
 * user's name from the saved login and the alarm label from the app config. getContacts parses the
 * session's synced rows as a JSON array. alarmName maps the four known alarm types to their
 * configured names, falls back to string resources, and passes any other type through as its own
 * text.
 */
package contacts;

import android.content.Context;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Contact;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.device.AlarmTypes;

/** The alarm SMS for the account's contacts: its text and the contacts (synced rows "CONTACTS"). */
public class ContactsHelper {

    /** "<alarm name>: <user> ... <lat>,<lng>" in the app's language. */
    public static String buildSmsMessage(String latitude, String longitude, String alarm, Context context) {
        // Requires a saved login that has a SmartPanic. Only a null name is tolerated, and it
        // becomes an empty string.
        String user = RenvaTroApplication.getmAppLoginResponse().getSmartPanic().getNombre();
        // The format arguments are positional: alarm label, user, latitude, longitude.
        return context.getString(R.string.sms_alarm_text, alarmName(alarm, context), user == null ? "" : user, latitude, longitude);
    }

    private static String alarmName(String alarm, Context context) {
        String name;
        int fallback;
        if (AlarmTypes.FIRE.equals(alarm)) {
            name = RenvaTroApplication.getAppConfigData().getFireAlarmName();
            fallback = R.string.fire;
        } else if (AlarmTypes.ASSISTANCE.equals(alarm)) {
            name = RenvaTroApplication.getAppConfigData().getAssistanceAlarmName();
            fallback = R.string.assistance;
        } else if (AlarmTypes.ON_MY_WAY.equals(alarm)) {
            name = RenvaTroApplication.getAppConfigData().getOnMyWayAlarmName();
            fallback = R.string.on_the_go;
        } else if (AlarmTypes.PANIC.equals(alarm)) {
            name = RenvaTroApplication.getAppConfigData().getPanicAlarmName();
            fallback = R.string.panic;
        } else {
            // An unknown type is used as given, and null becomes an empty string.
            return alarm == null ? "" : alarm;
        }
        // An empty configured name counts as unset. For example, an empty fire name gives
        // R.string.fire in the current locale.
        return name == null || name.isEmpty() ? context.getString(fallback) : name;
    }

    /** The account's contacts with a phone number; every alarm type goes to the same list. */
    public static List<Contact> getContacts(String alarm) {
        List<Contact> contacts = new ArrayList<>();
        try {
            // Any parse failure, including a null or malformed payload, lands in the catch below.
            JSONArray rows = new JSONArray(RenvaTroApplication.getSession().getSyncedRows("CONTACTS"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                // optString returns an empty string for a missing key, so rows without a "number"
                // key are skipped as well.
                if (!row.optString("number").isEmpty()) {
                    contacts.add(new Contact(row.optString("name"), row.optString("number")));
                }
            }
        } catch (Exception e) {
            // A failure partway through the array returns the contacts collected so far, not an
            // empty list.
            return contacts;
        }
        return contacts;
    }
}
