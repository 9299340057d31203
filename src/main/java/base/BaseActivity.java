/*
 * Shared activity behaviour. A receiver for the NAK broadcast is registered in onCreate and
 * unregistered in onDestroy, and a NAK restarts the task at enrolment. One loading dialog is
 * reachable under three accessor names, and screens create it through setupActivity or
 * setupBaseViews before showing it. The class also checks and requests a fixed runtime permission
 * set, caches landing pages from the session and offers reconnect and logout helpers.
 */
package base;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import eh.ServiceFactory;
import state.AppState;

/**
 * Base of the app's activities: the loading dialog, the permissions the app needs, the landing
 * pages of the session, and the NAK broadcast ("this phone is not accepted") that ends the screen.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final String NAK_BROADCAST = "com.renvatro.android.Security24.NAK_BROADCAST";
    /**
     * The request code that onRequestPermissionsResult receives for requestMissingPermissions.
     */
    public static final int PERMISSIONS_REQUEST = 100;
    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

    /** The loading dialog (also called loadingBar and currentDialog). */
    protected Dialog progressDialog;
    /**
     * Starts empty and changes only in refreshLandingUrlPages.
     */
    private List<String> landingUrlPages = new ArrayList<>();

    /**
     * A field initialiser, so the receiver exists before onCreate registers it; the same instance
     * must be passed when unregistering.
     */
    private final BroadcastReceiver nakReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNakReceived();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not exported, so only broadcasts from this app reach it; registering here pairs with the
        // unregister in onDestroy.
        ContextCompat.registerReceiver(this, nakReceiver, new IntentFilter(NAK_BROADCAST), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(nakReceiver);
        // Dismissing a dialog that is still showing avoids a leaked window when the activity goes
        // away.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /** The server or the app rejected this phone; the enrolment flow takes over from here. */
    protected void onNakReceived() {
        // CLEAR_TASK together with NEW_TASK drops every activity in the task, so Back cannot
        // return to the rejected screen.
        startActivity(SplashActivity.enrolmentIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    // --- loading dialog ---

    public void initProgressDialog() {
        // Each call replaces the field with a new, hidden dialog that cannot be cancelled.
        progressDialog = new Dialog(this);
        progressDialog.setContentView(new ProgressBar(this));
        progressDialog.setCancelable(false);
    }

    public Dialog getLoadingBar() { return progressDialog; }
    public Dialog getCurrentDialog() { return progressDialog; }
    /**
     * Replaces the dialog that onDestroy dismisses and that the getters return.
     */
    public void setCurrentDialog(Dialog dialog) { progressDialog = dialog; }

    /** Screen setup: this activity becomes the app's current one and gets its loading dialog. */
    public void setupActivity() {
        RenvaTroApplication.getInstance().registerActivity(this);
        initProgressDialog();
    }

    /** Where a screen looks up its own views; each screen calls it when its content view is set. */
    protected void bindViews() { }

    /** Views every screen has: the loading dialog (after the content view is set). */
    public void setupBaseViews() { initProgressDialog(); }

    // --- permissions ---

    public List<String> getMissingPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            // Only permissions not yet granted are collected, in array order; an empty list means
            // all are granted.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public void requestMissingPermissions(List<String> permissions) {
        // An empty list requests nothing, so callers can pass getMissingPermissions straight in.
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSIONS_REQUEST);
        }
    }

    // --- landing pages (web pages the account shows before connecting) ---

    public void refreshLandingUrlPages() {
        // Copies the session's list, so this screen's list is not the session's own object.
        landingUrlPages = new ArrayList<>(RenvaTroApplication.getSession().getLandingPages());
    }

    public List<String> getLandingUrlPages() { return landingUrlPages; }

    /** Opens the first page in the web enrolment screen. */
    public void openLandingPages(List<String> pages) {
        // Only the first page is opened; the rest are not used here.
        if (!pages.isEmpty()) {
            // The target class is set by name, so it is resolved at run time rather than compile
            // time.
            Intent intent = new Intent().setClassName(this, "com.renvatro.android.smartpanicsNG.features.connection.ConnectionLandingPageActivity");
            intent.putExtra("landingUrl", pages.get(0));
            startActivity(intent);
        }
    }

    // --- session ---

    /** Drops cached connections so the next calls reach the current server afresh. */
    public void reconnect() { ServiceFactory.reset(); }

    public void clearSession() { RenvaTroApplication.getInstance().logout(); }

    /** The server knows no account for this phone: the session ends and enrolment must be done again. */
    public void onAccountNotFound() {
        clearSession();
        AppState.setConfigFinished(false);
    }

    /**
     * Makes the system rebuild the options menu, calling onPrepareOptionsMenu again.
     */
    public void updateMenuState() { invalidateOptionsMenu(); }

    /** Data behind the screen changed (Callbacks); screens that show such data override it. */
    public void onDataChanged() { }
}
