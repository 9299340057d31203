/*
 * Takes server and user details passed in as intent extras, shows them, and either tests the
 * server connection or logs in, then sends the user to the home, terms or next setup screen.
 * onResume reads the extras, stores server settings and fills the name and phone views; onCreate
 * and onStartClicked decide whether landing pages come first or the scanned data is shown at once.
 * The test button, a LoginResponse event on the EventBus, or an existing session token picks one
 * of two logins: by name and phone alone, or with account and group ids as well. Each request
 * observer goes into a shared DisposableBag that is disposed in onDestroy, and the event
 * subscription lasts only between onStart and onStop.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.TermsActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;

import app.device.BiometricHelper;
import app.device.Callbacks;
import login.AccountRequestRunner;
import requests.RequestRunner;
import request.AccountCredentials;
import app.login.Credentials;
import le.ContactSync;
import disposables.DisposableBag;

import model.LoginResponse;

import logging.AppLogger;

import network.ConnectionHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import base.BaseActivity;

import session.Session;

import state.AppState;

import prefs.Preferences;

import observers.ResultObserver;
import observers.SingleResultObserver;

import schedulers.IoScheduler;

import executors.ExecutorProvider;

/**
 * Its Callbacks hook, onDataChanged, reloads the landing page list.
 */
public class ConnectionFirstStepShowDataActivity
extends BaseActivity
implements Callbacks {
    private ScrollView stepOneScroll;
    private CardView startButtonCard;
    private CardView cancelButtonCard;
    private CardView testButtonCard;
    private LinearLayout scannedLayout;
    private TextView nameLabel;
    private ImageView arrowImage;
    private RelativeLayout loadingView;
    private TextView nameText;
    private TextView phoneText;
    private View noAccountView;
    /**
     * Chooses the screen onBackPressed opens; when null, back just closes this screen.
     */
    private String fromActivity;
    /**
     * Derived in populateUserInfo from protocol and serverIp; login and connection calls build
     * their URLs separately.
     */
    String serverUrl;
    /**
     * The string fields below start as empty strings in onCreate and are overwritten in onResume
     * only by extras that are present.
     */
    private String protocol;
    private String serverIp;
    private String serverPort;
    private String userName;
    private String userPhone;
    private String accountId;
    private String groupId;
    /**
     * Read from the partsSize extra in onResume and written to the debug log.
     */
    private int partsSize;
    /**
     * Each login and connection observer is added here so that onDestroy can dispose all of them
     * together.
     */
    private final DisposableBag subscriptions;
    private String landingUrl;
    /**
     * Set true in the constructor and cleared after the first failed account login, so each
     * instance retries that login at most once.
     */
    private boolean retryPending;

    /**
     * With no landing pages, reveals the scanned data with its test and cancel buttons, the same
     * layout onCreate shows. Otherwise it relabels the name label as next, shows the arrow and
     * opens the landing pages.
     */
    private void onStartClicked(View view) {
        if (this.getLandingUrlPages().size() == 0) {
            this.stepOneScroll.setVisibility(View.GONE);
            this.startButtonCard.setVisibility(View.GONE);
            this.cancelButtonCard.setVisibility(View.VISIBLE);
            this.testButtonCard.setVisibility(View.VISIBLE);
            this.scannedLayout.setVisibility(View.VISIBLE);
        } else {
            this.nameLabel.setText(this.getString(R.string.next));
            this.arrowImage.setVisibility(View.VISIBLE);
            this.openLandingPages(this.getLandingUrlPages());
        }
    }

    private void onTestClicked(View view) {
        this.noAccountView.setVisibility(View.GONE);
        // Without the phone state permission, neither the connection test nor the login runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Name and phone select a login; without them only a connection test runs. A missing
            // group or account id means the name-only login.
            if (this.userName != null && !this.userName.isEmpty() && this.userPhone != null && !this.userPhone.isEmpty()) {
                if (this.groupId == null || this.groupId.isEmpty() || this.accountId == null || this.accountId.isEmpty()) {
                    this.loginWithName();
                } else {
                    this.loginWithAccount();
                }
            } else {
                String checkUrl = RenvaTroApplication.getAppSettings().isGenericApp() ? this.serverIp : this.protocol + "://" + this.serverIp;
                this.connectToServer(checkUrl, this.serverPort);
            }
        } else {
            Toast.makeText(this, R.string.permission_denied_sim_android, Toast.LENGTH_LONG).show();
        }
    }

    private void onCancelClicked(View view) {
        this.onBackPressed();
    }

    /**
     * Hands the URL to the landing page screen and closes this one, so back does not return here.
     */
    private void launchLandingPage(String url) {
        Intent intent = new Intent(this, ConnectionLandingPageActivity.class);
        intent.putExtra("landingUrl", url);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Any empty server or user value ends the call before the loading view appears, so the user
     * gets no message. Its result handling matches loginWithAccount except that a failure is
     * neither retried nor shown as the invalid QR dialog.
     */
    private void loginWithName() {
        if (this.serverIp.equals("") || this.serverPort.equals("") || this.userName.equals("") || this.userPhone.equals("")) {
            return;
        }
        // As in the account login, an ip containing "http" already carries its scheme.
        this.saveServerConfig(this.serverIp.contains("http") ? this.serverIp : this.protocol + "://" + this.serverIp, this.serverPort);
        // Each callback of the observer below hides this loading view again except onComplete.
        this.setLoadingVisible(true);
        ResultObserver<LoginResponse> loginObserver = new ResultObserver<LoginResponse>() {
            @Override
            public void onError(Throwable throwable) {
                setLoadingVisible(false);
                new AppLogger().log("Unable to connect to the server, contact your provider.");
                Toast.makeText(ConnectionFirstStepShowDataActivity.this,
                        getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(LoginResponse loginResponse) {
                setLoadingVisible(false);
                // A response without an account counts as a failed login even though the request
                // itself succeeded.
                if (loginResponse.getAccount() == null) {
                    noAccountView.setVisibility(View.VISIBLE);
                    new AppLogger().log(getResources().getString(R.string.no_account));
                    Toast.makeText(ConnectionFirstStepShowDataActivity.this,
                            getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
                } else if (RenvaTroApplication.getAppSettings().isGenericApp()) {
                    onLoginSucceededConfig(loginResponse);
                } else {
                    onLoginSucceeded(loginResponse);
                }
            }
        };
        // Registering before execute means that disposing the bag in onDestroy also covers a
        // request still in flight.
        this.subscriptions.add(loginObserver);
        RequestRunner requestRunner = new RequestRunner(IoScheduler.get(), ExecutorProvider.get());
        Credentials credentials = new Credentials(this.userName, this.userPhone);
        Log.d("@-ConnFirstStepShowData", "login body2:\n" + credentials.toString());
        requestRunner.setCredentials(credentials);
        requestRunner.execute(loginObserver);
    }

    /**
     * Sends the account and group ids along with name and phone. It is restarted by itself once
     * after a first failure, and each restart shows loading again and adds a new observer to the
     * bag.
     */
    private void loginWithAccount() {
        if (this.serverIp.equals("") || this.serverPort.equals("") || this.userName.equals("") || this.userPhone.equals("")) {
            return;
        }
        this.setLoadingVisible(true);
        // An ip containing "http" is taken to already carry its scheme.
        String url = this.serverIp.contains("http") ? this.serverIp : this.protocol + "://" + this.serverIp;
        this.saveServerConfig(url, this.serverPort);
        ResultObserver<LoginResponse> loginObserver = new ResultObserver<LoginResponse>() {
            @Override
            public void onError(Throwable throwable) {
                // The first failure is retried once before reporting it
                if (retryPending) {
                    new AppLogger().log("Retried to connect because first tried fail.");
                    retryPending = false;
                    loginWithAccount();
                } else {
                    setLoadingVisible(false);
                    new AppLogger().log("Unable to connect to the server, contact your provider.");
                    if (RenvaTroApplication.getAppSettings().isGenericApp()) {
                        showInvalidQrDialog();
                    } else {
                        Toast.makeText(ConnectionFirstStepShowDataActivity.this,
                                getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(LoginResponse loginResponse) {
                setLoadingVisible(false);
                if (loginResponse.getAccount() == null) {
                    noAccountView.setVisibility(View.VISIBLE);
                    new AppLogger().log(getResources().getString(R.string.no_account));
                    Toast.makeText(ConnectionFirstStepShowDataActivity.this,
                            getResources().getString(R.string.no_account), Toast.LENGTH_LONG).show();
                } else if (RenvaTroApplication.getAppSettings().isGenericApp()) {
                    onLoginSucceededConfig(loginResponse);
                } else {
                    onLoginSucceeded(loginResponse);
                }
            }
        };
        this.subscriptions.add(loginObserver);
        AccountRequestRunner accountRequestRunner = new AccountRequestRunner(IoScheduler.get(), ExecutorProvider.get());
        AccountCredentials accountCredentials = new AccountCredentials(this.userName, this.userPhone, this.accountId, this.groupId);
        Log.d("@-ConnFirstStepShowData", "login body1:\n" + accountCredentials.toString());
        accountRequestRunner.setCredentials(accountCredentials);
        accountRequestRunner.execute(loginObserver);
    }

    /**
     * Stores the login response and preferences, then routes by the agreement text. A blank
     * agreement goes to home, possibly behind a biometric prompt; any other text goes to the terms
     * screen. It calls trim on the agreement, so the response must carry terms with non-null
     * agreement text.
     */
    private void onLoginSucceeded(LoginResponse loginResponse) {
        RenvaTroApplication.getAppParams().saveLoginResponse(loginResponse, false);
        RenvaTroApplication.getAppParams().savePreferences(this);
        // The agreement text is kept so the terms screen can show it.
        SharedPreferences.Editor editor = this.getSharedPreferences("CONFIG", MODE_PRIVATE).edit();
        editor.putString("AGREEMENT", loginResponse.getTerms().getAgreement());
        editor.apply();
        Toast.makeText(this, this.getResources().getString(R.string.login_ok), Toast.LENGTH_LONG).show();
        // Blank after trimming, for example "   ", counts as no agreement, so terms are skipped
        // and configuration is marked finished.
        if (loginResponse.getTerms().getAgreement().trim().equals("")) {
            AppState.setTermsRequired(false);
            AppState.setConfigFinished(true);
            // The prompt is shown only when all four hold: the app setting is the string "true",
            // biometric type is 1, and biometrics are enabled in the security settings.
            if (RenvaTroApplication.getAppSettings().getBiometricLogin() != null && RenvaTroApplication.getAppSettings().getBiometricLogin().equals("true") && RenvaTroApplication.getAppParams().getBiometricType() == 1 && SeguridadFragment.Companion.isBiometricEnabled(this)) {
                BiometricHelper.showBiometricPrompt(this, new BiometricHelper.BiometricCallback(){

                    // A failed prompt leaves the user on this screen with nothing else done.
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(ConnectionFirstStepShowDataActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Passed only on the biometric path; the plain path below adds no such
                        // extra.
                        intent.putExtra("no_countdown", false);
                        ConnectionFirstStepShowDataActivity.this.startActivity(intent);
                        ConnectionFirstStepShowDataActivity.this.finish();
                    }
                });
            } else {
                // Logged-in state is set only on this non-biometric path.
                AppState.setLoggedIn(true);
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                this.finish();
            }
            // Runs directly after the prompt is shown or home is started, without waiting for the
            // biometric result.
            RenvaTroApplication.getAppParams().startServices();
        } else {
            // The terms screen takes over from here, and services are not started on this path.
            AppState.setTermsRequired(true);
            Intent intent = new Intent(this, TermsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * The generic-app counterpart of onLoginSucceeded. It also loads contacts, writes the TERMS
     * and CONFIG_FINISHED booleans to CONFIG preferences instead of using AppState, and never sets
     * the logged-in flag. It does not store the agreement text or show a login toast.
     */
    private void onLoginSucceededConfig(LoginResponse loginResponse) {
        RenvaTroApplication.getAppParams().saveLoginResponse(loginResponse, false);
        RenvaTroApplication.getAppParams().savePreferences(this);
        ContactSync contactSync = new ContactSync();
        contactSync.load(null);
        if (loginResponse.getTerms().getAgreement().trim().equals("")) {
            SharedPreferences.Editor editor = this.getSharedPreferences("CONFIG", MODE_PRIVATE).edit();
            editor.putBoolean("TERMS", false);
            editor.putBoolean("CONFIG_FINISHED", true);
            editor.apply();
            if (RenvaTroApplication.getAppSettings().getBiometricLogin() != null && RenvaTroApplication.getAppSettings().getBiometricLogin().equals("true") && RenvaTroApplication.getAppParams().getBiometricType() == 1 && SeguridadFragment.Companion.isBiometricEnabled(this)) {
                BiometricHelper.showBiometricPrompt(this, new BiometricHelper.BiometricCallback(){

                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onSuccess() {
                        Intent intent = new Intent(ConnectionFirstStepShowDataActivity.this, HomeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("no_countdown", false);
                        ConnectionFirstStepShowDataActivity.this.startActivity(intent);
                        ConnectionFirstStepShowDataActivity.this.finish();
                    }
                });
            } else {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.startActivity(intent);
                this.finish();
            }
            RenvaTroApplication.getAppParams().startServices();
        } else {
            SharedPreferences.Editor editor = this.getSharedPreferences("CONFIG", MODE_PRIVATE).edit();
            editor.putBoolean("TERMS", true);
            editor.apply();
            Intent intent = new Intent(this, TermsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Lets the terms screen know it was reached from this configuration path.
            intent.putExtra("config", true);
            this.startActivity(intent);
            this.finish();
        }
    }

    /**
     * Called before each login and connection attempt, and from onResume when the scanned data is
     * complete.
     */
    private void saveServerConfig(String url, String port) {
        Preferences.setServerUrl(url);
        Preferences.setServerPort(port);
    }

    private void populateUserInfo() {
        // The scheme is prefixed when protocol is set and the app is either not generic or has a
        // provider id other than 0. A generic app with provider 0 keeps the bare ip, which
        // onResume then took from the server settings. parseInt runs only in the generic case and
        // throws if the id_provider resource is not numeric.
        this.serverUrl = !this.protocol.isEmpty() && (!RenvaTroApplication.getAppSettings().isGenericApp() || Integer.parseInt(this.getString(R.string.id_provider)) != 0) ? this.protocol + "://" + this.serverIp : this.serverIp;
        // Name and phone are shown and saved only when both are non-empty; otherwise their layouts
        // keep the visibility set in the layout file.
        if (this.userName != null && !this.userName.isEmpty() && this.userPhone != null && !this.userPhone.isEmpty()) {
            this.findViewById(R.id.layoutName).setVisibility(View.VISIBLE);
            this.findViewById(R.id.layoutPhone).setVisibility(View.VISIBLE);
            this.nameText.setText(this.userName);
            this.phoneText.setText(this.userPhone);
            Preferences.setName(this.userName);
            Preferences.setPhone(this.userPhone);
        }
    }

    /**
     * Reached only from the second failed account login in a generic app. Its one button sends the
     * user back to the landing page.
     */
    private void showInvalidQrDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String appName = this.getString(R.string.app_name);
        String message = String.format(this.getString(R.string.alert_body_qr_invalido), appName);
        builder.setTitle(R.string.read_qr).setPositiveButton(R.string.ok_android, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
                // landingUrl is whatever the intent supplied, or the empty string set in the
                // constructor.
                ConnectionFirstStepShowDataActivity.this.launchLandingPage(ConnectionFirstStepShowDataActivity.this.landingUrl);
            }
        }).setMessage(message);
        builder.show();
    }

    private void setLoadingVisible(boolean visible) {
        this.loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Must run after setContentView, since every lookup reads the layout set there; onCreate keeps
     * that order.
     */
    protected void bindViews() {
        this.stepOneScroll = this.findViewById(R.id.svStep1);
        this.startButtonCard = this.findViewById(R.id.btn_comenzar);
        this.scannedLayout = this.findViewById(R.id.llScanned);
        this.nameLabel = this.findViewById(R.id.tvNombre);
        this.arrowImage = this.findViewById(R.id.ivFlecha);
        this.loadingView = this.findViewById(R.id.view_loading);
        this.testButtonCard = this.findViewById(R.id.buttonTest);
        this.cancelButtonCard = this.findViewById(R.id.buttonCancel);
        this.nameText = this.findViewById(R.id.textName);
        this.phoneText = this.findViewById(R.id.textPhone);
        this.noAccountView = this.findViewById(R.id.txNoAccount);
        TextView textView = this.findViewById(R.id.tvAppVersion);
        textView.setText(this.getString(R.string.app_name) + " V24.10.08");
        this.startButtonCard.setOnClickListener(view -> this.onStartClicked(view));
        this.testButtonCard.setOnClickListener(view -> this.onTestClicked(view));
        this.cancelButtonCard.setOnClickListener(view -> this.onCancelClicked(view));
    }

    /**
     * Checks that the server answers before any login; on success it records the address and moves
     * on to the second setup step.
     */
    public void connectToServer(String url, String port) {
        this.setLoadingVisible(true);
        this.saveServerConfig(url, port);
        SingleResultObserver<String> connectionObserver = new SingleResultObserver<String>() {
            @Override
            public void onError(Throwable throwable) {
                setLoadingVisible(false);
                Toast.makeText(ConnectionFirstStepShowDataActivity.this,
                        getResources().getString(R.string.login_error), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onSuccess(String result) {
                setLoadingVisible(false);
                // The server settings are updated only after a successful check. Preferences were
                // already written above before the request went out.
                RenvaTroApplication.getServerSettings().setServerUrl(url);
                RenvaTroApplication.getServerSettings().setServerPort(port);
                Intent intent = new Intent(ConnectionFirstStepShowDataActivity.this, ConnectionSecondStepActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ConnectionFirstStepShowDataActivity.this.startActivity(intent);
                ConnectionFirstStepShowDataActivity.this.finish();
            }
        };
        this.subscriptions.add(connectionObserver);
        ConnectionHelper.checkConnection(url + ":" + port, connectionObserver);
    }

    @Override
    public void onDataChanged() {
        // Only the list is reloaded here; view visibility is left as it is until the start button
        // or the next onCreate checks it again.
        this.refreshLandingUrlPages();
    }

    /**
     * The event's content is ignored; the event only triggers the same login choice as the test
     * button. It is delivered only while the activity is registered, between onStart and onStop.
     */
    @Subscribe
    public void onEventLogin(LoginResponse loginResponse) {
        if (this.groupId == null || this.groupId.isEmpty() || this.accountId == null || this.accountId.isEmpty()) {
            this.loginWithName();
        } else {
            this.loginWithAccount();
        }
    }

    /**
     * A null origin just finishes. "act_second_step" reopens the second step, and "act_first_step"
     * reopens the first step with a back marker. Any other value opens the QR landing chooser with
     * the current landingUrl.
     */
    @Override
    public void onBackPressed() {
        if (this.fromActivity != null) {
            Intent intent = new Intent();
            if (this.fromActivity.equals("act_second_step")) {
                intent.setClass(this, ConnectionSecondStepActivity.class);
            } else if (!this.fromActivity.equals("act_first_step")) {
                intent.setClass(this, ConnectionChooseQRLandingActivity.class);
                intent.putExtra("landingUrl", this.landingUrl);
            } else {
                intent.setClass(this, ConnectionFirstStepActivity.class);
                intent.putExtra("back_button_pressed", "back_button_pressed");
            }
            this.startActivity(intent);
        }
        this.finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.connection_first_step_qr_activity);
        Log.d("@-ConnFirstStepShowData", "onCreate");
        // Empty rather than null, so the checks treat a missing extra as absent.
        this.accountId = "";
        this.groupId = "";
        this.protocol = "";
        this.userName = "";
        this.userPhone = "";
        this.serverIp = "";
        this.serverPort = "";
        // The landing list must be loaded before the size check below, and bindViews must come
        // before it so the views exist.
        this.refreshLandingUrlPages();
        this.bindViews();
        if (this.getLandingUrlPages().size() == 0) {
            this.stepOneScroll.setVisibility(View.GONE);
            this.startButtonCard.setVisibility(View.GONE);
            this.cancelButtonCard.setVisibility(View.VISIBLE);
            this.testButtonCard.setVisibility(View.VISIBLE);
            this.scannedLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposing before super stops observer callbacks from touching views of a destroyed
        // activity.
        this.subscriptions.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = this.getIntent();
        if (intent.hasExtra("protocol")) {
            this.protocol = intent.getStringExtra("protocol");
        }
        if (intent.hasExtra("name")) {
            this.userName = intent.getStringExtra("name");
        }
        if (intent.hasExtra("phone")) {
            this.userPhone = intent.getStringExtra("phone");
        }
        if (intent.hasExtra("accountId")) {
            this.accountId = intent.getStringExtra("accountId");
        }
        if (intent.hasExtra("grupoId")) {
            this.groupId = intent.getStringExtra("grupoId");
        }
        if (intent.hasExtra("from_activity")) {
            this.fromActivity = intent.getStringExtra("from_activity");
        }
        if (intent.hasExtra("landingUrl")) {
            this.landingUrl = this.getIntent().getStringExtra("landingUrl");
        }
        if (intent.hasExtra("ip")) {
            this.serverIp = this.getIntent().getStringExtra("ip");
        }
        if (intent.hasExtra("port")) {
            this.serverPort = this.getIntent().getStringExtra("port");
        }
        if (intent.hasExtra("partsSize")) {
            // Since hasExtra was checked first, the default of 3 is used only when the extra has a
            // type other than int.
            this.partsSize = intent.getIntExtra("partsSize", 3);
        }
        // A generic app with provider id 0 ignores the ip and port extras and takes both from the
        // stored server settings.
        if (RenvaTroApplication.getAppSettings().isGenericApp() && Integer.parseInt(this.getString(R.string.id_provider)) == 0) {
            this.serverIp = RenvaTroApplication.getServerSettings().getServerUrl();
            this.serverPort = String.valueOf(RenvaTroApplication.getServerSettings().getServerPort());
        } else if (!this.userName.isEmpty() && !this.userPhone.isEmpty() && !this.serverIp.isEmpty() && !this.serverPort.isEmpty()) {
            if (this.protocol.isEmpty()) {
                this.protocol = "http";
                RenvaTroApplication.getServerSettings().setServerUrl(this.serverIp);
            } else {
                RenvaTroApplication.getServerSettings().setServerUrl(this.protocol + "://" + this.serverIp);
            }
            RenvaTroApplication.getServerSettings().setServerPort(this.serverPort);
            this.saveServerConfig(this.protocol + "://" + this.serverIp, this.serverPort);
        }
        Log.d("@-ConnFirstStepShowData", "landing url: " + this.landingUrl);
        Log.d("@-ConnFirstStepShowData", "parts: " + this.partsSize + " /name: " + this.userName + " /phone: " + this.userPhone + " /CuentaId: " + this.accountId + " /GrupoId: " + this.groupId);
        // Runs after the extras and the protocol fallback above, so serverUrl and the name and
        // phone views reflect them.
        this.populateUserInfo();
        // An existing session token makes the screen log in at once without waiting for the test
        // button.
        if (Session.getToken() != null) {
            if (this.groupId == null || this.groupId.isEmpty() || this.accountId == null || this.accountId.isEmpty()) {
                this.loginWithName();
            } else {
                this.loginWithAccount();
            }
        }
    }

    @Override
    public void onStart() {
        // Registers before super and unregisters in onStop, so login events reach this screen only
        // while it is visible.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Initializes the field defaults: one retry allowed and an empty landing URL.
     */
    public ConnectionFirstStepShowDataActivity() {
        this.subscriptions = new DisposableBag();
        this.landingUrl = "";
        this.partsSize = 0;
        this.retryPending = true;
    }

}
