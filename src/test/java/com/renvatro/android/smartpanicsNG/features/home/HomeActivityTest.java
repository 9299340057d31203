package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import state.AppState;
import testsupport.Enrolment;
import testsupport.TestBackend;

/** Home's own jobs (J8–J23), opened from the launcher on the stand-in's seeded user. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private BackendServer server;
    private HomeActivity home;
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        server = TestBackend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The launcher on an enrolled phone, then Home as it opens it, with the session refresh done. */
    private HomeActivity open(Intent launch) {
        Enrolment.enrol(false);
        return launch(launch);
    }

    private HomeActivity launch(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                launch.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        TestBackend.idleUntil(() -> home.findViewById(R.id.rlTerms).getVisibility() == View.VISIBLE);
        return home;
    }

    private String title() {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    private static String text(int id) {
        return RenvaTroApplication.getInstance().getString(id);
    }

    private TabLayout tabs() {
        return home.findViewById(R.id.sliding_tabs);
    }

    private Fragment inFrame() {
        return home.getSupportFragmentManager().findFragmentById(R.id.flFunciones);
    }

    @Test
    public void tabsShowTheUsersFunctionsWithTheirNames() {
        open(new Intent());
        ViewGroup strip = (ViewGroup) tabs().getChildAt(0);
        assertEquals(8, tabs().getTabCount());
        boolean[] shown = {true, true, true, false, true, false, false, true};
        for (int i = 0; i < shown.length; i++) {
            assertEquals("tab " + i, shown[i], strip.getChildAt(i).getVisibility() == View.VISIBLE);
        }
        assertEquals(0, tabs().getSelectedTabPosition());
        tabs().getTabAt(4).select();
        assertEquals("Mi familia", title());
        tabs().getTabAt(7).select();
        assertEquals("Mi entorno", title());
        tabs().getTabAt(1).select();
        assertEquals("Mis alarmas", title());
    }

    @Test
    public void reselectingTheFirstTabSaysItIsNotAvailable() {
        open(new Intent());
        tabs().getTabAt(0).select();
        tabs().getTabAt(0).select();
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue(latest instanceof android.app.AlertDialog);
        assertEquals(text(R.string.text_app_not_available), shadowOf((android.app.AlertDialog) latest).getMessage().toString());
    }

    @Test
    public void menuEntriesOpenTheirScreensInTheFrameAndBackReturnsToTheTabs() {
        open(new Intent());
        String tabTitle = title();
        home.findViewById(R.id.button_nav_view).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.llMenuH).getVisibility());
        home.findViewById(R.id.llNotifCenter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("notification.center.NotificationCenterFragment", inFrame().getClass().getName());
        assertEquals("Centro de notificaciones", title());
        assertEquals(View.GONE, home.findViewById(R.id.llMenuH).getVisibility());

        home.findViewById(R.id.button_nav_view).performClick();
        home.findViewById(R.id.llComandos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ze.CommandsFragment", inFrame().getClass().getName());
        assertEquals("Mis comandos", title());

        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.flFunciones).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());
        assertEquals(tabTitle, title());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void licenceAcceptanceHidesThePanelForGood() {
        open(new Intent());
        assertTrue(((TextView) home.findViewById(R.id.tvLicense)).getText().toString().startsWith("Licencia de uso"));
        home.findViewById(R.id.btnOk).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.rlTerms).getVisibility());
        assertEquals(RenvaTroApplication.prefs().getLicense(), AppState.getAcceptedLicense());
    }

    @Test
    public void headerShowsTheEnrolledNameAndPhoneAndTheUserOfThisPhone() {
        open(new Intent());
        assertEquals("Ana Pérez", ((TextView) home.findViewById(R.id.tvName)).getText().toString());
        assertEquals("1155550000", ((TextView) home.findViewById(R.id.tvTel)).getText().toString());
        TestBackend.idleUntil(() -> "7".equals(RenvaTroApplication.userId));
        TestBackend.idleUntil(() -> RenvaTroApplication.getSession().getSyncedRows("CONTACTS").contains("Juan"));
    }

    @Test
    public void unknownAccountOnRefreshEndsTheSessionAndReturnsToEnrolment() {
        Enrolment.enrol(false);
        server.store.delete("users", 7);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        TestBackend.idleUntil(() -> text(R.string.no_account).equals(ShadowToast.getTextOfLatestToast()));
        android.app.AlertDialog nak = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.nak_message), shadowOf(nak).getMessage().toString());
        nak.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertEquals("com.renvatro.android.smartpanicsNG.features.connection.ConnectionChooseQRLandingActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushActionOpensItsScreen() {
        open(new Intent().putExtra("push_action", "SURVEY"));
        assertEquals("app.polls.PollsFragment", inFrame().getClass().getName());
        assertEquals("Centro de notificaciones", title());
        home.onNewIntent(new Intent().putExtra("push_action", "START_CHAT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("chats.ChatsFragment", inFrame().getClass().getName());
        home.onNewIntent(new Intent().putExtra("push_action", "INBOX_MESSAGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("inbox.InboxFragment", inFrame().getClass().getName());
        home.onNewIntent(new Intent().putExtra("push_action", "EVENT_IM_HERE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment", inFrame().getClass().getName());
    }

    @Test
    public void helpersShowTheHomeTabAndFragmentsWithBack() {
        open(new Intent());
        tabs().getTabAt(4).select();
        HomeActivity.showHomeTab();
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        HomeActivity.showFragmentWithBack(home.getSupportFragmentManager(), new app.fragment.EmptyFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void decliningTheLicenceSendsTheEventAndEndsTheSession() {
        open(new Intent());
        home.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idleUntil(home::isFinishing);
        assertEquals(1, server.store.where("alarms", "codigo", "CLNA").size());
        assertEquals(null, session.Session.getToken());
        assertEquals("com.renvatro.android.smartpanicsNG.features.connection.ConnectionChooseQRLandingActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraPictureBecomesTheProfilePicture() throws Exception {
        Intent capture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(capture, camera);
        open(new Intent());
        TestBackend.idleUntil(() -> "7".equals(RenvaTroApplication.userId));
        home.findViewById(R.id.ivImage).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult shot = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        java.io.File photo = new java.io.File(home.getExternalFilesDir(null), "SmartPanics/100_7.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(home).receiveResult(shot.intent, android.app.Activity.RESULT_OK, new Intent());
        TestBackend.idleUntil(() -> text(R.string.ok_uploading_picture).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100_7.jpg", server.store.where("uploads", "name", "100_7.jpg").get(0).get("name").getAsString());
        assertEquals("100_7.jpg", server.store.where("smartpaniccuenta", "usu_iid", "7").get(0).get("usu_cimagen").getAsString());

        home.findViewById(R.id.ivImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.error_uploading_picture), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionPromptsComeOneAfterTheOther() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        open(new Intent());
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.permissions_notifications), ((TextView) first.findViewById(android.R.id.message)).getText().toString());
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog next = ShadowDialog.getLatestDialog();
        assertTrue(next != first && next.isShowing());
    }

    @Test
    public void trackingIconOffersHideModeAndPositionUpdate() throws Exception {
        uh.TrackingPreferences.setTrackingEnabled(2);
        uh.TrackingPreferences.setTrackingDistance(1000);
        Enrolment.configure(server, "trackingOption", 1);
        open(new Intent());
        View icon = home.findViewById(R.id.ivTracking);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.ic_h5, shadowOf(((android.widget.ImageView) home.findViewById(R.id.ivTrackingDistance)).getDrawable()).getCreatedFromResId());
        icon.performLongClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutTrackingOptions).getVisibility());
        home.findViewById(R.id.btnHideMode).performClick();
        assertTrue(uh.TrackingPreferences.isHideMode());
        assertEquals(View.GONE, home.findViewById(R.id.layoutTrackingOptions).getVisibility());
        icon.performLongClick();
        home.findViewById(R.id.btnUpdatePos).performClick();
        assertEquals(1, androidx.work.WorkManager.getInstance(home).getWorkInfosByTag(
                com.renvatro.android.smartpanicsNG.service.impl.SendMyLocationService.class.getName()).get().size());
    }

    @Test
    public void badgeBroadcastLightsTheNotificationIcons() {
        open(new Intent());
        home.sendBroadcast(new Intent("NOTIFICATION_FILTER").setPackage(home.getPackageName()).putExtra("showBadge", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_centro_not_on, shadowOf(((android.widget.ImageView) home.findViewById(R.id.imgNotifCenter)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.menu_notif, shadowOf(((android.widget.ImageView) home.findViewById(R.id.button_nav_view)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void bluetoothReconnectIsScheduledEveryQuarterHour() {
        open(new Intent());
        android.app.AlarmManager alarms = (android.app.AlarmManager) home.getSystemService(android.content.Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(15 * 60 * 1000, reminder.getIntervalMs());
        assertEquals(com.renvatro.android.smartpanicsNG.receiver.BTAlarmReceiver.class.getName(),
                shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void settingsAskForThePinWhenTheLockIsOn() {
        Enrolment.configure(server, "lockEnabled", "true", "settingsLockType", 1);
        com.google.gson.JsonObject pin = new com.google.gson.JsonObject();
        pin.addProperty("pin", "2468");
        server.store.update("users", 7, pin);
        RuntimeEnvironment.getApplication().getSharedPreferences("SECURITY", 0).edit().putBoolean("LOCK", true).commit();
        open(new Intent());
        for (int attempt = 0; attempt < 2; attempt++) {
            home.findViewById(R.id.button_nav_view).performClick();
            home.findViewById(R.id.llConfig).performClick();
            android.app.AlertDialog lock = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(text(R.string.lock_pin_title), shadowOf(lock).getTitle().toString());
            if (attempt == 0) {
                lock.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());
            } else {
                ((android.widget.EditText) shadowOf(lock).getView()).setText("2468");
                lock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment", inFrame().getClass().getName());
        assertEquals("Configuración", title());
    }

    @Test
    public void bluetoothIconShowsWhilePacketsArePending() {
        prefs.BtPreferences.setConfigured(true);
        RenvaTroApplication.prefs().setPacketCount(2);
        open(new Intent());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivBluetooth).getVisibility());
        RenvaTroApplication.prefs().setPacketCount(0);
        controller.pause().resume();
        assertEquals(View.GONE, home.findViewById(R.id.ivBluetooth).getVisibility());
    }

    @Test
    public void changedServerGetsTheAccountCredentials() throws Exception {
        Enrolment.enrol(false);
        BackendServer moved = new BackendServer().start();
        RenvaTroApplication.getServerSettings().setServerPort(String.valueOf(moved.getPort()));
        launch(new Intent());
        TestBackend.idleUntil(() -> String.valueOf(moved.getPort()).equals(RenvaTroApplication.account().getPort()));
        moved.stop();
    }
}
