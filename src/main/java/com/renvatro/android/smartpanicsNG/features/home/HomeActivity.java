package com.renvatro.android.smartpanicsNG.features.home;

import ah.ImageUrlBuilder;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import bf.FragmentNavigator;

import ce.ApiRequestRunner;

import network.RequestMode;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.AppFlags;
import com.renvatro.android.smartpanicsNG.application.AppLifecycle;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Device;
import com.renvatro.android.smartpanicsNG.domain.MainMenuItem;
import com.renvatro.android.smartpanicsNG.domain.UserImage;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.MapAlarmsActivity;
import com.renvatro.android.smartpanicsNG.features.environment.EnvironmentFragment;
import com.renvatro.android.smartpanicsNG.features.requestservice.RequestServiceFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;
import com.renvatro.android.smartpanicsNG.features.talerts.ShowWebViewActivity;
import com.renvatro.android.smartpanicsNG.features.view.CustomSwipeViewPager;
import com.renvatro.android.smartpanicsNG.receiver.BTAlarmReceiver;
import com.renvatro.android.smartpanicsNG.receiver.LocationProviderIntentReceiver;
import com.renvatro.android.smartpanicsNG.service.impl.SendMyLocationService;
import com.renvatro.android.smartpanicsNG.service.impl.RenvaTroMessagingService;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import inbox.InboxFragment;

import http.HttpPutRequest;
import rest.ResponseCallback;
import rest.RestRequest;

import eh.SessionRefresher;

import app.login.Credentials;

import ff.ObservableRequest;

import ge.FunctionEntry;
import model.LoginResponse;

import logging.AppLogger;

import executors.ExecutorProvider;

import notification.center.NotificationCenterFragment;

import sender.PacketSender;
import sender.SendCallback;

import queue.PacketBuilder;
import queue.FileUploadJob;
import queue.PacketQueue;
import queue.PacketRequest;
import queue.PacketUrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.polls.PollsFragment;

import kotlin.Unit;

import le.ContactSync;
import le.DataSync;
import le.MenuCallbacks;
import le.ServerLoginTask;
import le.SyncTask;

import me.ServerAddress;

import prefs.BtPreferences;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import pd.PanicDialog;

import state.AppState;

import ui.device.photo.RequestRunner;

import base.BaseActivity;

import rh.AlarmState;

import th.AlarmCanceller;

import ue.ConfigChangeEvent;
import ue.HomePagerAdapter;
import notificationcounters.NotificationCounters;

import uh.TrackingPreferences;

import ui.ApiCallback;

import ve.HostFragment;

import accounts.AccountsFragment;

import app.device.AlarmTypes;
import app.device.Callbacks;
import app.device.DeviceUtils;
import app.device.FileUtils;
import app.device.ImageResizer;
import app.device.LockPrompt;
import app.device.PermissionHelper;
import app.device.ReceiverRegistrar;
import app.device.UrlParams;

import schedulers.IoScheduler;

import bluetooth.BluetoothConnector;

import xe.AlarmItem;
import xe.AlarmsFragment;

import xg.CamerasFragment;

import chats.ChatsFragment;

import alerts.AlertsFragment;

import ze.CommandsFragment;

import zg.AlarmPermissionDialog;
import zg.ConfirmDialog;
import zg.DialogResultListener;
import zg.MenuDialog;
import zg.OnMyWayDialog;
import zg.PinDialog;

/**
 * Home screen that hosts the tabs and menus and receives callbacks from alarm lists, menu
 * fragments and sync tasks; as a location listener it only removes itself from updates on the
 * first fix it receives.
 */
