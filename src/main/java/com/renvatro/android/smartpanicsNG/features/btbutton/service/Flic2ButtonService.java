/*
 * On each start it shows its own ongoing notification under a separate id and attaches one shared
 * listener to every currently paired button. onDestroy detaches that same instance. Presses go to
 * FlicButtonService.onPress with "BT_TEST_CLICKED" as the test action.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import flic2.Flic2Button;
import flic2.Flic2Manager;

/** {@link FlicButtonService} for the paired Flic 2 buttons. */
public class Flic2ButtonService extends Service {

    private final Flic2Button.Listener listener = button -> FlicButtonService.onPress(this, "BT_TEST_CLICKED");

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FlicButtonService.showOngoing(this, 24002);
        for (Flic2Button button : Flic2Manager.getInstance().getPairedButtons()) {
            button.addListener(listener);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Flic2Button button : Flic2Manager.getInstance().getPairedButtons()) {
            button.removeListener(listener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
