/*
 * Runs BatteryService with a local backend and a logged-in account. The service is created and
 * started through a ServiceController and must post a foreground notification. It then sends a
 * report into the server's alarms table. A second start command carrying ACTION_STOP on the same
 * controller stops it. The server is started per test and stopped in tearDown.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import backend.BackendServer;
import backend.Store;
import testsupport.GroupsHost;
import testsupport.TestBackend;

/** The battery control that the tracking controls start on this phone: reports the battery level. */
@RunWith(RobolectricTestRunner.class)
public class BatteryServiceTest {

    private BackendServer server;

    @Before
    public void setUp() {
        server = TestBackend.start();
        GroupsHost.login(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void batteryLevelIsReportedUntilStopped() {
        // startCommand(0, 1) passes flags 0 and start id 1. The stop command later reuses the same
        // instance with start id 2.
        ServiceController<BatteryService> controller = Robolectric.buildService(BatteryService.class, new Intent()).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // The report is sent asynchronously, so the looper is idled until the store holds at least
        // one alarm row. Only the first row is checked, for its code and IMEI.
        TestBackend.idleUntil(() -> !server.store.all("alarms").isEmpty());
        JsonObject report = server.store.all("alarms").get(0);
        assertEquals("BAT", Store.value(report, "codigo"));
        assertEquals("357715081358766", Store.value(report, "imei"));

        controller.withIntent(new Intent(BatteryService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
