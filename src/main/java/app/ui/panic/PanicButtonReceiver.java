/*
 * Confirms a button pairing only once: the first broadcast marks the button configured, shows a
 * toast and opens the alarm-choice screen.
 */
package app.ui.panic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.SelectActionBtActivity;

import prefs.BtPreferences;

/**
 * On the link page: the first press of the button being paired (local "PANIC_BUTTON_CLIKED")
 * confirms it; the user then chooses the alarm it sends.
 */
public class PanicButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Later presses return at once, so the choice screen opens only for the first one.
        if (BtPreferences.isConfigured()) {
            return;
        }
        BtPreferences.setConfigured(true);
        Toast.makeText(context, R.string.sync_ok, Toast.LENGTH_SHORT).show();
        Context app = RenvaTroApplication.getInstance();
        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK because there
        // is no activity task to join.
        app.startActivity(new Intent(app, SelectActionBtActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
