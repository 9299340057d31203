/*
 * Runs the second connection step, where the user either types a name and phone to log in or scans
 * a QR code carrying new connection details. When no permissions are missing, or the intent says
 * they were already requested, onCreate goes straight to the manual-connection panel; otherwise
 * the first press of the start button requests permissions and a second press reveals that panel.
 * The test button logs in through a RequestRunner with one automatic retry. Every result reaches
 * onEventLogin, which is also an EventBus subscriber while the activity is between onStart and
 * onStop, and which routes a login that has an account to terms, a biometric prompt or home. Name
 * and phone are saved to Preferences on each stop and on each test press.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep.ConnectionFirstStepActivity;
import com.renvatro.android.smartpanicsNG.features.connection.qr.QrScannerActivity;
import com.renvatro.android.smartpanicsNG.features.flowinit.TermsActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.settings.SeguridadFragment;

import app.device.BiometricHelper;
import app.device.Callbacks;
import app.login.Credentials;
import requests.RequestRunner;
import eh.ConnectionReset;
import eh.ServiceFactory;
import qrcode.QrConnectionData;
import model.LoginResponse;
import logging.AppLogger;
import executors.ExecutorProvider;
import disposables.DisposableBag;
import le.ContactSync;
import state.AppState;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import helpers.ActivityHelper;
import prefs.Preferences;
import base.BaseActivity;
import session.Session;
import ui.ApiCallback;
import schedulers.IoScheduler;

public class ConnectionSecondStepActivity extends BaseActivity implements Callbacks {
	private static final String TAG = ConnectionSecondStepActivity.class
			.getSimpleName();

	private LinearLayout infoLayout;
	private LinearLayout stepsLayout;
	private LinearLayout permInfoLayout;
	private ScrollView step1Scroll;
	private CardView startButton;
	private LinearLayout manualConnLayout;
	private TextView nextLabel;
	private ImageView arrowImage;

	private RelativeLayout loadingView;
	private AppCompatEditText nameInput;
	private AppCompatEditText phoneInput;
	private CardView testButton;
	private View noAccountText;

	private DisposableBag disposables = new DisposableBag();

	/**
	 * Stays true until the test button is pressed. While it is true, onResume ignores any
	 * LoginResponse already held by Session, so an earlier session cannot navigate away before the
	 * user acts.
	 */
	private boolean firstLogin = true;
	/**
	 * Allows exactly one automatic retry for the lifetime of this activity. The first error clears
	 * it and nothing sets it back, so a failure on a later press is reported at once.
	 */
	private boolean needLoginRetry = true;
	/**
	 * False means the next start press requests permissions. True means permissions were handled,
	 * and the next press, or onCreate itself, shows the manual-connection panel.
	 */
	private boolean startSessionWithButton = false;

	private final TextWatcher fieldWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Phone length is counted on the raw text, including non-digits, because digit
			// filtering happens only when saving. For example, "12345" keeps the button disabled
			// and "123456" enables it. The length test already implies that the phone is
			// non-empty.
			if (!nameInput.getText().toString().isEmpty()
					&& !phoneInput.getText().toString().isEmpty()
					&& phoneInput.getText().length() >= 6) {
				testButton.setCardBackgroundColor(getColor(R.color.lockedColor));
				testButton.setEnabled(true);
			} else {
				testButton.setCardBackgroundColor(getColor(R.color.buttonDisabled));
				testButton.setEnabled(false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection_second_step_activity);
		Log.d(TAG, "onCreate");

		// This runs before bindViews, so the view fields are still null at this point.
		this.reconnect();
		bindViews();
		ActivityHelper.setup(this);
		// The extra key is matched exactly as spelled, so callers must use the same spelling. A
		// true value skips the permission step.
		if (getIntent().hasExtra("permisisionRequested")) {
			startSessionWithButton = getIntent().getExtras().getBoolean(
					"permisisionRequested");
		}
		if (getMissingPermissions().size() == 0 || startSessionWithButton) {
			step1Scroll.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);
			// The flag is forced to true here so that a later start press would take the reveal
			// branch rather than request permissions again.
			startSessionWithButton = true;
			manualConnLayout.setVisibility(View.VISIBLE);
			testButton.setVisibility(View.VISIBLE);
			if (RenvaTroApplication.getAppConfig().isQrSignatureEnabled()) {
				findViewById(R.id.llQrSignature).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.llQrSignature).setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		disposables.dispose();
	}

	@Override
	public void onResume() {
		super.onResume();
		LoginResponse loginResponse;
		if ((loginResponse = Session.getLoginResponse()) != null) {
			// Replays a cached login only after the user has pressed test at least once, for
			// example when returning to this screen after a login that began here.
			if (!firstLogin) {
				onEventLogin(loginResponse);
			}
		}
	}

	@Override
	public void onStart() {
		String name = Preferences.getName();
		String phone = Preferences.getPhone();
		// Stored values win. The connection config is used only when the stored name is empty, and
		// then both name and phone come from the config, even if a stored phone exists.
		if (name.isEmpty()) {
			name = RenvaTroApplication.getConnectionConfig().getName();
			phone = RenvaTroApplication.getConnectionConfig().getPhone();
		}

		if (name != null) {
			if (!name.isEmpty()) nameInput.setText(name);
		}
		if (phone != null) {
			if (!phone.isEmpty()) phoneInput.setText(phone);
		}
		// Registered before super.onStart and unregistered in onStop, so LoginResponse events
		// posted while the activity is stopped are not delivered here.
		EventBus.getDefault().register(this);

		super.onStart();
	}

	@Override
	public void onStop() {
		// Fields are saved on every stop: the name is trimmed and the phone is reduced to digits,
		// so "+54 11-234" is stored as "5411234".
		saveCredentials(nameInput.getText().toString().trim(),
				phoneInput.getText().toString().replaceAll("[^0-9]", ""));
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the one onReadQrClick uses. A cancelled scan, or a code without IP or
		// port, leaves this screen unchanged.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				QrConnectionData qrData = QrConnectionData.parse(data.getStringExtra("code"));
				if (!qrData.getIp().isEmpty() && !qrData.getPort().isEmpty()) {
					Intent intent = new Intent(this, ConnectionFirstStepShowDataActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("protocol", qrData.getProtocol());
					intent.putExtra("ip", qrData.getIp());
					intent.putExtra("port", qrData.getPort());
					intent.putExtra("name", qrData.getName());
					intent.putExtra("phone", qrData.getPhone());
					intent.putExtra("accountId", qrData.getAccountId());
					intent.putExtra("grupoId", qrData.getGroupId());
					intent.putExtra("from_activity", "act_second_step");
					// The resets happen only after a code with both IP and port has been parsed,
					// so a rejected code leaves the current connection state untouched.
					ConnectionReset.reset();
					ServiceFactory.reset();
					startActivity(intent);
					finish();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With QR signature enabled there is no return to the first step, and back simply closes
		// this screen.
		if (!RenvaTroApplication.getAppConfig().isQrSignatureEnabled()) {
			Intent intent = new Intent(this, ConnectionFirstStepActivity.class);
			intent.putExtra("back_button_pressed", "back_button_pressed");
			startActivity(intent);
		}
		finish();
	}

    protected void bindViews() {
        this.infoLayout = findViewById(R.id.llInfo);
        this.stepsLayout = findViewById(R.id.llSteps);
        this.permInfoLayout = findViewById(R.id.ll_perm_info);
        this.step1Scroll = findViewById(R.id.svStep1);
        this.startButton = findViewById(R.id.btn_comenzar);
        this.manualConnLayout = findViewById(R.id.ll_conn_manual);
        this.nextLabel = findViewById(R.id.tvNombre);
        this.arrowImage = findViewById(R.id.ivFlecha);
        this.loadingView = findViewById(R.id.view_loading);
        this.nameInput = findViewById(R.id.inputName);
        this.phoneInput = findViewById(R.id.inputTelefono);
        this.noAccountText = findViewById(R.id.txNoAccount);
        this.testButton = findViewById(R.id.buttonTest);
        final CardView readQrButton = findViewById(R.id.buttonReadQR);
        // initViews attaches the watcher to nameInput and phoneInput, so it must run after they
        // are bound.
        this.initViews();
        String name = null;
		String phone = null;
		if (this.getIntent().getExtras() != null) {
			name = this.getIntent().getExtras().getString("name");
			phone = this.getIntent().getExtras().getString("phone");
		}
		// Intent values prefill the fields and lock them. onStart runs after onCreate and may
		// replace this text with stored or configured values, but the fields stay disabled.
		if (name != null && !name.equals("")) {
			this.nameInput.setText(name);
			this.nameInput.setEnabled(false);
		}
		if (phone != null && !phone.equals("")) {
			this.phoneInput.setText(phone);
			this.phoneInput.setEnabled(false);
		}
		testButton.setOnClickListener(this::onTestClick);
		readQrButton.setOnClickListener(this::onReadQrClick);
        startButton.setOnClickListener(this::onStartClick);
	}

    /**
     * Normalises again, so callers may pass the raw field text.
     */
    private void saveCredentials(String name, String phone) {
        name = name.trim();
        phone = phone.replaceAll("[^0-9]", "");
        Preferences.setName(name);
        Preferences.setPhone(phone);
    }

    private void onTestClick(View view) {
		// Cleared before the permission check, so even a denied attempt lets onResume replay
		// cached logins afterwards.
		firstLogin = false;
		noAccountText.setVisibility(View.GONE);
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			String name = nameInput.getText().toString();
			String phone = phoneInput.getText().toString();
			// Saved before the emptiness check, so empty fields are also written to Preferences.
			saveCredentials(name, phone);
			if (!name.equals("") && !phone.equals(""))
				this.login(name, phone);
			else
				Toast.makeText(this, R.string.check_fields, Toast.LENGTH_LONG)
						.show();
		} else {
			Toast.makeText(this, R.string.permission_denied_sim_android,
					Toast.LENGTH_LONG).show();
		}
	}

	private void onReadQrClick(View view) {
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			Intent i = new Intent(this, QrScannerActivity.class);
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(i, 1);
		} else {
			Toast.makeText(this, R.string.permission_denied_android,
					Toast.LENGTH_LONG).show();
			getMissingPermissions();
		}
	}

	private void onStartClick(View view) {
		// Start is a two-stage button. The first press relabels it, shows the arrow and requests
		// the missing permissions. A later press hides step 1 and shows manual connection, with
		// the QR-signature block visible only when that option is enabled.
		if (!startSessionWithButton) {
			startSessionWithButton = true;
			nextLabel.setText(getString(R.string.next));
			arrowImage.setVisibility(View.VISIBLE);
			requestMissingPermissions(getMissingPermissions());
		} else {
			step1Scroll.setVisibility(View.GONE);
			startButton.setVisibility(View.GONE);
			manualConnLayout.setVisibility(View.VISIBLE);
			testButton.setVisibility(View.VISIBLE);
			if (RenvaTroApplication.getAppConfig().isQrSignatureEnabled()) {
				findViewById(R.id.llQrSignature).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.llQrSignature).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reached directly from the login success callback, from onResume and through EventBus. A
	 * response with no account shows the marker text and a toast and leaves the user on this
	 * screen. Otherwise the response is stored, services are started and contacts begin loading
	 * before navigation.
	 */
	@Subscribe
	public void onEventLogin(LoginResponse login) {
		if (login.getAccount() == null) {
			new AppLogger().log(getResources().getString(R.string.no_account));
			noAccountText.setVisibility(View.VISIBLE);
			Toast.makeText(this,
					getResources().getString(R.string.no_account),
					Toast.LENGTH_LONG).show();
		} else {
			RenvaTroApplication.getDataManager().setLoginResponse(login, false);
			RenvaTroApplication.getDataManager().startServices(this);
			new ContactSync().load(null);
			navigateAfterLogin(login);
		}
	}

	/**
	 * Public with a single View parameter, which is the signature a layout android:onClick handler
	 * needs. It closes the info panels and shows the steps again.
	 */
	public void btnCerrarInfo(View view) {
		infoLayout.setVisibility(View.GONE);
		permInfoLayout.setVisibility(View.GONE);
		stepsLayout.setVisibility(View.VISIBLE);
	}

	public void infoPermisos(View view) {
		stepsLayout.setVisibility(View.GONE);
		permInfoLayout.setVisibility(View.VISIBLE);
		infoLayout.setVisibility(View.VISIBLE);
	}

	private void showLoading(boolean loading) {
		loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
	}

	private void initViews() {
		((TextView) findViewById(R.id.tvAppVersion)).setText(getString(R.string.app_name) + " V24.10.08");
		nameInput.addTextChangedListener(fieldWatcher);
		phoneInput.addTextChangedListener(fieldWatcher);
	}

	@Override
	public void onReconnect() {
		this.reconnect();
	}

	/**
	 * The loading view stays visible across the automatic retry, which reuses the same name and
	 * phone. It is hidden only on success or on the second error.
	 */
	private void login(final String name, final String phone) {
		showLoading(true);
		final ApiCallback<LoginResponse> callback =
				new ApiCallback<LoginResponse>() {
			@Override
			public void onError(Throwable t) {
				// The first failure is retried once before reporting the error
				if (ConnectionSecondStepActivity.this.needLoginRetry) {
					new AppLogger().log("Retried to connect because first tried fail.");
					ConnectionSecondStepActivity.this.needLoginRetry = false;
					ConnectionSecondStepActivity.this.login(name, phone);
				} else {
					ConnectionSecondStepActivity.this.showLoading(false);
					Toast.makeText(ConnectionSecondStepActivity.this,
							ConnectionSecondStepActivity.this.getResources()
							.getString(R.string.login_error), Toast.LENGTH_LONG)
							.show();
				}
			}
			@Override
			public void onComplete() {
			}
			@Override
			public void onSuccess(final LoginResponse result) {
				Log.d(ConnectionSecondStepActivity.TAG, "loginResponse: " + result.toString());
				ConnectionSecondStepActivity.this.showLoading(false);
				ConnectionSecondStepActivity.this.onEventLogin(result);
			}
		};
		// A new runner is built for each attempt, including the retry.
		final RequestRunner runner = new RequestRunner(IoScheduler.get(),
				ExecutorProvider.get());
		runner.setCredentials(new Credentials(name, phone));
		runner.execute(callback);
	}
	private void navigateAfterLogin(LoginResponse loginResponse) {
		// Null or blank terms text means there is nothing to accept. CONFIG is then marked
		// finished with TERMS false, and persist runs right after navigation starts, without
		// waiting for the biometric result.
		if (loginResponse.getTerms().getText() == null || loginResponse.getTerms().getText().trim().equals("")) {
			SharedPreferences.Editor ed = this.getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit();
			ed.putBoolean("TERMS", false);
			ed.putBoolean("CONFIG_FINISHED", true);
			ed.apply();
			// Biometrics are used only when all four hold: the app config value is the string
			// "true", the unlock mode is 1, and biometrics are enabled in the security settings.
			// If the prompt reports an error, nothing happens and this screen remains.
			if (RenvaTroApplication.getAppConfig().getBiometricEnabled() != null
					&& RenvaTroApplication.getAppConfig().getBiometricEnabled().equals("true")
					&& RenvaTroApplication.getDataManager().getUnlockMode() == 1
					&& SeguridadFragment.Companion.isBiometricEnabled(ConnectionSecondStepActivity.this)) {
				BiometricHelper.showBiometricPrompt(this,
						new BiometricHelper.BiometricCallback() {
							@Override
							public void onSuccess() {
								Intent dashboardIntent = new Intent(ConnectionSecondStepActivity.this, HomeActivity.class);
								dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								dashboardIntent.putExtra("no_countdown", false);
								ConnectionSecondStepActivity.this.startActivity(dashboardIntent);
								ConnectionSecondStepActivity.this.finish();
							}
							@Override
							public void onError() {
							}
						});
			} else {
				// Logged-in state is set only on this non-biometric path.
				AppState.setLoggedIn(true);
				Log.d(TAG, "Intent to HomeActivity");
				Intent dashboardIntent = new Intent(ConnectionSecondStepActivity.this, HomeActivity.class);
				dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ConnectionSecondStepActivity.this.startActivity(dashboardIntent);
				ConnectionSecondStepActivity.this.finish();
			}
			RenvaTroApplication.getDataManager().persist();
		} else {
			// When terms text is present, TERMS is set true and CONFIG_FINISHED is not written
			// here. TermsActivity receives config=true.
			SharedPreferences.Editor ed = getSharedPreferences("CONFIG", Context.MODE_PRIVATE).edit();
			ed.putBoolean("TERMS", true);
			ed.apply();
			Log.d(TAG, "Intent to TermsActivity");
			Intent termsIntent = new Intent(ConnectionSecondStepActivity.this, TermsActivity.class);
			termsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			termsIntent.putExtra("config", true);
			ConnectionSecondStepActivity.this.startActivity(termsIntent);
			ConnectionSecondStepActivity.this.finish();
		}
	}
}
