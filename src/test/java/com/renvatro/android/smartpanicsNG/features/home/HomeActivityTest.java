/*
 * Robolectric tests for the Home screen, each reaching it the way a user does. The launcher runs
 * first, its recorded next intent is checked to target Home, and that intent builds Home through a
 * controller kept in a field, so tests can later pause, resume, send new intents to Home or
 * destroy it. A backend server started for each test supplies users, accounts, zones and uploads.
 * Tests edit its store before opening Home, or afterwards, and then force a refresh by clearing
 * LAST_SYNC and cycling pause and resume. Asynchronous work is awaited with TestBackend.idleUntil
 * conditions or by idling the main looper after clicks. The title, tabs, frame and menu helpers
 * read the home field, so they need a launch first.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.PromptAnswer;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.AppFlags;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.environment.EnvironmentFragment;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;
import com.renvatro.android.smartpanicsNG.service.impl.RenvaTroMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import backend.Store;
import state.AppState;
import testsupport.ApiLevel;
import testsupport.Enrolment;
import testsupport.MediaCapture;
import testsupport.TestBackend;

/** Home's own jobs, opened from the launcher on the stand-in's seeded user. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private BackendServer server;
    /**
     * Set by launch and overwritten on each call, so the helpers always act on the most recent
     * Home.
     */
    private HomeActivity home;
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() {
        server = TestBackend.start();
        // Grants Home's runtime permissions ahead of time. The GPS test later denies
        // POST_NOTIFICATIONS to bring up a permission prompt.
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

    /**
     * Asserting the class name here fails fast when the enrolment state sends the launcher
     * somewhere other than Home.
     */
    private HomeActivity launch(Intent launch) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                launch.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is kept so later steps can drive Home's lifecycle and deliver new intents
        // to the same instance.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        // Waits until rlTerms becomes visible. That is the sign that Home's start-up work has
        // settled before the test goes on.
        TestBackend.idleUntil(() -> home.findViewById(R.id.rlTerms).getVisibility() == View.VISIBLE);
        return home;
    }

    private String title() {
        return ((TextView) home.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Resolves strings through the application, so the expected texts come from the same resources
     * Home uses.
     */
    private static String text(int id) {
        return RenvaTroApplication.getInstance().getString(id);
    }

    private TabLayout tabs() {
        return home.findViewById(R.id.sliding_tabs);
    }

    /**
     * Menu screens and pushed screens are placed in flFunciones. This returns null when nothing
     * has been put there.
     */
    private Fragment inFrame() {
        return home.getSupportFragmentManager().findFragmentById(R.id.flFunciones);
    }

    @Test
    public void tabsShowTheUsersFunctionsWithTheirNames() {
        open(new Intent());
        ViewGroup strip = (ViewGroup) tabs().getChildAt(0);
        // There are always eight tabs. Their visibility follows the seeded user's functions: the
        // array marks positions 3, 5 and 6 as hidden and the rest as shown.
        assertEquals(8, tabs().getTabCount());
        boolean[] shown = {true, true, true, false, true, false, false, true};
        for (int i = 0; i < shown.length; i++) {
            assertEquals("tab " + i, shown[i], strip.getChildAt(i).getVisibility() == View.VISIBLE);
        }
        assertEquals(0, tabs().getSelectedTabPosition());
        // Selecting a tab sets the title from its function, so tab 4 gives "Mi familia" and tab 7
        // gives "Mi entorno".
        tabs().getTabAt(4).select();
        assertEquals("Mi familia", title());
        tabs().getTabAt(7).select();
        assertEquals("Mi entorno", title());
        tabs().getTabAt(1).select();
        assertEquals("Mis alarmas", title());
    }

    @Test
    public void aTabWhoseFunctionIsTakenAwayKeepsItsDefaultTitle() {
        open(new Intent());
        // The user is edited on a copy and written back with update, so the change reaches the
        // server only through that call.
        JsonObject user = server.store.get("users", 7).deepCopy();
        user.getAsJsonArray("functions").remove(1); // FuncMiGrupo, the GROUPS tab
        server.store.update("users", 7, user);
        // Zeroing LAST_SYNC makes the next resume refresh at once instead of waiting out the
        // interval that the six-hour test checks.
        RenvaTroApplication.getInstance().getSharedPreferences("SESSION", 0).edit().putLong("LAST_SYNC", 0).commit();
        controller.pause().resume();
        // Waits until the refreshed session user no longer lists FuncMiGrupo, so the tab is
        // checked after the change has arrived.
        TestBackend.idleUntil(() -> !RenvaTroApplication.session().getUser().getFunctions().contains(new ge.FunctionEntry("FuncMiGrupo")));
        // Tab 4 now shows its default "Mi grupo". Selecting it a second time checks that
        // reselection keeps the same title.
        tabs().getTabAt(4).select();
        assertEquals("Mi grupo", title());
        tabs().getTabAt(4).select();
        assertEquals("Mi grupo", title());
    }

    @Test
    public void homeOpensAndReselectsItsFirstTabWithoutTheUnavailableDialog() {
        open(new Intent());
        tabs().getTabAt(0).select();
        // Scans every dialog shown during the test, not only the latest, so an unavailable-app
        // dialog later covered by another dialog still fails the test.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(shown -> shown instanceof android.app.AlertDialog
                && text(R.string.text_app_not_available).equals(String.valueOf(shadowOf((android.app.AlertDialog) shown).getMessage()))));
    }

    /**
     * Opens the side menu, taps the entry and idles so the fragment transaction commits. Returns
     * the frame's fragment class name, or null when the entry opened nothing.
     */
    private String menu(int entry) {
        home.findViewById(R.id.button_nav_view).performClick();
        home.findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return inFrame() == null ? null : inFrame().getClass().getName();
    }

    @Test
    public void menuEntriesOpenTheirScreensInTheFrameAndBackReturnsToTheTabs() {
        open(new Intent());
        String tabTitle = title();
        home.findViewById(R.id.button_nav_view).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.llMenuH).getVisibility());
        // Back first closes an open menu rather than leaving Home.
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.llMenuH).getVisibility());
        assertEquals("notification.center.NotificationCenterFragment", menu(R.id.llNotifCenter));
        assertEquals("Centro de notificaciones", title());
        assertEquals(View.GONE, home.findViewById(R.id.llMenuH).getVisibility());
        assertEquals(EnvironmentFragment.class.getName(), menu(R.id.llAditionalMenuItems));
        assertEquals("Mi entorno", title());
        // An enabled technical-service entry is drawn white. The greyed-entry test compares the
        // same view against darkGrayRenvaTro.
        assertEquals(android.graphics.Color.WHITE, ((TextView) home.findViewById(R.id.tvServicioTecnico)).getCurrentTextColor());
        assertEquals("com.renvatro.android.smartpanicsNG.features.requestservice.RequestServiceFragment", menu(R.id.llServicioTecnico));
        assertEquals("Servicio técnico", title());
        assertEquals("ze.CommandsFragment", menu(R.id.llComandos));
        assertEquals("Mis comandos", title());

        // Back from a menu screen hides flFunciones, shows the pager again and restores the tab
        // title captured at the start.
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.flFunciones).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());
        assertEquals(tabTitle, title());
        tabs().getTabAt(4).select();
        ViewGroup members = home.findViewById(R.id.llMiembros);
        TestBackend.idleUntil(() -> members.getChildCount() > 0);
        // Opening a member and then pressing back returns to the member list. Only the second back
        // finishes Home.
        members.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertTrue(members.isShown());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void greyedMenuEntriesStayClosedAndHiddenOnesAreGone() {
        // The account changes are written before opening, so the first load picks them up.
        // technicalService set to 2 greys its entry, commands set to 0 hides it, and the disabled
        // first menu item keeps the additional entry from opening.
        JsonObject account = server.store.get("accounts", 100).deepCopy();
        account.getAsJsonObject("modules").addProperty("technicalService", 2);
        account.getAsJsonObject("modules").addProperty("commands", 0);
        account.getAsJsonArray("menu").get(0).getAsJsonObject().addProperty("enabled", false);
        server.store.update("accounts", 100, account);
        open(new Intent());
        assertEquals(home.getColor(R.color.darkGrayRenvaTro), ((TextView) home.findViewById(R.id.tvServicioTecnico)).getCurrentTextColor());
        assertEquals(View.GONE, home.findViewById(R.id.llComandos).getVisibility());
        // Tapping a greyed or disabled entry leaves the frame empty and the pager visible.
        assertEquals(null, menu(R.id.llServicioTecnico));
        assertEquals(null, menu(R.id.llAditionalMenuItems));
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());
    }

    @Test
    public void licenceAcceptanceHidesThePanelForGood() {
        open(new Intent());
        assertTrue(((TextView) home.findViewById(R.id.tvLicense)).getText().toString().startsWith("Licencia de uso"));
        home.findViewById(R.id.btnOk).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.rlTerms).getVisibility());
        // Accepting stores the licence currently held in prefs as the accepted one in AppState.
        assertEquals(RenvaTroApplication.prefs().getLicense(), AppState.getAcceptedLicense());
    }

    @Test
    public void headerShowsTheEnrolledNameAndPhoneAndTheUserOfThisPhone() throws Exception {
        // Enrols without launching, so the picture row can be set before Home reads it.
        Enrolment.enrol(false);
        JsonObject picture = new JsonObject();
        picture.addProperty("usu_cimagen", "100_7.jpg");
        // Finds the smartpaniccuenta row for usu_iid 7 by its Id and gives it an image name.
        server.store.update("smartpaniccuenta", Store.value(server.store.where("smartpaniccuenta", "usu_iid", "7").get(0), "Id"), picture);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 24x16 PNG is stored under that name. The later width and height checks prove the
        // avatar bitmap was decoded from this file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(24, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        server.store.putFile("100_7.jpg", png.toByteArray()); // the picture the server holds under that name
        launch(new Intent());
        assertEquals("Ana Pérez", ((TextView) home.findViewById(R.id.tvName)).getText().toString());
        assertEquals("1155550000", ((TextView) home.findViewById(R.id.tvTel)).getText().toString());
        // Waits for the refresh to set userId to "7" and to sync contacts before looking at the
        // avatar.
        TestBackend.idleUntil(() -> "7".equals(RenvaTroApplication.userId));
        TestBackend.idleUntil(() -> RenvaTroApplication.getSession().getSyncedRows("CONTACTS").contains("Juan"));
        ImageView avatar = home.findViewById(R.id.ivImage);
        TestBackend.idleUntilTimed(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals(24, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        assertEquals(16, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void unknownAccountOnRefreshEndsTheSessionAndReturnsToEnrolment() {
        Enrolment.enrol(false);
        // Deleting user 7 makes the session refresh report an unknown account.
        server.store.delete("users", 7);
        // This launcher intent carries only ACTION_MAIN, without the launcher category.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        home = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        TestBackend.idleUntil(() -> text(R.string.no_account).equals(ShadowToast.getTextOfLatestToast()));
        android.app.AlertDialog nak = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.nak_message), shadowOf(nak).getMessage().toString());
        // Exactly one nak dialog may be shown, so the failure is not reported twice.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof android.app.AlertDialog
                && text(R.string.nak_message).equals(String.valueOf(shadowOf((android.app.AlertDialog) shown).getMessage()))).count());
        // Confirming the dialog finishes Home and opens the QR connection landing screen.
        nak.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertEquals("com.renvatro.android.smartpanicsNG.features.connection.ConnectionChooseQRLandingActivity",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushMessagesOpenTheirScreens() {
        open(new Intent());
        // The messaging service is created directly and fed RemoteMessage objects. The intent it
        // starts is handed to the running Home as a new intent.
        RenvaTroMessagingService push = Robolectric.buildService(RenvaTroMessagingService.class).create().get();
        String[][] screens = {{"START_CHAT", "chats.ChatsFragment"}, {"INBOX_MESSAGE", "inbox.InboxFragment"},
                {"EVENT_IM_HERE", "com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment"}};
        for (String[] screen : screens) {
            push.onMessageReceived(new RemoteMessage.Builder("app").addData("action", screen[0]).build());
            controller.newIntent(shadowOf(push).getNextStartedActivity());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen[1], inFrame().getClass().getName());
        }
        // With Home destroyed, a SURVEY push posts a notification instead, with id
        // "SURVEY".hashCode(). Launching its content intent through the launcher opens the polls
        // screen under the notification-center title.
        controller.pause().stop().destroy();
        push.onMessageReceived(new RemoteMessage.Builder("app").addData("action", "SURVEY").addData("title", "Encuesta nueva").build());
        android.app.Notification shown = shadowOf(home.getSystemService(android.app.NotificationManager.class)).getNotification("SURVEY".hashCode());
        assertEquals("Encuesta nueva", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        launch(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals("app.polls.PollsFragment", inFrame().getClass().getName());
        assertEquals("Centro de notificaciones", title());
    }

    @Test
    public void helpersShowTheHomeTabAndFragmentsWithBack() {
        open(new Intent());
        tabs().getTabAt(7).select();
        shadowOf(Looper.getMainLooper()).idle();
        // On tab 7, tapping cvEvents moves the pager back to item 0.
        home.findViewById(R.id.cvEvents).performClick();
        assertEquals(0, ((androidx.viewpager.widget.ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
        // showFragmentWithBack adds exactly one back-stack entry.
        HomeActivity.showFragmentWithBack(home.getSupportFragmentManager(), new app.fragment.EmptyFragment());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void decliningTheLicenceSendsTheEventAndEndsTheSession() {
        open(new Intent());
        // Declining opens a confirmation dialog. Its positive button records one CLNA alarm on the
        // server, clears the session token and opens the QR landing screen.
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

    /**
     * The try block closes the stream it is given. The image is a blank 400x400 JPEG at quality
     * 90.
     */
    private static void jpeg(java.io.OutputStream out) throws java.io.IOException {
        try (out) {
            android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Tapping the avatar opens a chooser dialog. In these tests the positive button leads to the
     * camera and the neutral button to the gallery.
     */
    private void choosePicture(int button) {
        home.findViewById(R.id.ivImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraOrGalleryPictureBecomesTheProfilePicture() throws Exception {
        // Installs a camera app so the capture intent has a handler to start.
        MediaCapture.installCameraApp();
        open(new Intent());
        TestBackend.idleUntil(() -> "7".equals(RenvaTroApplication.userId));
        choosePicture(DialogInterface.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowActivity.IntentForResult shot = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The captured image is written to the path the app reads before the OK result arrives,
        // under the same name the upload is checked for.
        jpeg(new java.io.FileOutputStream(new java.io.File(home.getExternalFilesDir(null), "SmartPanics/100_7.jpg")));
        shadowOf(home).receiveResult(shot.intent, android.app.Activity.RESULT_OK, new Intent());
        TestBackend.idleUntil(() -> text(R.string.ok_uploading_picture).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("100_7.jpg", server.store.where("uploads", "name", "100_7.jpg").get(0).get("name").getAsString());
        assertEquals("100_7.jpg", server.store.where("smartpaniccuenta", "usu_iid", "7").get(0).get("usu_cimagen").getAsString());

        choosePicture(DialogInterface.BUTTON_POSITIVE);
        // A cancelled capture uploads nothing and shows the error toast.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(text(R.string.error_uploading_picture), ShadowToast.getTextOfLatestToast());

        choosePicture(DialogInterface.BUTTON_NEUTRAL);
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        android.content.ContentValues photo = new android.content.ContentValues();
        photo.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "playa.jpg");
        // The MediaStore insert yields a row whose _data path is then created and filled, so the
        // picked URI points to a readable JPEG.
        android.net.Uri picked = home.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (android.database.Cursor row = home.getContentResolver().query(picked, new String[]{"_data"}, null, null, null)) {
            row.moveToFirst();
            java.io.File file = new java.io.File(row.getString(0));
            file.getParentFile().mkdirs();
            jpeg(new java.io.FileOutputStream(file));
        }
        shadowOf(home).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        TestBackend.idleUntil(() -> text(R.string.ok_uploading_picture).equals(ShadowToast.getTextOfLatestToast()));
        // The gallery upload goes out under the same name, so there are now two upload rows.
        assertEquals(2, server.store.where("uploads", "name", "100_7.jpg").size());

        ApiLevel.during(32, () -> choosePicture(DialogInterface.BUTTON_NEUTRAL)); // below API 33 the gallery needs READ_EXTERNAL_STORAGE
        // Denying READ_EXTERNAL_STORAGE shows the explanation in a snackbar rather than opening
        // the gallery.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(text(R.string.permission_denied_explanation), snackbar.getText().toString());
    }

    @Test
    public void withNoRowOfThisPhoneNoPictureIsTakenForAnotherUser() {
        MediaCapture.installCameraApp();
        open(new Intent());
        // Adds another phone's row for user 21 and changes the stored imei, so the new Home finds
        // no row for this phone.
        server.store.insert("smartpaniccuenta", com.google.gson.JsonParser.parseString(
                "{\"Imei\":\"imei-carlos\",\"usu_iid\":\"21\",\"usu_iidcuenta\":\"100\",\"usu_idKey\":\"usu-21\"}").getAsJsonObject());
        android.preference.PreferenceManager.getDefaultSharedPreferences(home).edit().putString("imei", "otro-telefono").commit();
        // Built without the launcher. The one-second idle lets its start-up work finish before the
        // tap.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        long opened = System.currentTimeMillis();
        TestBackend.idleUntil(() -> System.currentTimeMillis() - opened > 1000);
        // Cleared so that only a start caused by the picture tap could be found. The null result
        // shows no capture was started.
        shadowOf(home).clearNextStartedActivities();
        choosePicture(DialogInterface.BUTTON_POSITIVE);
        assertEquals(null, shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void gpsOffAsksForLocationSettingsAndPermissionPromptsComeOneAfterTheOther() {
        // With notifications denied and GPS off, the GPS dialog comes first. Its positive button
        // opens location settings and only then is the notification dialog shown.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class)).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        open(new Intent());
        AlertDialog gps = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(text(R.string.message_gps), ((TextView) gps.findViewById(android.R.id.message)).getText().toString());
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(text(R.string.permissions_notifications), ((TextView) first.findViewById(android.R.id.message)).getText().toString());
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog next = ShadowDialog.getLatestDialog();
        // Cancelling the first prompt brings up a different dialog that is already showing, so the
        // prompts are chained one after another.
        assertTrue(next != first && next.isShowing());
    }

    @Test
    public void trackingIconOffersHideModeAndPositionUpdate() throws Exception {
        // With these tracking preferences, the tracking icon is visible and the distance icon is
        // ic_h5.
        uh.TrackingPreferences.setTrackingEnabled(2);
        uh.TrackingPreferences.setTrackingDistance(1000);
        Enrolment.configure(server, "trackingOption", 1);
        open(new Intent());
        View icon = home.findViewById(R.id.ivTracking);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(R.drawable.ic_h5, shadowOf(((android.widget.ImageView) home.findViewById(R.id.ivTrackingDistance)).getDrawable()).getCreatedFromResId());
        // A long press opens the options panel. Hide mode sets the flag and closes the panel.
        icon.performLongClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutTrackingOptions).getVisibility());
        home.findViewById(R.id.btnHideMode).performClick();
        assertTrue(uh.TrackingPreferences.isHideMode());
        assertEquals(View.GONE, home.findViewById(R.id.layoutTrackingOptions).getVisibility());
        icon.performLongClick();
        home.findViewById(R.id.btnUpdatePos).performClick();
        // get() blocks on the WorkManager future. One job tagged with the SendMyLocationService
        // class name shows the position update was enqueued.
        assertEquals(1, androidx.work.WorkManager.getInstance(home).getWorkInfosByTag(
                com.renvatro.android.smartpanicsNG.service.impl.SendMyLocationService.class.getName()).get().size());
    }

    @Test
    public void badgeBroadcastLightsTheNotificationIcons() {
        open(new Intent());
        // The broadcast is limited to the app's package and carries showBadge true, which switches
        // both icons to their badge drawables.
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
        // 15 * 60 * 1000 = 900000 ms between runs of BTAlarmReceiver.
        assertEquals(15 * 60 * 1000, reminder.getIntervalMs());
        assertEquals(com.renvatro.android.smartpanicsNG.receiver.BTAlarmReceiver.class.getName(),
                shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void settingsAskForThePinWhenTheLockIsOn() {
        // The lock and settingsLockType come from the account config, and pin 2468 from the user.
        // The LOCK preference is also set locally before opening.
        Enrolment.configure(server, "lockEnabled", "true", "settingsLockType", 1);
        JsonObject pin = new JsonObject();
        pin.addProperty("pin", "2468");
        server.store.update("users", 7, pin);
        RuntimeEnvironment.getApplication().getSharedPreferences("SECURITY", 0).edit().putBoolean("LOCK", true).commit();
        open(new Intent());
        for (int attempt = 0; attempt < 2; attempt++) {
            home.findViewById(R.id.button_nav_view).performClick();
            home.findViewById(R.id.llConfig).performClick();
            android.app.AlertDialog lock = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(text(R.string.lock_pin_title), shadowOf(lock).getTitle().toString());
            // The first attempt cancels and stays on the tabs. The second types the PIN and
            // confirms, which must open settings.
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
    public void settingsAskForTheFingerprintWhenBiometricLoginIsOn() {
        Enrolment.configure(server, "lockEnabled", "true", "settingsLockType", 1, "biometricLogin", "true");
        RuntimeEnvironment.getApplication().getSharedPreferences("SECURITY", 0).edit().putBoolean("LOCK", true).commit();
        open(new Intent());
        menu(R.id.llConfig);
        // Cancelling the fingerprint prompt keeps the tabs. Accepting it opens SettingsFragment in
        // the frame.
        PromptAnswer.cancel(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.pager).getVisibility());
        menu(R.id.llConfig);
        PromptAnswer.accept(home);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment", inFrame().getClass().getName());
    }

    @Test
    public void resumeRefreshesOnlyAfterSixHoursAndAFailedRefreshSaysLoginError() {
        open(new Intent());
        server.stop();
        ShadowToast.reset();
        // With the server stopped, this first resume comes right after a fresh sync, so it must
        // show no toast.
        controller.pause().resume();
        // 6 * 3600000 ms plus 60000 puts the last sync one minute past six hours. The next resume
        // then refreshes, fails and shows login_error, and the count of 1 proves the earlier
        // resume did nothing.
        RenvaTroApplication.getInstance().getSharedPreferences("SESSION", 0).edit().putLong("LAST_SYNC", System.currentTimeMillis() - 6 * 3600_000L - 60_000).commit();
        controller.pause().resume();
        TestBackend.idleUntil(() -> text(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void bluetoothIconShowsWhilePacketsArePending() throws Exception {
        // With Bluetooth configured and the server down, a panic sent with the PIN stays pending.
        prefs.BtPreferences.setConfigured(true);
        open(new Intent());
        assertEquals(View.GONE, home.findViewById(R.id.ivBluetooth).getVisibility());
        server.stop();
        // The map flag is switched off only around the panic and restored in finally, so a failing
        // click does not carry it into other tests.
        AppFlags.openMapOnAlarm = false;
        try {
            home.findViewById(R.id.btnPanicC).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnPinSend).performClick();
        } finally {
            AppFlags.openMapOnAlarm = true;
        }
        Intent alarm = shadowOf(home.getApplication()).getNextStartedService();
        // Skips services started before the alarm service, such as the Bluetooth button's.
        while (!AlarmBackgroundService.class.getName().equals(alarm.getComponent().getClassName())) {
            alarm = shadowOf(home.getApplication()).getNextStartedService(); // the Bluetooth button's service first
        }
        org.robolectric.android.controller.ServiceController<AlarmBackgroundService> running =
                Robolectric.buildService(AlarmBackgroundService.class, alarm).create().startCommand(0, 1);
        // While the alarm is pending, a resume shows the Bluetooth icon. Restarting the server on
        // the same port lets the FU alarm arrive and the pending count drop to zero, after which
        // the icon hides.
        controller.pause().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ivBluetooth).getVisibility());
        server.start(server.getPort());
        TestBackend.idleUntil(() -> !server.store.where("alarms", "codigo", "FU").isEmpty() && RenvaTroApplication.prefs().getPendingCount() == 0);
        controller.pause().resume();
        assertEquals(View.GONE, home.findViewById(R.id.ivBluetooth).getVisibility());
        running.destroy();
    }

    /**
     * Inserts a circular zone of radius 200 tied to this phone's IMEI. enabled is stored as given,
     * 1 or 0.
     */
    private JsonObject zone(String name, int enabled) {
        return server.store.insert("smarttrackgeofense", com.google.gson.JsonParser.parseString("{\"Nombre\":\"" + name + "\",\"Type\":\"circle\","
                + "\"Latitud\":-34.6,\"Longitud\":-58.38,\"Radio\":200,\"Enabled\":" + enabled + ",\"Imei\":\"" + RenvaTroApplication.getDevice().getImei() + "\"}").getAsJsonObject());
    }

    @Test
    public void refreshRegistersThePhonesEnabledZonesAndFollowsTheirChanges() {
        String casa = Store.value(zone("Casa", 1), "Id").toString();
        JsonObject club = zone("Club", 0);
        open(new Intent());
        com.google.android.gms.location.GeofencingClient phone = com.google.android.gms.location.LocationServices.getGeofencingClient(home);
        // Only the enabled zone, Casa, is registered, and its request id is its store Id.
        TestBackend.idleUntil(() -> phone.getGeofences().size() == 1);
        assertEquals(casa, phone.getGeofences().get(0).getRequestId());

        JsonObject enabled = new JsonObject();
        enabled.addProperty("Enabled", 1);
        // Enabling Club and forcing a refresh brings the registered zones to two.
        server.store.update("smarttrackgeofense", Store.value(club, "Id"), enabled);
        RenvaTroApplication.getInstance().getSharedPreferences("SESSION", 0).edit().putLong("LAST_SYNC", 0).commit();
        controller.pause().resume();
        TestBackend.idleUntil(() -> phone.getGeofences().size() == 2);
    }

    @Test
    public void changedServerGetsTheAccountCredentials() throws Exception {
        Enrolment.enrol(false);
        // A second server is started on its own port, and the port setting is pointed at it before
        // launch. The account port then follows the new server.
        BackendServer moved = new BackendServer().start();
        RenvaTroApplication.getServerSettings().setServerPort(String.valueOf(moved.getPort()));
        launch(new Intent());
        TestBackend.idleUntil(() -> String.valueOf(moved.getPort()).equals(RenvaTroApplication.account().getPort()));
        moved.stop();
    }
}
