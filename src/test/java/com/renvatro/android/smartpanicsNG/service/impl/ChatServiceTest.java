/*
 * Starts ChatService under Robolectric and checks it posted a foreground notification. It then
 * broadcasts ACTION_STOP through the application and expects the service to stop itself.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The chat service runs in the foreground until ChatService.ACTION_STOP is broadcast. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    @Test
    public void runsInForegroundUntilStopBroadcast() {
        ChatService service = Robolectric.buildService(ChatService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ChatService.ACTION_STOP));
        // The broadcast is delivered on the main looper, so the looper must be idled before the
        // self-stop can be observed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