public class HomeActivity extends BaseActivity implements LocationListener, Callbacks,
        AlarmsFragment.AlarmActionListener, MenuCallbacks {
    public static final String LOG_TAG = "@-" + HomeActivity.class.getSimpleName();
    /**
     * Request codes that onActivityResult tells apart: CAMERA_REQUEST is the profile photo,
     * CAMERA_REQUEST_MASS is the alarm photo handed to the on-my-way service, and
     * PICK_IMAGE_REQUEST is a gallery pick for the profile photo.
     */
    private static final int CAMERA_REQUEST = 1235;
    private static final int CAMERA_REQUEST_MASS = 1888;
    private static final int PICK_IMAGE_REQUEST = 1889;
    /**
     * Set in onCreate and cleared at the end of onResume, so exactly the first resume after a
     * create forces refreshUserData whatever the time since the last sync.
     */
    public static boolean firstResume = false;
    /**
     * True from onCreate until onDestroy; static so code outside this activity can read it without
     * a reference.
     */
    public static boolean isAppRunning;
    public static boolean alertSent;
    /**
     * Request code for the storage read permission, asked before opening the gallery only on API
     * levels below 33; onRequestPermissionsResult matches it.
     */
    private static final int RC_HANDLE_STORAGE_PERM = 1987;
    /**
     * Bundle key under which onSaveInstanceState stores selectedGroupPosition and onCreate reads
     * it back.
     */
    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_drawer_group_position";
    /**
     * Computed once when the class is loaded, not per activity instance.
     */
    static String timestampId = DeviceUtils.currentTimestamp();
    /**
     * A flag that other code can set; the next onResume then selects the environment tab and puts
     * the flag back to false, so it acts once.
     */
    public static Boolean showEnvironmentOnResume = Boolean.FALSE;
    /**
     * Static so the static helpers can switch tabs; setupTabs replaces it with a new adapter on
     * each create.
     */
    static HomePagerAdapter pagerAdapter;
    static CustomSwipeViewPager viewPager;
    /**
     * Panic dialog shown for type B alarms; the on-my-way receiver dismisses it and nulls it
     * before showing the on-my-way dialog.
     */
    Dialog pendingDialog = null;
    TabLayout tabLayout;
    TextView titleText;
    ImageView trackingIcon;
    ImageView trackingDistanceIcon;
    /**
     * Resource value read in bindViews: "0" makes the nav button open the menu bar, "1" hides the
     * tabs, shows a footer image and makes the button open settings.
     */
    private String customId;
    /**
     * Title captured before a function fragment covers the pager, restored by onBackPressed when
     * the frame closes.
     */
    private String savedTitle;
    /**
     * Static so updateNotifBadge, a static method, can swap its drawable.
     */
    static ImageView navViewButton;
    /**
     * Alarm photo path and its timestamp-only name, both set by prepareImageFile and read by
     * sendPhotoToService.
     */
    private String photoPath;
    private String simplePhotoName;
    /**
     * Profile photo path and file name, set as side effects of createPhotoFile and read by the
     * preview, upload and user PUT.
     */
    private String profilePhotoPath;
    private String profilePhotoName;

    /**
     * The account row whose IMEI matches this device, found by loadAccountImage;
     * uploadProfilePicture and buildPhotoFileName dereference it, so they need that search to have
     * found a row first.
     */
    private Device userData;
    private TextView nameTextView;
    private TextView phoneTextView;
    private LocationManager locationManager;
    /**
     * Registered in onResume for the "NOTIFICATION_FILTER" action; a badge intent lights the
     * notification icons and rebuilds the menu, any other intent refreshes the tracking icons.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With showBadge true both the notification-centre icon and the nav button switch to
            // their notification variants; the extra defaults to false when absent.
            if (intent.getBooleanExtra("showBadge", false)) {
                notifCenterIcon
                        .setImageDrawable(notifCenterIcon.getContext().getDrawable(R.drawable.ic_centro_not_on));
                navViewButton.setImageDrawable(navViewButton.getContext().getDrawable(R.drawable.menu_notif));
                // Rebuilding the menu clicks also re-reads the menu labels and the additional menu
                // item, so counters changed by the notification show up.
                setupMenuClicks();
            } else {
                HomeActivity.this.updateTrackingUi();
            }

            // This receiver only ever shows the Bluetooth icon; hiding it is left to onResume and
            // hideBluetoothIcon.
            if (RenvaTroApplication.prefs().getPendingCount() != 0 && BtPreferences.isConfigured())
                bluetoothIcon.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private BroadcastReceiver widgetAlarmReceiver;
    private BroadcastReceiver onMyWayReceiver;
    private BroadcastReceiver locationProviderReceiver;

    /**
     * Created in onCreate on the IO scheduler and disposed in onDestroy when present.
     */
    private ObservableRequest messageManager;
    /**
     * Set to true only when onCreate receives a saved state bundle.
     */
    private boolean restoredState;
    /**
     * Read from default shared preferences under "navigation_drawer_learned", false when never
     * stored.
     */
    private boolean drawerLearned;
    private int previousTab = 0;
    /**
     * Tracking state copied from TrackingPreferences by updateTrackingUi; mode 2 shows the
     * tracking icons, any other value hides them.
     */
    int trackingMode;
    /**
     * Tracking distance that picks the distance icon in updateTrackingUi.
     */
    private int trackingDistance;
    /**
     * Hide mode flag; onHideModeClick toggles it and writes the new value back to
     * TrackingPreferences in the same step.
     */
    private boolean hideMode;
    /**
     * False only when onCreate was started from a hardware button, so startAlarmWithDialog skips
     * the PIN dialog and opens the map at once.
     */
    boolean showAlarmDialogs = true;
    boolean alarmPending = false;
    boolean photoTaken = false;
    boolean pendingState = false;
    /**
     * Saved in onSaveInstanceState and restored in onCreate; shown code reads it nowhere else.
     */
    private int selectedGroupPosition = 0;
    /**
     * Sync steps run in order by loadData: refreshUserData starts with index 0 (value 1), and each
     * onSectionUpdated or onError moves pageCursor on. The chain runs 1, 2, 3, then 5, which
     * matches no case in loadData, so it ends there quietly.
     */
    private final int[] pageIndexes = {1, 2, 3, 5};
    /**
     * Index into pageIndexes; advancePage stops loading once it reaches the array length of 4.
     */
    private int pageCursor = 0;
    /**
     * The one permission dialog on screen; each show*Dialog method replaces it, onPause dismisses
     * it, and checkPermissions dismisses it when nothing is left to ask.
     */
    private Dialog currentDialog;
    /**
     * Set when the battery dialog is declined or cancelled, which stops needsBatteryPermission
     * from asking again in this activity instance.
     */
    private boolean batteryPermissionDenied = false;
    /**
     * Created lazily by the first on-my-way broadcast and nulled when a broadcast carries an empty
     * time.
     */
    private OnMyWayDialog onMyWayDialog = null;
    /**
     * Menu counters: a count of 0 hides a menu row, 1 shows it in white, other values show it
     * grey, and 2 also blocks opening it.
     */
    private NotificationCounters menuState;
    /**
     * Queue id from registering the alarm handler URL in onCreate; the licence-declined packet is
     * enqueued under it.
     */
    private long alarmRequestId;
    /**
     * Queue id of the latest profile-photo upload, cancelled in onDestroy.
     */
    long uploadRequestId;
    /**
     * Latest user PUT request, cancelled in onDestroy when it exists.
     */
    private HttpPutRequest uploadTask;

    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    /**
     * Alarm photo file set by prepareImageFile; sendPhotoToService checks it as an image after
     * resizing.
     */
    private File photoFile;
    private BluetoothConnector bluetoothConnector;
    private LinearLayout notifCenterLayout;
    private LinearLayout additionalMenuLayout;
    private LinearLayout technicalServiceLayout;
    private LinearLayout commandsLayout;
    private LinearLayout configLayout;
    /**
     * First entry of the stored main menu items, set by updateAdditionalMenu;
     * openAdditionalFunction opens it only when enabled.
     */
    private MainMenuItem mainMenuItem;
    private TextView additionalMenuText;
    private ImageView additionalMenuIcon;
    private TextView technicalServiceText;
    private TextView commandsText;
    private LinearLayout menuBarLayout;
    /**
     * Static so the static badge helpers and showHomeTab can reach them; assigned in bindViews.
     */
    private static ImageView notifCenterIcon;
    private static FrameLayout functionsFrame;
    private ImageView closeButton;
    private ImageView profileImage;
    /**
     * Static so hideBluetoothIcon can reach it without an instance.
     */
    static ImageView bluetoothIcon;

    /**
     * Picks the alarm code for a type. For A, C and D a non-empty session code wins over the
     * stored preference; B always uses the preference. Any type other than A, B or C falls to the
     * D branch. Example: type C with an empty session code C returns the stored alarmCodeC.
     */
    public static String getAlarmCode(String alarmType) {
        if (alarmType.equals(AlarmTypes.TYPE_A)) {
            if (RenvaTroApplication.session().getCode().isEmpty())
                return RenvaTroApplication.prefs().getAlarmCodeDefault();
            else
                return RenvaTroApplication.session().getCode();
        } else if (alarmType.equals(AlarmTypes.TYPE_B)) {
            return RenvaTroApplication.prefs().getAlarmCodeB();
        } else if (alarmType.equals(AlarmTypes.TYPE_C)) {
            if (RenvaTroApplication.session().getCodeC().isEmpty())
                return RenvaTroApplication.prefs().getAlarmCodeC();
            else
                return RenvaTroApplication.session().getCodeC();
        } else {
            if (RenvaTroApplication.session().getCodeD().isEmpty())
                return RenvaTroApplication.prefs().getAlarmCodeD();
            else
                return RenvaTroApplication.session().getCodeD();
        }
    }

    /**
     * Cancel codes always come from preferences, with no session override; any type other than A,
     * B or C gets the D cancel code.
     */
    public static String getCancelCode(String alarmType) {
        if (alarmType.equals(AlarmTypes.TYPE_A)) {
            return RenvaTroApplication.prefs().getCancelCodeDefault();
        } else if (alarmType.equals(AlarmTypes.TYPE_B)) {
            return RenvaTroApplication.prefs().getCancelCodeB();
        } else if (alarmType.equals(AlarmTypes.TYPE_C)) {
            return RenvaTroApplication.prefs().getCancelCodeC();
        } else {
            return RenvaTroApplication.prefs().getCancelCodeD();
        }
    }

    /**
     * Needs bindViews to have run, since the static icon is null before then.
     */
    public static void hideBluetoothIcon() {
        bluetoothIcon.setVisibility(View.GONE);
    }

    /**
     * Checks only the GPS provider through the application's location service, so a device with
     * only network location counts as disabled.
     */
    private boolean isGpsEnabled() {
        LocationManager manager = (LocationManager) RenvaTroApplication.app().getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True while the system still applies battery optimisation to the app and the user has not
     * declined or cancelled the battery dialog in this instance.
     */
    private boolean needsBatteryPermission() {
        return PermissionHelper.isBatteryOptimized(this) && !batteryPermissionDenied;
    }

    /**
     * Replaces currentDialog; accepting calls onBatteryPermissionResult with the result and
     * cancelling marks the battery permission as denied.
     */
    private void showBatteryPermissionDialog() {
        currentDialog = new ConfirmDialog(HomeActivity.this, null, getResources().getString(R.string.permissions_battery), true, getResources().getString(R.string.accept), this::onBatteryPermissionResult);
        currentDialog.setOnCancelListener(this::onBatteryDialogCancel);
        currentDialog.show();
    }

    /**
     * The exact-alarm permission can be asked for only from API 31, so lower levels always return
     * false.
     */
    private boolean needsAlarmPermission() {
        return Build.VERSION.SDK_INT >= 31 && !PermissionHelper.hasExactAlarmPermission(HomeActivity.this);
    }

    /**
     * Both the result and the cancel handler fall through to the battery dialog when that one is
     * still needed, keeping the permission chain going.
     */
    private void showAlarmPermissionDialog() {
        currentDialog = AlarmPermissionDialog.Companion.create(HomeActivity.this, this::onAlarmPermissionResult);
        currentDialog.setOnCancelListener(this::onAlarmPermissionCancel);
        currentDialog.show();
    }

    /**
     * Asks the notification centre whether anything new exists and hands the answer to
     * updateNotifBadge.
     */
    public static void refreshNotifBadge() {
        NotificationCenterFragment.checkAvailability(HomeActivity::updateNotifBadge);
    }

    /**
     * True shows the "on" notification icon and the notification menu icon, false restores both
     * plain drawables.
     */
    private static void updateNotifBadge(boolean hasNew) {
        if (hasNew) {
            notifCenterIcon.setImageDrawable(notifCenterIcon.getContext().getDrawable(R.drawable.ic_centro_not_on));
            navViewButton.setImageDrawable(navViewButton.getContext().getDrawable(R.drawable.menu_notif));
        } else {
            notifCenterIcon.setImageDrawable(notifCenterIcon.getContext().getDrawable(R.drawable.ic_centro_not));
            navViewButton.setImageDrawable(navViewButton.getContext().getDrawable(R.drawable.menu));
        }
    }

    /**
     * Finds the home tab by its icon rather than a fixed index, since enabled tabs vary, and
     * brings the pager back over the function frame.
     */
    public static void showHomeTab() {
        viewPager.setCurrentItem(pagerAdapter.positionOf(R.drawable.icon_inicio));
        functionsFrame.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);
    }

    /**
     * The title is saved only while the pager is showing, so a later back press restores a tab
     * title rather than a function's title.
     */
    private void openMenu(View view) {
        menuBarLayout.setVisibility(View.VISIBLE);
        if (!functionsFrame.isShown()) {
            savedTitle = titleText.getText().toString();
        }
    }

    /**
     * Accepting goes to onNotificationPermissionResult; only cancelling moves the chain on to the
     * exact-alarm dialog.
     */
    private void showNotificationPermissionDialog() {
        currentDialog = new ConfirmDialog(HomeActivity.this, null, getResources().getString(R.string.permissions_notifications), false, getResources().getString(R.string.accept), this::onNotificationPermissionResult);
        currentDialog.setOnCancelListener(this::onNotificationCancel);
        currentDialog.show();
    }

    private void onSettingsClick(View view) {
        openSettings();
    }

    private void onMenuButtonClick(View view) {
        showMenuDialog();
    }

    /**
     * Takes string resource ids for the message and the action label and shows a long snackbar on
     * the content root.
     */
    private void showSnackbar(int message, int action, View.OnClickListener listener) {
        Snackbar snack = Snackbar.make(findViewById(android.R.id.content), getResources().getString(message), Snackbar.LENGTH_LONG).setAction(getString(action), listener);
        snack.show();
    }

    /**
     * Pops the whole back stack first so no earlier function fragment stays under the notification
     * centre, then swaps the frame in and hides the menu bar.
     */
    private void openNotificationCenter(View view) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        showFragment(getSupportFragmentManager(), new NotificationCenterFragment());
        viewPager.setVisibility(View.GONE);
        functionsFrame.setVisibility(View.VISIBLE);
        titleText.setText(RequestRunner.capitalize(getString(R.string.notification_center)));
        menuBarLayout.setVisibility(View.GONE);
    }

    private void showPermissionDeniedSnackbar() {
        showSnackbar(R.string.permission_denied_explanation, R.string.settings, this::onAppSettingsClick);
    }

    /**
     * Opens the system app-details screen for the app package in a new task so the user can grant
     * a denied permission there.
     */
    private void onAppSettingsClick(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", "com.renvatro.android.Security24", null));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * A disabled item does nothing; the fragment and the title both come from the item's title
     * through createFragmentForMenu and getMenuTitle.
     */
    private void openAdditionalFunction(View view) {
        if (mainMenuItem.isEnabled()) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showFragment(getSupportFragmentManager(), createFragmentForMenu(mainMenuItem.getTitle()));
            viewPager.setVisibility(View.GONE);
            functionsFrame.setVisibility(View.VISIBLE);
            titleText.setText(getMenuTitle(mainMenuItem.getTitle()));
            menuBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A technical-service count of 2 blocks opening; otherwise the back stack is cleared and the
     * service request fragment fills the frame.
     */
    private void openTechnicalService(View view) {
        if (menuState.getTechnicalServiceCount() != 2) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showFragment(getSupportFragmentManager(), new RequestServiceFragment());
            viewPager.setVisibility(View.GONE);
            functionsFrame.setVisibility(View.VISIBLE);
            titleText.setText(RequestRunner.capitalize(getString(R.string.awcc_technical_service)));
            menuBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the server name of the commands function; any failure, such as no user or the
     * function missing so indexOf gives -1 and get throws, keeps the default resource name.
     */
    private void updateMenuLabels() {
        String commandsName = getString(R.string.my_command);
        try {
            FunctionEntry comandosFuncion = new FunctionEntry("FuncMisComandos");
            int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(comandosFuncion);
            FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
            // Trimming makes a blank or whitespace-only server name keep the default label.
            if (entry.getName().trim().length() > 0) {
                commandsName = entry.getName();
            }
        } catch (Exception e) {
            // ignore
        }

        commandsText.setText(RequestRunner.capitalize(commandsName));

        // Count 0 hides a row; count 1 shows white text and other values grey text.
        technicalServiceLayout.setVisibility(menuState.getTechnicalServiceCount() != 0 ? View.VISIBLE : View.GONE);
        commandsLayout.setVisibility(menuState.getCommandsCount() != 0 ? View.VISIBLE : View.GONE);
        technicalServiceText.setTextColor((menuState.getTechnicalServiceCount() == 1) ? Color.WHITE : getColor(R.color.darkGrayRenvaTro));
        commandsText.setTextColor((menuState.getCommandsCount() == 1) ? Color.WHITE : getColor(R.color.darkGrayRenvaTro));
    }

    /**
     * The title copies the commands label, which updateMenuLabels may already have replaced with
     * the server's name.
     */
    private void openCommands(View view) {
        if (menuState.getCommandsCount() != 2) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            showFragment(getSupportFragmentManager(), new CommandsFragment());
            viewPager.setVisibility(View.GONE);
            functionsFrame.setVisibility(View.VISIBLE);
            titleText.setText(commandsText.getText().toString());
            menuBarLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Searches the accounts of the stored group and account id, picks the row for this device's
     * IMEI, stores it as userData and the user id, and loads its picture into the profile image.
     */
    private void loadAccountImage() {
        String port = String.valueOf(RenvaTroApplication.account().getPort());
        String acc = RenvaTroApplication.account().getHost() + ":" + port;
        // The filter is a JSON array of two property/value pairs, URL-encoded as a whole so its
        // brackets, braces and quotes survive the query string; the ids are inserted unquoted.
        String endpoint = acc + "/rest/search/smartpaniccuenta?limit=1000&filter=" +
                Uri.encode(
                        "[" +
                                "{\"property\":\"GrupoId\",\"value\":" + RenvaTroApplication.prefs().getGroupId() + "}," +
                                "{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication.prefs().getAccountId() + "}" +
                                "]"
                );
        // Extra query parameters come from UrlParams.buildQuery with false, unlike the upload and
        // alarm paths that pass true.
        String url = endpoint + UrlParams.buildQuery(false);

        new RestRequest(url, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                // Stays null when the request fails, the JSON can't be parsed or no row matches
                // the IMEI; then the profile image keeps what it already shows.
                UserImage userImage = null;
                if (success) {
                    try {
                        JSONObject result = new JSONObject(response);

                        JSONArray rows = result.getJSONArray("rows");
                        for (int i = 0; i < rows.length(); i++) {
                            Device row = new Device();
                            // A row counts only if it parses and its IMEI matches this device; the
                            // first match wins and becomes userData.
                            if (row.parseJson(rows.getJSONObject(i)) && row.getImei().equals(RenvaTroApplication.config().getImei())) {
                                userData = row;
                                userImage = new UserImage(userData);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                    // The user id is only taken from the row that matched this device
                    if (userImage != null) {
                        try {
                            RenvaTroApplication.userId = userData.getUsuiId();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                }

                // Caches are bypassed in memory and on the network so a newly uploaded picture
                // replaces the old one at once.
                if (userImage != null)
                    Picasso.with(HomeActivity.this)
                            .load(ImageUrlBuilder.build(userImage))
                            .placeholder(R.drawable.ic_gallery)
                            .error(R.drawable.ic_gallery)
                            .networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .into(profileImage);
            }
        }, RequestMode.HYBRID).execute();
    }

    /**
     * Skipped entirely when no account host is stored; otherwise logs in again with the stored
     * username and password and hands the response to handleAccountLogin.
     */
    protected void refreshUserData(boolean goToMenu) {
        if (RenvaTroApplication.account().getHost() != null) {
            ApiCallback<LoginResponse> userCallback = new ApiCallback<LoginResponse>() {
                @Override
                public void onError(Throwable t) {
                    // Hides the progress dialog only when one exists.
                    if (progressDialog != null)
                        progressDialog.hide();
                    String error;
                    // A null message becomes the text "null" when concatenated into the log line.
                    try {
                        error = t.getMessage();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        error = "null";
                    }
                    new AppLogger().logError("Unable to connect to the server, contact your provider. " + error);
                    Toast.makeText(HomeActivity.this, HomeActivity.this.getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
                }

                @Override
                public void onComplete() {
                }

                @Override
                public void onNext(LoginResponse response) {
                    if (progressDialog != null)
                        progressDialog.hide();
                    // The account check, the saving of the user, the syncs, the recreate and the
                    // licence check run once, there.
                    handleAccountLogin(response);
                    // The sync chain and the application's sync start only when the response
                    // carries an account.
                    if (response.getAccount() != null) {
                        loadData(pageIndexes[0]);
                        RenvaTroApplication.app().startSync();
                    }
                }
            };

            // The login runs through ApiRequestRunner on the shared IO scheduler and executor,
            // delivering to userCallback.
            ApiRequestRunner task = new ApiRequestRunner(IoScheduler.get(), ExecutorProvider.get());
            Credentials creds = new Credentials(RenvaTroApplication.account().getUsername(), RenvaTroApplication.account().getPassword());
            task.setCredentials(creds);
            task.execute(userCallback);
        }
    }

    /**
     * Has three outcomes: no account logs out and shows a blocking dialog; a host without a port
     * in its tail saves the user, runs syncs and checks the licence; any other host shows a login
     * error.
     */
    private void handleAccountLogin(LoginResponse response) {
        String host = RenvaTroApplication.prefs().getHost().trim();
        // The last characters of the host tell whether it still carries a port
        String hostTail = host != null ? host.substring(host.length() - 6) : null;
        String port = RenvaTroApplication.prefs().getPort();
        if (response.getAccount() == null) {
            new AppLogger().logError(getResources().getString(R.string.no_account));
            Toast.makeText(this, getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
            clearSession();
            RenvaTroApplication.app().logout();
            // The dialog can't be cancelled or dismissed by an outside touch; its accept button
            // sends the NAK broadcast.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(R.string.nak_message);
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent nakIntended = new Intent("com.renvatro.android.Security24.NAK_BROADCAST");
                            sendBroadcast(nakIntended);
                        }
                    });
            // Showing can fail when the window is gone; the error is printed and nothing else
            // happens.
            try {
                Dialog alertDialog = alertDialogBuilder.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else if (!hostTail.contains(":") && !host.contains("null")) {
            // The user is saved, the session attached and the login marked before the syncs so
            // they run against the new session.
            RenvaTroApplication.app().saveUser(response, false);
            RenvaTroApplication.app().attachSession(this);
            RenvaTroApplication.app().markLoggedIn();
            String license = response.getLicense().getText();
            new AppLogger().setTimeZone(RenvaTroApplication.prefs().getTimezone());
            // Each sync gets a null callback, so none of them advances the pageIndexes chain.
            new ContactSync().load(null);
            new SyncTask().load(null);
            new DataSync().load(null);
            // May finish and restart the activity before the licence check runs.
            recreateIfNeeded();
            checkLicenseFor(license);
            // Compares the stored preference host and port with the account's host and port; only
            // a difference triggers a credential refresh.
            refreshCredentialsIfChanged(new ServerAddress(host, port),
                    new ServerAddress(RenvaTroApplication.account().getHost(), String.valueOf(RenvaTroApplication.account().getPort())));
        } else {
            Toast.makeText(this, getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The comparison is on the toString of each address, so equal host and port text means no
     * refresh.
     */
    private void refreshCredentialsIfChanged(ServerAddress saved, ServerAddress current) {
        if (saved.toString().equals(current.toString())) {
            return;
        }
        refreshCredentials(saved);
    }

    /**
     * Logs in against the saved address with the current account credentials. A response with an
     * account, a licence and a non-empty username and password resets the session, stores those
     * server credentials and refreshes the session; errors are ignored.
     */
    private void refreshCredentials(final ServerAddress address) {
        ApiCallback<LoginResponse> loginCallback = new ApiCallback<LoginResponse>() {
            @Override
            public void onError(Throwable t) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(LoginResponse response) {
                if (response.getAccount() != null && response.getLicense() != null) {
                    String username = response.getAccount().getUsername();
                    String password = response.getAccount().getPassword();
                    if (username != null && !username.isEmpty() && password != null && !password.isEmpty()) {
                        RenvaTroApplication.app().resetSession();
                        RenvaTroApplication.app().saveServerCredentials(address.getHost(), address.getPort(), username, password);
                        SessionRefresher.refresh();
                    }
                }
            }
        };
        ServerLoginTask task = new ServerLoginTask(IoScheduler.get(), ExecutorProvider.get(), address.getHost(), address.getPort());
        task.setCredentials(new Credentials(RenvaTroApplication.account().getUsername(), RenvaTroApplication.account().getPassword()));
        task.execute(loginCallback);
    }

    /**
     * A stored accepted licence that differs from the preference licence shows the terms overlay
     * with the new text on the UI thread; a match only stamps the acceptance time.
     */
    private void checkLicenseFor(final String license) {
        Log.d(LOG_TAG, "Controlando licencia");
        if (!AppState.getAcceptedLicense().equals(RenvaTroApplication.prefs().getLicense())) {
            Log.d(LOG_TAG, "Licencia cambió, aceptar nueva");
            runOnUiThread(new Runnable() {
                public void run() {
                    ((TextView) findViewById(R.id.tvLicense)).setText(license);
                    findViewById(R.id.rlTerms).setVisibility(View.VISIBLE);
                }
            });
        } else {
            RenvaTroApplication.app().setLicenseAcceptedAt(System.currentTimeMillis());
        }
    }

    /**
     * Records the current licence as accepted with the time and hides the terms overlay.
     */
    private void acceptTerms(View view) {
        AppState.setAcceptedLicense(RenvaTroApplication.prefs().getLicense());
        RenvaTroApplication.app().setLicenseAcceptedAt(System.currentTimeMillis());
        findViewById(R.id.rlTerms).setVisibility(View.GONE);
    }

    /**
     * Asks for confirmation before declining; a "yes" result sends the declined event.
     */
    private void showLicenseDeclinedDialog() {
        new ConfirmDialog(
                this,
                null,
                getString(R.string.alert_body_no_accept_license),
                true,
                getString(R.string.yes),
                this::onLicenseDeclineConfirmed
        ).show();
    }

    /**
     * The dialog result arrives as an Object and is cast to Boolean.
     */
    private void onLicenseDeclineConfirmed(Object o) {
        if ((Boolean) o)
            sendLicenseDeclinedEvent();
    }

    private void onTermsDeclined(View view) {
        runOnUiThread(this::showLicenseDeclinedDialog);
    }

    /**
     * Shows progress and queues an event packet whose sequence is the pending count and which
     * carries the current battery level, rounded. Success and failure both hide progress and log
     * out, so a decline ends the session even when the packet can't be sent.
     */
    private void sendLicenseDeclinedEvent() {
        int alarmSequence = RenvaTroApplication.app().getPendingCount();
        findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
        PacketBuilder packet = new PacketBuilder(new SendCallback() {
            @Override
            public void onSmsFallback(List<String> messages, String number) {
                // When sending falls back to SMS, the messages and number go to the application's
                // message processor.
                RenvaTroApplication.app().getMessages().process(messages, number, true);
            }

            @Override
            public void onSuccess(String message, long messageId, String jobId) {
                findViewById(R.id.llProgress).setVisibility(View.GONE);
                logoutAfterLicenseDeclined();
            }

            @Override
            public void onFailure(String message, long messageId) {
                findViewById(R.id.llProgress).setVisibility(View.GONE);
                logoutAfterLicenseDeclined();
            }
        }, new Date().getTime(), AlarmTypes.TYPE_EVENT, alarmSequence, 0, "CLNA", DeviceUtils.getImei(this), "0", "0", "0", "NULL",
                Math.round(DeviceUtils.getBatteryLevel(this)), 0, "", "", "", "", "", ", sV");
        // Uses the queue id registered in onCreate, so this needs onCreate to have run.
        PacketQueue.getInstance().enqueue(packet, alarmRequestId);
    }

    /**
     * Logs out, clears the stored app state, then broadcasts the NAK action.
     */
    private void logoutAfterLicenseDeclined() {
        RenvaTroApplication.app().logout();
        AppState.clear();
        sendBroadcast(new Intent("com.renvatro.android.Security24.NAK_BROADCAST"));
    }

    /**
     * Sends a PUT to the user resource keyed by userData with JSON that links the uploaded image;
     * a failed request clears the profile image, and a toast reports either way.
     */
    public void uploadProfilePicture() {
        String port = String.valueOf(RenvaTroApplication.account().getPort());
        String acc = RenvaTroApplication.account().getHost() + ":" + port + "/Rest/Usuario/" + userData.getUsuIdKey();
        String url = acc + UrlParams.buildQuery(true);

        // The new file name is set before building the JSON so the body carries it.
        userData.setUsucImagen(profilePhotoName);
        uploadTask = new HttpPutRequest(url, "application/json", userData.getJsonLinkImageWithUser(), new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                if (!success)
                    profileImage.setImageBitmap(null);
                Toast.makeText(HomeActivity.this, success ? R.string.ok_uploading_picture : R.string.error_uploading_picture, Toast.LENGTH_SHORT).show();
            }
        }, RequestMode.HYBRID);
        uploadTask.execute();
    }

    /**
     * A tap on the menu bar's own layout closes it.
     */
    private void onMenuLayoutClick(View view) {
        menuBarLayout.setVisibility(View.GONE);
    }

    /**
     * A tap on the options overlay hides it.
     */
    private void onTrackingOptionsClick(View view) {
        findViewById(R.id.layoutTrackingOptions).setVisibility(View.GONE);
    }

    /**
     * Requests a position report at once, then hides the options overlay.
     */
    private void onUpdatePositionClick(View view) {
        startLocationService();
        findViewById(R.id.layoutTrackingOptions).setVisibility(View.GONE);
    }

    private void onHideModeClick(View view) {
        TrackingPreferences.setHidden(hideMode = !hideMode);
        findViewById(R.id.layoutTrackingOptions).setVisibility(View.GONE);
        updateHideModeIcon();
    }

    /**
     * Enqueues a one-time location report that WorkManager holds until a network connection is
     * available.
     */
    private void startLocationService() {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest.Builder positionReportBuilder = new OneTimeWorkRequest.Builder(SendMyLocationService.class)
                .setConstraints(constraints);
        WorkManager.getInstance(this).enqueue(positionReportBuilder.build());
    }

    /**
     * Keeps the hide-mode switch and the tracking icon in step with hideMode.
     */
    private void updateHideModeIcon() {
        int icon = R.drawable.stealth_mode_off;
        if (hideMode) {
            icon = R.drawable.stealth_mode_on;
            ((SwitchCompat) findViewById(R.id.btnHideMode)).setChecked(true);
        } else {
            ((SwitchCompat) findViewById(R.id.btnHideMode)).setChecked(false);
        }
        trackingIcon.setImageResource(icon);
    }

    /**
     * A null or false result counts as a refusal and stops later battery prompts.
     */
    private void onBatteryPermissionResult(Object result) {
        if (result != null && (Boolean) result) {
            PermissionHelper.requestIgnoreBatteryOptimizations(HomeActivity.this);
        } else
            batteryPermissionDenied = true;
    }

    private void onBatteryDialogCancel(DialogInterface dialogInterface) {
        batteryPermissionDenied = true;
    }

    /**
     * Accepting opens the system request for exact alarms; declining moves on to the battery
     * dialog when needed.
     */
    private Unit onAlarmPermissionResult(Boolean result) {
        if (result)
            PermissionHelper.requestExactAlarmPermission(HomeActivity.this);
        else if (needsBatteryPermission())
            showBatteryPermissionDialog();
        return null;
    }

    private void onAlarmPermissionCancel(DialogInterface dialogInterface) {
        if (needsBatteryPermission())
            showBatteryPermissionDialog();
    }

    /**
     * The dialog result is ignored; the system permission request is always made.
     */
    private void onNotificationPermissionResult(Object o) {
        PermissionHelper.requestNotificationPermission(HomeActivity.this, null);
    }

    /**
     * Cancelling the notification dialog moves the chain on to the exact-alarm dialog when needed.
     */
    private void onNotificationCancel(DialogInterface dialogInterface) {
        if (needsAlarmPermission())
            showAlarmPermissionDialog();
    }

    /**
     * Opens the system location settings only on a true result.
     */
    private void onLocationSettingsResult(Object object) {
        if ((Boolean) object)
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Opens settings the same way as the nav button and closes the menu bar.
     */
    private void openConfig(View view) {
        openSettings();
        menuBarLayout.setVisibility(View.GONE);
    }

    /**
     * Shows at most one permission dialog per call, in the order notifications, exact alarms,
     * battery; when nothing is missing it dismisses any leftover dialog.
     */
    private void checkPermissions() {
        if (PermissionHelper.checkNotificationPermission(this) != PackageManager.PERMISSION_GRANTED) {
            showNotificationPermissionDialog();
        } else if (needsAlarmPermission()) {
            showAlarmPermissionDialog();
        } else if (needsBatteryPermission()) {
            showBatteryPermissionDialog();
        } else {
            if (currentDialog != null)
                currentDialog.dismiss();
        }
    }

    /**
     * Must run after setContentView, since it looks up views and assigns the static ones the
     * static helpers use.
     */
    protected void bindViews() {
        customId = getString(R.string.id_custom);
        notifCenterIcon = findViewById(R.id.imgNotifCenter);

        tabLayout = findViewById(R.id.sliding_tabs);
        showAlarmDialogs = true;
        navViewButton = findViewById(R.id.button_nav_view);
        titleText = findViewById(R.id.tvTitle);
        trackingIcon = findViewById(R.id.ivTracking);
        trackingDistanceIcon = findViewById(R.id.ivTrackingDistance);

        bluetoothIcon = findViewById(R.id.ivBluetooth);
        notifCenterLayout = findViewById(R.id.llNotifCenter);
        additionalMenuLayout = findViewById(R.id.llAditionalMenuItems);
        technicalServiceLayout = findViewById(R.id.llServicioTecnico);
        commandsLayout = findViewById(R.id.llComandos);
        configLayout = findViewById(R.id.llConfig);
        additionalMenuText = findViewById(R.id.tvAditionalMainFunction);
        additionalMenuIcon = findViewById(R.id.ivAdditionalMainFunction);
        technicalServiceText = findViewById(R.id.tvServicioTecnico);
        commandsText = findViewById(R.id.tvComandos);
        menuBarLayout = findViewById(R.id.llMenuH);
        functionsFrame = findViewById(R.id.flFunciones);
        closeButton = findViewById(R.id.btnCerrar);
        profileImage = findViewById(R.id.ivImage);
        nameTextView = findViewById(R.id.tvName);
        phoneTextView = findViewById(R.id.tvTel);

        nameTextView.setText(RenvaTroApplication.prefs().getName());
        phoneTextView.setText(RenvaTroApplication.prefs().getPhone());

        // Any value of the custom id other than "0" or "1" leaves the nav button without a click
        // listener.
        if (customId.equals("0")) {
            navViewButton.setOnClickListener(this::openMenu);
        } else if (customId.equals("1")) {
            tabLayout.setVisibility(View.GONE);
            ImageView footerImg = findViewById(R.id.footer_custom);
            footerImg.setVisibility(View.VISIBLE);
            footerImg.setBackgroundColor(Color.WHITE);
            navViewButton.setPadding(25, 25, 25, 25);
            navViewButton.setOnClickListener(this::onSettingsClick);
        }

        // Tapping the profile picture opens the photo-source menu.
        profileImage.setOnClickListener(this::onMenuButtonClick);
    }

    /**
     * Wires the terms overlay's accept and decline buttons.
     */
    private void setupButtons() {
        findViewById(R.id.btnOk).setOnClickListener(this::acceptTerms);
        findViewById(R.id.btn_cancel).setOnClickListener(this::onTermsDeclined);
    }

    /**
     * Order matters: queue ids, receivers and the alarm intent come before the layout, while views
     * must be bound before tracking UI, account image, tabs and menu clicks touch them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstResume = true;
        isAppRunning = true;
        Log.d(LOG_TAG, "onCreate");
        RenvaTroApplication.app().registerActivity(this);
        // Disposed in onDestroy.
        messageManager = new ObservableRequest(IoScheduler.get(), ExecutorProvider.get());

        // Crear acción de alarma al queue de paquetes y almacenar su id para referencia futura.
        String alarmHandlerUrl = "/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true);
        // Kept so the licence-declined packet can be enqueued under this id later.
        alarmRequestId = PacketQueue.getInstance().register(new PacketUrl(alarmHandlerUrl));
        menuState = new NotificationCounters();

        RenvaTroMessagingService.bind(getSupportFragmentManager());

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        setupActivity();
        Log.d("GPS_STATUS", String.valueOf(isGpsEnabled()));
        // With GPS off, a dialog offers the location settings screen.
        if (!isGpsEnabled()) {
            new ConfirmDialog(
                    this,
                    null,
                    getString(R.string.message_gps),
                    true,
                    getString(R.string.configuration_gps_android),
                    this::onLocationSettingsResult
            ).show();
        }

        // Widget alarm broadcasts go through the same handling as an alarm launch intent.
        widgetAlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                HomeActivity.this.handleAlarmIntent(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renvatro.android.Security24.WIDGET_ALARM_BROADCAST");
        ReceiverRegistrar.INSTANCE.register(this, widgetAlarmReceiver, filter, false);

        // Handles on-my-way updates, which show, update or close the on-my-way dialog, and image
        // broadcasts, which go to the open dialog only.
        onMyWayReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (intent.getAction().equals("com.renvatro.android.Security24.ON_MY_WAY_ALARM_BROADCAST")) {
                        // Any open panic dialog is dismissed so the on-my-way dialog takes its
                        // place.
                        if (pendingDialog != null) {
                            try {
                                pendingDialog.dismiss();
                                pendingDialog = null;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }

                        if (onMyWayDialog == null) {
                            showOnMyWayDialog();
                        }
                        String time = intent.getStringExtra("ON_MY_WAY_ALARM_TIME");
                        boolean tracking = intent.getBooleanExtra("ON_MY_WAY_TRACKING_DESTINATION", false);

                        // An empty time closes the dialog and forgets it; a missing time extra
                        // throws here and the outer catch prints it.
                        if (time.equals("")) {
                            onMyWayDialog.dismiss();
                            onMyWayDialog = null;
                        } else {
                            onMyWayDialog.setTime(time);
                            onMyWayDialog.setTrackingDestination(tracking);
                        }
                    } else if (intent.getAction().equals("ON_MY_WAY_IMAGE_BROADCAST")) {
                        if (onMyWayDialog != null)
                            onMyWayDialog.onImageReceived(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("com.renvatro.android.Security24.ON_MY_WAY_ALARM_BROADCAST");
        filter2.addAction("ON_MY_WAY_IMAGE_BROADCAST");
        ReceiverRegistrar.INSTANCE.register(this, onMyWayReceiver, filter2, false);

        // Runs only on a fresh create so a recreated activity does not fire the same alarm again.
        if (savedInstanceState == null)
            handleAlarmIntent(getIntent());

        setContentView(R.layout.activity_home);

        bindViews();
        setupButtons();
        updateTrackingUi();

        AppLifecycle.onHomeStarted();

        loadAccountImage();

        // The selected position is restored only from a saved state bundle, which also marks
        // restoredState.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        drawerLearned = prefs.getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            selectedGroupPosition = savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM);
            restoredState = true;
        }
        viewPager = findViewById(R.id.pager);
        setupTabs();
        setupMenuClicks();

        // A launch from a hardware button turns the PIN dialogs off and starts the alarm kind
        // stored in BtPreferences; a null in that path is caught and printed.
        try {
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("EXTRA_FROM_BUTTON", false)) {
                showAlarmDialogs = false;
                if (BtPreferences.getAction().equals(AlarmTypes.TYPE_A_EXTRA)) {
                    startAlarmTypeA();
                } else if (BtPreferences.getAction().equals(AlarmTypes.TYPE_C_EXTRA)) {
                    startAlarmTypeC();
                } else if (BtPreferences.getAction().equals(AlarmTypes.TYPE_D_EXTRA)) {
                    startAlarmTypeD();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Fires the Bluetooth reminder receiver with a wakeup one second from now and then every
        // 15 minutes (15 × 60 × 1000 = 900,000 ms), using request code 0 and an immutable pending
        // intent.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intentReminder = new Intent(this, BTAlarmReceiver.class);
        PendingIntent alarmReminderIntent = PendingIntent.getBroadcast(this, 0, intentReminder, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, 15 * 60 * 1000, alarmReminderIntent);

        // The same handler URL is registered again, giving the location-provider receiver its own
        // queue id.
        String url = "/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true);
        this.locationProviderReceiver = LocationProviderIntentReceiver.create(
                PacketQueue.getInstance().register(new PacketUrl(url))
        );
        IntentFilter locationFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        ReceiverRegistrar.INSTANCE.register(this, locationProviderReceiver, locationFilter, true);

        // Starts the shared Bluetooth connector for this context.
        this.bluetoothConnector = BluetoothConnector.getInstance(this);
        this.bluetoothConnector.start();

        // A launch from a push notification opens its target fragment over the pager.
        showPushFragment(getIntent());
    }

    /**
     * Maps push_action values to fragments; an unknown action opens nothing, and a null action
     * throws in the switch and is caught.
     */
    private void showPushFragment(Intent intent) {
        try {
            if (intent.getExtras() != null && intent.hasExtra("push_action")) {
                String action = intent.getStringExtra("push_action");
                Fragment fragment = null;
                switch (action) {
                    case "INBOX_MESSAGE":
                        fragment = new InboxFragment();
                        break;
                    case "SURVEY":
                        fragment = new PollsFragment();
                        break;
                    case "START_CHAT":
                        fragment = new ChatsFragment();
                        break;
                    case "EVENT_IM_HERE":
                        fragment = new EventosEstoyAquiFragment();
                        break;
                }

                if (fragment == null) return;
                showNotificationFragment(fragment);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only push targets are handled for a new intent; alarm extras are not read here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("PUSH_SERVICE", "onNewIntent");
        showPushFragment(intent);
    }

    @Override
    protected void onDestroy() {
        // Cancels the latest upload in the queue and any PUT still running before the receivers
        // go.
        PacketQueue.getInstance().cancel(uploadRequestId);
        if (uploadTask != null) {
            uploadTask.cancel();
        }
        isAppRunning = false;

        // The three receivers are removed here; notificationReceiver was registered in onResume.
        unregisterReceiver(widgetAlarmReceiver);
        unregisterReceiver(onMyWayReceiver);
        unregisterReceiver(notificationReceiver);

        if (messageManager != null) {
            messageManager.dispose();
        }

        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent);
        }
        super.onDestroy();
    }

    /**
     * Logs released keys and then lets the base class handle them.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.i("KEY", keyCode + " - " + event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.i("KEY", "Disparo");
        return super.dispatchKeyEvent(event);
    }

    /**
     * Stops location updates on the first fix whenever fine or coarse location is granted.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Only the storage request is handled: an empty result means the user cancelled, a grant opens
     * the gallery, and a denial shows the settings snackbar.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_HANDLE_STORAGE_PERM) {
            if (grantResults.length <= 0) {
                Log.i(LOG_TAG, "User interaction was cancelled.");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(LOG_TAG, "Permission granted, updates requested, starting location updates");
                openGalleryPicker();
            } else {
                showPermissionDeniedSnackbar();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for this request code are passed to the pager fragment now showing.
        if (requestCode == 8889745 && resultCode == RESULT_OK) {
            Fragment fragment = pagerAdapter.getItem(viewPager, viewPager.getCurrentItem());
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
        // The alarm photo is logged with the timestamp split into its first eight and next six
        // characters, then resized and sent to the on-my-way service.
        if (requestCode == CAMERA_REQUEST_MASS && resultCode == RESULT_OK) {
            String imeiTimeStamp = DeviceUtils.currentTimestamp();
            AppLogger appLogger = new AppLogger();
            appLogger.logEvent(AlarmTypes.TYPE_B, imeiTimeStamp.substring(0, 8), imeiTimeStamp.substring(8, 14), "PICTURE TAKEN: " + photoPath, RenvaTroApplication.session().getUser().getName(), "");
            sendPhotoToService();
        }
        // A camera photo is already at the profile path, so it is previewed and uploaded as is.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            showPhotoPreview();
            uploadPhoto(profilePhotoPath);
        } else if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri selectedImage = data.getData();
            String picturePath = getRealPathFromUri(selectedImage);
            try {
                copyFile(picturePath);
                showPhotoPreview();
                uploadPhoto(profilePhotoPath);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == CAMERA_REQUEST) {
            Toast.makeText(this, getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the app's SmartPanics folder when needed and names the alarm photo from the IMEI and
     * a timestamp; simplePhotoName keeps only the timestamp.
     */
    private void prepareImageFile() {
        String path = getApplicationContext().getExternalFilesDir(null).toString() + "/SmartPanics/";
        File smartPanicsDirectory = new File(path);
        if (!smartPanicsDirectory.exists()) {
            smartPanicsDirectory.mkdir();
        }
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("en_US")).format(new Date());
        String imeiNumber = DeviceUtils.getImei(this) + "_";

        photoFile = new File(smartPanicsDirectory, imeiNumber + timeStamp + ".jpg");
        photoPath = photoFile.getAbsolutePath();
        simplePhotoName = timeStamp;
    }

    /**
     * Uses the account and user ids when both are non-empty, e.g. "12_34.jpg"; otherwise a random
     * UUID name, so photos of an unknown user never share a name.
     */
    private String buildPhotoFileName() {
        if (userData.getUsuiIdCuenta().isEmpty() || userData.getUsuiId().isEmpty())
            return UUID.randomUUID().toString() + ".jpg";
        return userData.getUsuiIdCuenta() + "_" + userData.getUsuiId() + ".jpg";
    }

    /**
     * The name and path set here are what showPhotoPreview, uploadPhoto and uploadProfilePicture
     * read later.
     */
    private File createPhotoFile() {
        String path = RenvaTroApplication.app().getExternalFilesDir(null).toString() + "/SmartPanics/";
        File smartPanicsDirectory = new File(path);
        if (!smartPanicsDirectory.exists()) {
            smartPanicsDirectory.mkdir();
        }
        // Create an image file name
        profilePhotoName = buildPhotoFileName();

        File image = new File(smartPanicsDirectory, profilePhotoName);
        profilePhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Resizes the photo to IMAGE_SIZE in both bounds and checks it is a valid image; an invalid
     * one is logged and reported, a valid one goes by broadcast to the on-my-way service.
     */
    private void sendPhotoToService() {
        ImageResizer imageResizer = new ImageResizer(photoPath);
        int size = AlarmTypes.IMAGE_SIZE;
        imageResizer.resize(size, size);
        if (!FileUtils.isValidImage(photoFile)) {
            String imeiTimeStamp = DeviceUtils.currentTimestamp();
            new AppLogger().logEvent(AlarmTypes.TYPE_B, imeiTimeStamp.substring(0, 8), imeiTimeStamp.substring(8, 14), "ERROR PROCESSING PICTURE: " + photoPath, RenvaTroApplication.session().getUser().getName(), "");
            Toast.makeText(this, getResources().getString(R.string.sending_image_error), Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent("com.renvatro.android.Security24.service.impl.OnMyWayService");
        intent.putExtra("EVENT", "SEND_IMAGE");
        intent.putExtra("PHOTO_PATH", photoPath);
        intent.putExtra("SIMPLE_PHOTO_PATH", simplePhotoName);
        sendBroadcast(intent);
    }

    /**
     * Clears the image first so the old picture does not linger, resizes the stored file to 300 by
     * 300, then loads it without caches.
     */
    private void showPhotoPreview() {
        profileImage.setImageBitmap(null);
        int targetSize = 300;
        ImageResizer imageResizer = new ImageResizer(profilePhotoPath);
        imageResizer.resize(targetSize, targetSize);
        File file = new File(profilePhotoPath);

        Picasso.with(this)
                .load(file)
                .placeholder(R.drawable.ic_gallery)
                .error(R.drawable.ic_gallery)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(profileImage);
    }

    /**
     * Acts only when the intent names an alarm and none is active, and marks it active before
     * triggering, so a second intent meanwhile is ignored; no_countdown defaults to false.
     */
    void handleAlarmIntent(Intent alarmIntent) {
        if (alarmIntent.getExtras() != null && alarmIntent.getExtras().getString("alarm_to_send") != null && !RenvaTroApplication.app().isAlarmActive()) {
            RenvaTroApplication.app().setAlarmActive(true);
            triggerAlarm(
                    alarmIntent.getExtras().getString("alarm_to_send"),
                    alarmIntent.getExtras().containsKey("no_countdown") ? alarmIntent
                            .getExtras().getBoolean("no_countdown") : false
            );
        }
    }

    /**
     * With no countdown, type A opens the map and type B the on-my-way map at once; otherwise A
     * goes through the lock and PIN path and B shows the panic dialog. C and D always take the
     * lock and PIN path.
     */
    void triggerAlarm(String alarmType, boolean noCountdown) {
        if (alarmType.equals(AlarmTypes.TYPE_A)) {
            if (noCountdown) {
                startMapAlarm(alarmType);
            } else {
                startAlarmTypeA();
            }
        } else if (alarmType.equals(AlarmTypes.TYPE_B)) {
            if (noCountdown) {
                openOnMyWayAlarm("");
            } else {
                pendingDialog = new PanicDialog(this, null);
                pendingDialog.show();
            }
        } else if (alarmType.equals(AlarmTypes.TYPE_C)) {
            startAlarmTypeC();
        } else if (alarmType.equals(AlarmTypes.TYPE_D)) {
            startAlarmTypeD();
        }
    }

    /**
     * Reloads tracking settings and icons. With mode 2 the distance icon follows thresholds: 400
     * gives ic_h1, 800 gives ic_h5, and 2000 gives ic_h3.
     */
    public void updateTrackingUi() {
        trackingDistance = TrackingPreferences.getDistance();
        trackingMode = TrackingPreferences.getTrackingEnabled();
        hideMode = TrackingPreferences.isHideMode();
        updateHideModeIcon();

        if (trackingMode == 2) {
            int imgResourceId;
            if (trackingDistance <= 500) {
                imgResourceId = R.drawable.ic_h1;
            } else if (trackingDistance <= 1500) {
                imgResourceId = R.drawable.ic_h5;
            } else {
                imgResourceId = R.drawable.ic_h3;
            }
            trackingDistanceIcon.setImageResource(imgResourceId);

            trackingIcon.setVisibility(View.VISIBLE);
            trackingDistanceIcon.setVisibility(View.VISIBLE);

            // A long press resets tracking; with tracking option 0 it turns hide mode off and
            // reports the position at once, otherwise it shows the options overlay with the hide
            // row.
            trackingIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    RenvaTroApplication.app().resetTracking();
                    if (RenvaTroApplication.prefs().getTrackingOption() == 0) {
                        findViewById(R.id.llTrackOptHide).setVisibility(View.GONE);
                        TrackingPreferences.setHidden(false);
                        HomeActivity.this.startLocationService();
                    } else {
                        findViewById(R.id.llTrackOptHide).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutTrackingOptions).setVisibility(View.VISIBLE);
                    }
                    return true;
                }
            });
        } else {
            trackingIcon.setVisibility(View.GONE);
            trackingDistanceIcon.setVisibility(View.GONE);
        }
        // Listeners are set again on each call, which replaces the earlier ones.
        findViewById(R.id.layoutTrackingOptions).setOnClickListener(this::onTrackingOptionsClick);
        menuBarLayout.setOnClickListener(this::onMenuLayoutClick);
        findViewById(R.id.btnHideMode).setOnClickListener(this::onHideModeClick);
        findViewById(R.id.btnUpdatePos).setOnClickListener(this::onUpdatePositionClick);
    }

    /**
     * The menu dialog's choice goes to onPhotoSourceChoice.
     */
    public void showMenuDialog() {
        MenuDialog dialog = new MenuDialog(this, this::onPhotoSourceChoice);
        dialog.show();
    }

    /**
     * A choice of 1 opens the camera and 0 the gallery; any other value does nothing.
     */
    private void onPhotoSourceChoice(Object o) {
        int result = (Integer) o;
        switch (result) {
            case 1:
                launchCamera();
                break;
            case 0:
                openGalleryPicker();
                break;
        }
    }

    /**
     * Registers an upload request with the stored token, prepares the file job, then enqueues it;
     * only a successful upload calls uploadProfilePicture, so the user PUT never names a file that
     * failed to upload.
     */
    private void uploadPhoto(String photoPath) {
        String token = RenvaTroApplication.prefs().getToken();
        String endpoint = new StringBuilder("/rest/upload/new").append("?search=renvatroMiscFile").toString();
        uploadRequestId = PacketQueue.getInstance().register(new PacketRequest(endpoint, token));

        PacketSender task = new FileUploadJob(new SendCallback() {
            @Override
            public void onSmsFallback(List<String> messages, String number) {
                RenvaTroApplication.app().getMessages().process(messages, number, true);
            }

            @Override
            public void onSuccess(String message, long messageId, String jobId) {
                uploadProfilePicture();
            }

            @Override
            public void onFailure(String message, long messageId) {
                profileImage.setImageBitmap(null);
                Toast.makeText(HomeActivity.this, R.string.error_uploading_picture, Toast.LENGTH_SHORT).show();
            }
        }, photoPath, "image/jpeg");
        Log.d("Photo", photoPath);
        task.prepare();

        PacketQueue.getInstance().enqueue(task, uploadRequestId);
    }

    /**
     * When the counters ask for it, the activity finishes and starts again with its own intent.
     */
    public void recreateIfNeeded() {
        if (menuState.shouldRecreate()) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    /**
     * Below API 33 the storage read permission must be granted first; the picker opens from
     * onRequestPermissionsResult once granted.
     */
    public void openGalleryPicker() {
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RC_HANDLE_STORAGE_PERM);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE_REQUEST);
        }
    }

    /**
     * Does nothing when no camera app resolves; the photo goes to a profile file through the
     * FileProvider so the camera can write it.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createPhotoFile();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match the provider declared for the app, or getUriForFile
                // throws.
                Uri photoURI = FileProvider.getUriForFile(
                        this,
                        "com.renvatro.android.Security24.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST);
            } else {
                Toast.makeText(this, getString(R.string.error_uploading_picture), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the picked file into a new profile photo file through channel transfer, which also
     * sets profilePhotoName and profilePhotoPath.
     */
    public void copyFile(String picturePath) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(new File(picturePath));
        FileOutputStream fileOutputStream = new FileOutputStream(createPhotoFile());

        FileChannel inChannel = fileInputStream.getChannel();
        FileChannel outChannel = fileOutputStream.getChannel();

        inChannel.transferTo(0, inChannel.size(), outChannel);

        fileInputStream.close();
        fileOutputStream.close();
    }

    /**
     * Reads the file path from the media DATA column of the first row the query returns, closing
     * the cursor in all cases.
     */
    public String getRealPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Logs the stop with the timestamp split into date (first eight characters) and time (next
     * six), then finishes.
     */
    public void exitApp() {
        String timestampId = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        AppLogger appLogger = new AppLogger();
        appLogger.logEvent("Application stop", timestampId.substring(0, 8), timestampId.substring(8, 14), "",
                "", "");
        finish();
    }

    /**
     * First closes the menu bar; with the pager showing, pops a navigator's child stack or exits;
     * with the frame showing, pops the back stack or restores the pager and its saved title.
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = pagerAdapter.getItem(viewPager, viewPager.getCurrentItem());
        if (menuBarLayout.isShown()) {
            menuBarLayout.setVisibility(View.GONE);
        } else if (!functionsFrame.isShown()) {
            if (fragment instanceof FragmentNavigator) {
                FragmentManager frag = ((FragmentNavigator) fragment).getChildFragmentManager();
                if (frag.getBackStackEntryCount() > 0) {
                    frag.popBackStackImmediate();
                } else
                    exitApp();
            } else
                exitApp();
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            } else {
                functionsFrame.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                titleText.setText(savedTitle);
            }
        }
    }

    /**
     * A lock applies only when the config flag is the string "true", the lock type is 1 and a lock
     * has been set up.
     */
    private boolean isLockRequired(int lockType) {
        return RenvaTroApplication.config().getLockEnabled() != null && RenvaTroApplication.config().getLockEnabled().equals("true")
                && lockType == 1 && SeguridadFragment.Companion.isLockSet(this);
    }

    /**
     * A null alarm code D shows the login error; otherwise the lock prompt, when required, must
     * succeed before the PIN dialog, and cancelling it does nothing.
     */
    @Override
    public void startAlarmTypeD() {
        if (RenvaTroApplication.prefs().getAlarmCodeD() != null) {
            if (isLockRequired(RenvaTroApplication.app().getLockType())) {
                LockPrompt.show(this, new LockPrompt.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSuccess() {
                        startAlarmWithDialog(AlarmTypes.TYPE_D);
                    }
                });
            } else {
                startAlarmWithDialog(AlarmTypes.TYPE_D);
            }
        } else {
            Toast.makeText(HomeActivity.this, HomeActivity.this.getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null default alarm code shows the login error; a lock, when required, must succeed before
     * the PIN dialog.
     */
    @Override
    public void startAlarmTypeA() {
        if (RenvaTroApplication.prefs().getAlarmCodeDefault() != null) {
            if (isLockRequired(RenvaTroApplication.app().getLockType())) {
                LockPrompt.show(this, new LockPrompt.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSuccess() {
                        startAlarmWithDialog(AlarmTypes.TYPE_A);
                    }
                });
            } else {
                startAlarmWithDialog(AlarmTypes.TYPE_A);
            }
        } else {
            Toast.makeText(HomeActivity.this, HomeActivity.this.getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null alarm code C shows the login error; a lock, when required, must succeed before the
     * PIN dialog.
     */
    @Override
    public void startAlarmTypeC() {
        if (RenvaTroApplication.prefs().getAlarmCodeC() != null) {
            if (isLockRequired(RenvaTroApplication.app().getLockType())) {
                LockPrompt.show(this, new LockPrompt.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSuccess() {
                        startAlarmWithDialog(AlarmTypes.TYPE_C);
                    }
                });
            } else {
                startAlarmWithDialog(AlarmTypes.TYPE_C);
            }
        } else {
            Toast.makeText(HomeActivity.this, HomeActivity.this.getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks the default alarm code like type A, then shows the panic dialog instead of a PIN
     * dialog, after the lock prompt when one is required.
     */
    @Override
    public void startAlarmTypeB() {
        if (RenvaTroApplication.prefs().getAlarmCodeDefault() != null) {
            if (isLockRequired(RenvaTroApplication.app().getLockType())) {
                LockPrompt.show(this, new LockPrompt.Callback() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onSuccess() {
                        pendingDialog = new PanicDialog(HomeActivity.this, null);
                        pendingDialog.show();
                    }
                });
            } else {
                pendingDialog = new PanicDialog(HomeActivity.this, null);
                pendingDialog.show();
            }
        } else {
            Toast.makeText(HomeActivity.this, HomeActivity.this.getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void refreshMenu() {
        updateMenuState();
    }

    /**
     * Maps sections to tab icons: 0 accounts, 1 vehicles, 2 group, 3 home, 4 alarms, anything else
     * none. Section 5 shares the accounts icon but opens the commands fragment in the frame
     * instead of switching tabs.
     */
    @Override
    public void selectSection(int section) {
        int iconId;
        if (section == 0 || section == 5) {
            iconId = R.drawable.icon_cuentas;
        } else if (section == 1) {
            iconId = R.drawable.icon_moviles;
        } else if (section == 2) {
            iconId = R.drawable.icon_mi_grupo;
        } else if (section == 3) {
            iconId = R.drawable.icon_inicio;
        } else if (section == 4) {
            iconId = R.drawable.icon_alarmas;
        } else {
            iconId = -1;
        }
        if (iconId != -1 && section != 5) {
            viewPager.setCurrentItem(pagerAdapter.positionOf(iconId));
        }
        if (section == 5) {
            showFragment(getSupportFragmentManager(), new CommandsFragment());
            viewPager.setVisibility(View.GONE);
            functionsFrame.setVisibility(View.VISIBLE);
            titleText.setText(RequestRunner.capitalize(getString(R.string.my_command)));
        }
    }

    /**
     * Opens the alarm's URL in the web view screen, tagged as coming from the alarm list.
     */
    @Override
    public void onAlarmUrlClick(AlarmItem item) {
        Intent intent = new Intent(this, ShowWebViewActivity.class);
        intent.putExtra("from_activity", "act_my_alarms");
        intent.putExtra("EXTRA_URL", item.getUrl());
        startActivity(intent);
    }

    /**
     * Without the call permission it returns silently; a missing dialler is logged.
     */
    @Override
    public void onAlarmCallClick(AlarmItem item) {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + item.getPhone()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("Calling a Phone Number", "Call failed", e);
        }
    }

    /**
     * Passes the alarm's details to the compose screen with a fixed icon type of 200.
     */
    @Override
    public void onAlarmComposeClick(AlarmItem item) {
        Intent intent = new Intent(this, AlertaComposeActivity.class);
        intent.putExtra("EXTRA_NAME", item.getName());
        intent.putExtra("EXTRA_ICON", item.getIcon());
        intent.putExtra("EXTRA_TYPE_ICON", 200);
        intent.putExtra("EXTRA_ALERT_CODE", item.getAlertCode());
        intent.putExtra("EXTRA_COLOR", item.getColor());
        intent.putExtra("EXTRA_TITLE", getString(R.string.my_alarms));
        intent.putExtra("EXTRA_ICON_RESOURCE", item.getIconResource());
        startActivity(intent);
    }

    /**
     * The back stack is cleared before the lock prompt, so a cancelled prompt still leaves it
     * empty.
     */
    private void openSettings() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (isLockRequired(RenvaTroApplication.app().getSettingsLockType())) {
            LockPrompt.show(this, new LockPrompt.Callback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onSuccess() {
                    showFragment(getSupportFragmentManager(), new SettingsFragment());
                    viewPager.setVisibility(View.GONE);
                    functionsFrame.setVisibility(View.VISIBLE);
                    titleText.setText(RequestRunner.capitalize(getString(R.string.settings)));
                }
            });
        } else {
            showFragment(getSupportFragmentManager(), new SettingsFragment());
            viewPager.setVisibility(View.GONE);
            functionsFrame.setVisibility(View.VISIBLE);
            titleText.setText(RequestRunner.capitalize(getString(R.string.settings)));
        }
    }

    /**
     * Opens the map for a type A alarm already in progress; the new-task flag is needed since the
     * intent is built on the application context.
     */
    private void openAlarmMapIfReady() {
        if (AlarmState.isAlarmInProgress()) {
            Intent intent = new Intent(RenvaTroApplication.app(), MapAlarmsActivity.class);
            intent.putExtra("code", RenvaTroApplication.prefs().getAlarmCodeDefault());
            intent.putExtra("cancelCode", RenvaTroApplication.prefs().getCancelCodeDefault());
            intent.putExtra("alarm", AlarmTypes.TYPE_A);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Replaces the frame's fragment without a back stack entry, so back closes the frame instead
     * of returning to it.
     */
    public static void showFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction()
                .replace(R.id.flFunciones, fragment)
                .commit();
    }

    /**
     * Same replacement but added to the back stack, so back returns to the earlier fragment.
     */
    public static void showFragmentWithBack(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction()
                .replace(R.id.flFunciones, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * A resource value of "not_set" turns the dialog off; otherwise it shows a non-cancellable
     * message with an accept button.
     */
    private void showUnavailableDialog() {
        String alertBody = getString(R.string.text_app_not_available);
        if (!alertBody.contentEquals("not_set")) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage(alertBody);
            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Builds the adapter and tab views, enables and selects the first enabled tab, and hides tabs
     * without a title.
     */
    private void setupTabs() {
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), HomeActivity.this);
        viewPager.setListTabsEnabled(pagerAdapter.isListTabsEnabled());
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting any tab closes the menu bar and the function frame and clears the back
                // stack.
                if (menuBarLayout.isShown() || functionsFrame.isShown()) {
                    menuBarLayout.setVisibility(View.GONE);
                    functionsFrame.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                }
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                CharSequence title = pagerAdapter.getPageTitle(tab.getPosition());
                // Adapter titles are compared with upper-cased resource strings; the title shown
                // is the server's name for that function when non-empty, else the resource name.
                if (getString(R.string.my_alarms).toUpperCase().equals(title)) {
                    try {
                        FunctionEntry myFunction = new FunctionEntry("FuncMisAlarmas");
                        int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                        FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                        if (entry.getName().length() > 0)
                            titleText.setText(entry.getName());
                        else
                            titleText.setText(RequestRunner.capitalize(getString(R.string.my_alarms)));
                    } catch (Exception e) {
                        Log.w("AlarmasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(RequestRunner.capitalize(getString(R.string.my_alarms)));
                    }
                } else if (getString(R.string.utilities).toUpperCase().equals(title)) {
                    if (RenvaTroApplication.prefs().isUtilitiesEnabled())
                        titleText.setText(RenvaTroApplication.prefs().getUtilitiesName());
                    else
                        titleText.setText(RequestRunner.capitalize(getString(R.string.utilities)));
                } else if (getString(R.string.my_vehicles).toUpperCase().equals(title)) {
                    try {
                        FunctionEntry myFunction = new FunctionEntry("FuncMisMoviles");
                        int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                        FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                        if (entry.getName().length() > 0)
                            titleText.setText(entry.getName());
                        else
                            titleText.setText(RequestRunner.capitalize(getString(R.string.my_vehicles)));
                    } catch (Exception e) {
                        Log.w("MovilesFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(RequestRunner.capitalize(getString(R.string.my_vehicles)));
                    }
                } else if (getString(R.string.groups).toUpperCase().equals(title)) {
                    try {
                        FunctionEntry myFunction = new FunctionEntry("FuncMiGrupo");
                        int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                        FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                        if (entry.getName().length() > 0)
                            titleText.setText(entry.getName());
                        else
                            titleText.setText(RequestRunner.capitalize(getString(R.string.my_group)));
                    } catch (Exception e) {
                        Log.w("GrupoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(RequestRunner.capitalize(getString(R.string.my_group)));
                    }
                } else if (getString(R.string.accounts).toUpperCase().equals(title)) {
                    try {
                        FunctionEntry myFunction = new FunctionEntry("FuncMisCuentas");
                        int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                        FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                        if (entry.getName().length() > 0)
                            titleText.setText(entry.getName());
                        else
                            titleText.setText(RequestRunner.capitalize(getString(R.string.accounts)));
                    } catch (Exception e) {
                        Log.w("CuentasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(RequestRunner.capitalize(getString(R.string.accounts)));
                    }
                } else if (getString(R.string.videos_android).toUpperCase().equals(title)) {
                    try {
                        FunctionEntry myFunction = new FunctionEntry("FuncMisCamaras");
                        int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                        FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                        if (entry.getName().length() > 0)
                            titleText.setText(entry.getName());
                        else
                            titleText.setText(RequestRunner.capitalize(getString(R.string.videos_android)));
                    } catch (Exception e) {
                        Log.w("CamarasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(RequestRunner.capitalize(getString(R.string.videos_android)));
                    }
                } else if (getString(R.string.my_Environment).toUpperCase().equals(title)) {
                    try {
                        FunctionEntry myFunction = new FunctionEntry("FuncMiEntorno");
                        int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                        FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                        if (entry.getName().length() > 0)
                            titleText.setText(entry.getName());
                        else
                            titleText.setText(RequestRunner.capitalize(getString(R.string.my_Environment)));
                    } catch (Exception e) {
                        Log.w("MiEntornoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                        titleText.setText(RequestRunner.capitalize(getString(R.string.my_Environment)));
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving the utilities tab resets the alerts web view.
                CharSequence title = pagerAdapter.getPageTitle(tab.getPosition());

                if (getString(R.string.utilities).toUpperCase().equals(title)) {
                    AlertsFragment.resetWebView();
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting tab 0 shows the unavailable message unless the activity is
                // finishing; a bad window token is caught.
                if (tab.getPosition() == 0) {
                    if (!HomeActivity.this.isFinishing()) {
                        try {
                            showUnavailableDialog();
                        } catch (WindowManager.BadTokenException b) {
                            b.printStackTrace();
                        }
                    }
                }
                if (menuBarLayout.isShown() || functionsFrame.isShown()) {
                    menuBarLayout.setVisibility(View.GONE);
                    functionsFrame.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                }
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                // Reselection sets the title through getMenuTitle, which returns an empty string
                // for unknown titles.
                CharSequence title = pagerAdapter.getPageTitle(tab.getPosition());
                String menu = getMenuTitle(title.toString());
                titleText.setText(menu);
            }
        });

        // The first child of the tab layout holds one view per tab in tab order.
        ViewGroup slidingTabStrip = (LinearLayout) tabLayout.getChildAt(0);

        // Only the first enabled tab gets selected; tabs without a title are hidden
        boolean tabSelected = false;
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(pagerAdapter.getTabView(i));

            slidingTabStrip.getChildAt(i).setClickable(pagerAdapter.isTabEnabled(i));
            slidingTabStrip.getChildAt(i).setEnabled(pagerAdapter.isTabEnabled(i));

            if (pagerAdapter.isTabEnabled(i)) {
                if (!tabSelected) {
                    tab.select();
                    tabSelected = true;
                }
            }

            // Tabs with an empty title are hidden while still counted in the loop.
            if (pagerAdapter.getPageTitle(i).equals("")) {
                slidingTabStrip.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, selectedGroupPosition);
    }

    /**
     * Gives the display title for an upper-cased tab title: the server's function name when
     * non-empty, else the capitalised resource string; an unknown title gives "".
     */
    private String getMenuTitle(String title) {
        String menu;
        if (getString(R.string.my_alarms).toUpperCase().equals(title)) {
            try {
                FunctionEntry myFunction = new FunctionEntry("FuncMisAlarmas");
                int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                if (entry.getName().length() > 0)
                    menu = entry.getName();
                else
                    menu = RequestRunner.capitalize(getString(R.string.my_alarms));
            } catch (Exception e) {
                Log.w("AlarmasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                menu = RequestRunner.capitalize(getString(R.string.my_alarms));
            }
        } else if (getString(R.string.utilities).toUpperCase().equals(title)) {
            if (RenvaTroApplication.prefs().isUtilitiesEnabled())
                menu = RenvaTroApplication.prefs().getUtilitiesName();
            else
                menu = RequestRunner.capitalize(getString(R.string.utilities));
        } else if (getString(R.string.my_vehicles).toUpperCase().equals(title)) {
            try {
                FunctionEntry myFunction = new FunctionEntry("FuncMisMoviles");
                int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                if (entry.getName().length() > 0)
                    menu = entry.getName();
                else
                    menu = RequestRunner.capitalize(getString(R.string.my_vehicles));
            } catch (Exception e) {
                Log.w("MovilesFragment", "No tiene funciones principales, no puedo setear el nombre.");
                menu = RequestRunner.capitalize(getString(R.string.my_vehicles));
            }
        } else if (getString(R.string.groups).toUpperCase().equals(title)) {
            try {
                FunctionEntry myFunction = new FunctionEntry("FuncMiGrupo");
                int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                if (entry.getName().length() > 0)
                    menu = entry.getName();
                else
                    menu = RequestRunner.capitalize(getString(R.string.my_group));
            } catch (Exception e) {
                Log.w("GrupoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                menu = RequestRunner.capitalize(getString(R.string.my_group));
            }
        } else if (getString(R.string.accounts).toUpperCase().equals(title)) {
            try {
                FunctionEntry myFunction = new FunctionEntry("FuncMisCuentas");
                int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                if (entry.getName().length() > 0)
                    menu = entry.getName();
                else
                    menu = RequestRunner.capitalize(getString(R.string.accounts));
            } catch (Exception e) {
                Log.w("CuentasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                menu = RequestRunner.capitalize(getString(R.string.accounts));
            }
        } else if (getString(R.string.videos_android).toUpperCase().equals(title)) {
            try {
                FunctionEntry myFunction = new FunctionEntry("FuncMisCamaras");
                int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                if (entry.getName().length() > 0)
                    menu = entry.getName();
                else
                    menu = RequestRunner.capitalize(getString(R.string.videos_android));
            } catch (Exception e) {
                Log.w("CamarasFragment", "No tiene funciones principales, no puedo setear el nombre.");
                menu = RequestRunner.capitalize(getString(R.string.videos_android));
            }
        } else if (getString(R.string.my_Environment).toUpperCase().equals(title)) {
            try {
                FunctionEntry myFunction = new FunctionEntry("FuncMiEntorno");
                int index = RenvaTroApplication.session().getUser().getFunctions().indexOf(myFunction);
                FunctionEntry entry = RenvaTroApplication.session().getUser().getFunctions().get(index);
                if (entry.getName().length() > 0)
                    menu = entry.getName();
                else
                    menu = RequestRunner.capitalize(getString(R.string.my_Environment));
            } catch (Exception e) {
                Log.w("MiEntornoFragment", "No tiene funciones principales, no puedo setear el nombre.");
                menu = RequestRunner.capitalize(getString(R.string.my_Environment));
            }
        } else
            return "";
        return menu;
    }

    /**
     * Order: counters, tracking UI, a possible recreate, the alarm map, permission dialogs, then
     * the notification receiver and the login refresh.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateMenuState();
        updateTrackingUi();
        recreateIfNeeded();
        openAlarmMapIfReady();
        checkPermissions();

        // Milliseconds since the last sync; more than six hours (1000 × 60 × 60 × 6 = 21,600,000
        // ms) triggers a refresh.
        long lastSync = System.currentTimeMillis() - RenvaTroApplication.app().getLastSync();
        ReceiverRegistrar.INSTANCE.register(this, notificationReceiver, new IntentFilter("NOTIFICATION_FILTER"), false);
        if (firstResume || lastSync > (1000 * 60 * 60 * 6)) {
            refreshUserData(false);
        }
        // Cleared so later resumes refresh only on the six-hour rule.
        firstResume = false;
        // The Bluetooth icon shows only with pending items and a configured Bluetooth device.
        if (RenvaTroApplication.prefs().getPendingCount() != 0 && BtPreferences.isConfigured()) {
            bluetoothIcon.setVisibility(View.VISIBLE);
        } else
            bluetoothIcon.setVisibility(View.GONE);

        refreshNotifBadge();

        // Handles the one-shot request to show the environment tab.
        if (showEnvironmentOnResume) {
            showEnvironmentOnResume = Boolean.FALSE;
            int index = pagerAdapter.positionOf(R.drawable.icon_entorno);
            viewPager.setCurrentItem(index);
        }
    }

    /**
     * Shows a non-cancellable PIN dialog holding the type's cancel code, or with dialogs off opens
     * the map directly. The dialog result opens the map or sends the alarm depending on
     * AppFlags.openMapOnAlarm; any type other than A or C uses the D cancel code.
     */
    public void startAlarmWithDialog(String alarmType) {
        final DialogResultListener listener = new DialogResultListener() {
            @Override
            public void onResult(Object object) {
                if (AppFlags.openMapOnAlarm) {
                    startMapAlarm(object);
                } else {
                    sendAlarm(object);
                }
            }
        };
        Dialog alarmConfirmDialog;
        if (alarmType.equals(AlarmTypes.TYPE_A)) {
            if (showAlarmDialogs) {
                alarmConfirmDialog = new PinDialog(this, alarmType, RenvaTroApplication.prefs().getCancelCodeDefault(), listener);
                alarmConfirmDialog.setCanceledOnTouchOutside(false);
                alarmConfirmDialog.setCancelable(false);
                alarmConfirmDialog.show();
            } else {
                startMapAlarm(alarmType);
            }
        } else if (alarmType.equals(AlarmTypes.TYPE_C)) {
            if (showAlarmDialogs) {
                alarmConfirmDialog = new PinDialog(this, alarmType, RenvaTroApplication.prefs().getCancelCodeC(), listener);
                alarmConfirmDialog.setCanceledOnTouchOutside(false);
                alarmConfirmDialog.setCancelable(false);
                alarmConfirmDialog.show();
            } else {
                startMapAlarm(alarmType);
            }
        } else {
            if (showAlarmDialogs) {
                alarmConfirmDialog = new PinDialog(this, alarmType, RenvaTroApplication.prefs().getCancelCodeD(), listener);
                alarmConfirmDialog.setCanceledOnTouchOutside(false);
                alarmConfirmDialog.setCancelable(false);
                alarmConfirmDialog.show();
            } else {
                startMapAlarm(alarmType);
            }
        }
    }

    /**
     * The object must be the alarm type string; AlarmCanceller is called for it before the map
     * opens with its codes.
     */
    public void startMapAlarm(Object object) {
        String type = (String) object;
        AlarmCanceller.cancel(type);
        Intent intent = new Intent(this, MapAlarmsActivity.class);
        intent.putExtra("code", getAlarmCode(type));
        intent.putExtra("cancelCode", getCancelCode(type));
        intent.putExtra("alarm", type);
        startActivity(intent);
    }

    /**
     * Non-cancellable; its result opens the on-my-way map.
     */
    public void showOnMyWayDialog() {
        onMyWayDialog = new OnMyWayDialog(this, new DialogResultListener() {
            @Override
            public void onResult(Object object) {
                openOnMyWayAlarm(object);
            }
        });
        onMyWayDialog.setCanceledOnTouchOutside(false);
        onMyWayDialog.setCancelable(false);
        onMyWayDialog.show();
    }

    /**
     * The result object is ignored; the map always opens for type B with its codes.
     */
    public void openOnMyWayAlarm(Object object) {
        Intent intent = new Intent(this, MapAlarmsActivity.class);
        intent.putExtra("code", getAlarmCode(AlarmTypes.TYPE_B));
        intent.putExtra("cancelCode", getCancelCode(AlarmTypes.TYPE_B));
        intent.putExtra("alarm", AlarmTypes.TYPE_B);
        startActivity(intent);
    }

    /**
     * Logs the click, and only when a camera app exists creates the alarm photo file and opens the
     * camera for CAMERA_REQUEST_MASS.
     */
    public void takePicture() {
        String imeiTimeStamp = DeviceUtils.currentTimestamp();
        AppLogger appLogger = new AppLogger();
        appLogger.logEvent(AlarmTypes.TYPE_B, imeiTimeStamp.substring(0, 8), imeiTimeStamp.substring(8, 14), "CLICK TAKE PICTURE", RenvaTroApplication.session().getUser().getName(), "");

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfoList != null && resInfoList.size() > 0) {
            prepareImageFile();
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "com.renvatro.android.Security24.provider", photoFile));
            startActivityForResult(cameraIntent, CAMERA_REQUEST_MASS);
        }
    }

    /**
     * Each alarm registers its own queue id for the handler URL and starts through the application
     * object with the type's codes and the pending count.
     */
    public void sendAlarm(Object object) {
        String type = (String) object;
        AlarmCanceller.cancel(type);

        String url = "/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true);
        String alarmCode = getAlarmCode(type);
        String cancelCode = getCancelCode(type);
        long alarmId = PacketQueue.getInstance().register(new PacketUrl(url));
        RenvaTroApplication.app().startAlarm(type, alarmCode, cancelCode, alarmId, RenvaTroApplication.app().getPendingCount());
    }

    @Override
    protected void onPause() {
        // Dismisses an open permission dialog so it does not outlive the paused window;
        // checkPermissions shows it again on resume.
        super.onPause();
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus registration is paired with onStart and onStop so events arrive only while
        // visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A failed sync step still moves the chain to the next step.
     */
    @Override
    public void onError() {
        advancePage();
    }

    /**
     * Moves the cursor on and loads the next step while one remains.
     */
    private void advancePage() {
        pageCursor++;
        if (pageCursor < pageIndexes.length)
            loadData(pageIndexes[pageCursor]);
    }

    /**
     * Values 1, 2 and 3 start module, contact and data syncs with this activity as callback; other
     * values do nothing.
     */
    public void loadData(int pageIndex) {
        switch (pageIndex) {
            case 1:
                (new SyncTask()).load(this);
                Log.d(LOG_TAG, "Loading Modules");
                break;
            case 2:
                (new ContactSync()).load(this);
                Log.d(LOG_TAG, "Loading Mails");
                break;
            case 3:
                (new DataSync()).load(this);
                Log.d(LOG_TAG, "Loading Geofences");
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckConfigurationChangeEvent(ConfigChangeEvent event) {
    }

    /**
     * Marks modules, mails or geofences as loaded for sections 1, 2 and 3, then moves the sync
     * chain on.
     */
    @Override
    public void onSectionUpdated(int section) {
        switch (section) {
            case 1:
                RenvaTroApplication.config().setModulesLoaded(true);
                break;
            case 2:
                RenvaTroApplication.config().setMailsLoaded(true);
                break;
            case 3:
                RenvaTroApplication.config().setGeofencesLoaded(true);
                break;
        }
        advancePage();
    }

    /**
     * Maps an upper-cased menu title to its fragment; an unknown title gives null.
     */
    private Fragment createFragmentForMenu(String title) {
        if (getString(R.string.my_alarms).toUpperCase().equals(title)) {
            return new AlarmsFragment();
        } else if (getString(R.string.utilities).toUpperCase().equals(title)) {
            return new AlertsFragment();
        } else if (getString(R.string.my_vehicles).toUpperCase().equals(title)) {
            return new HostFragment();
        } else if (getString(R.string.groups).toUpperCase().equals(title)) {
            return new FragmentNavigator();
        } else if (getString(R.string.accounts).toUpperCase().equals(title)) {
            return new AccountsFragment();
        } else if (getString(R.string.videos_android).toUpperCase().equals(title)) {
            return new CamerasFragment();
        } else if (getString(R.string.my_Environment).toUpperCase().equals(title)) {
            return new EnvironmentFragment();
        }
        return null;
    }

    /**
     * Refreshes labels and the additional item before wiring the menu rows.
     */
    private void setupMenuClicks() {
        updateMenuLabels();
        updateAdditionalMenu();
        notifCenterLayout.setOnClickListener(this::openNotificationCenter);
        additionalMenuLayout.setOnClickListener(this::openAdditionalFunction);
        technicalServiceLayout.setOnClickListener(this::openTechnicalService);
        commandsLayout.setOnClickListener(this::openCommands);
        configLayout.setOnClickListener(this::openConfig);
        closeButton.setOnClickListener(this::closeMenu);
    }

    private void closeMenu(View view) {
        menuBarLayout.setVisibility(View.GONE);
    }

    /**
     * Only the first stored menu item is shown; a disabled one gets grey text and an icon at zero
     * saturation and half alpha.
     */
    private void updateAdditionalMenu() {
        ArrayList<MainMenuItem> menu = RenvaTroApplication.prefs().getMainMenuItems();

        if (menu != null && menu.size() > 0) {
            mainMenuItem = RenvaTroApplication.prefs().getMainMenuItems().get(0);

            if (mainMenuItem != null) {
                additionalMenuLayout.setVisibility(View.VISIBLE);

                additionalMenuText.setText(getMenuTitle(mainMenuItem.getTitle()));
                additionalMenuIcon.setImageResource(mainMenuItem.getMenuIcon());

                additionalMenuText.setTextColor(mainMenuItem.isEnabled() ? Color.WHITE : getColor(R.color.darkGrayRenvaTro));
                if (!mainMenuItem.isEnabled()) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);  // 0 means grayscale
                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                    additionalMenuIcon.setColorFilter(cf);
                    additionalMenuIcon.setImageAlpha(128);   // 128 = 0.5
                }
            }
        } else {
            additionalMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the current title and shows the fragment under the notification centre title without
     * clearing the back stack.
     */
    private void showNotificationFragment(Fragment fragment) {
        savedTitle = titleText.getText().toString();
        showFragment(getSupportFragmentManager(), fragment);
        viewPager.setVisibility(View.GONE);
        functionsFrame.setVisibility(View.VISIBLE);
        titleText.setText(RequestRunner.capitalize(getString(R.string.notification_center)));
    }

    /**
     * Callback for whether anything new is available.
     */
    public interface HomeCallback {
        void onResult(boolean hasNew);
    }
}
