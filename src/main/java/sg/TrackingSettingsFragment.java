/*
 * Loads a device's tracking and control settings from the server, lets the user edit them, and
 * writes them back. requestTrackingConfig fetches a JSON record for the user id, caches the raw
 * text in lastResponse and passes it to applyConfig, which fills the toggles, frequency spinner
 * and speed bar and chooses which panel shows. From the options list the user opens the tracking
 * or control sub-panel. There the confirm card starts or stops the battery service and calls
 * saveConfig, which merges the edited values into the record's nested Config string and sends the
 * whole record back. The close button first reverts and leaves an open sub-panel, and with none
 * open it pops the fragment. When deviceId equals the IMEI argument, applied values are also
 * stored in TrackingPreferences and tracking is started or stopped; otherwise a successful save
 * queues a push message for the given token.
 */
package sg;

import com.google.gson.JsonParseException;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.settings.SeguimientoActivity;
import com.renvatro.android.smartpanicsNG.service.impl.BatteryService;

import network.RequestMode;

import http.HttpPostRequest;
import http.HttpPutRequest;
import rest.RestRequest;
import rest.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

import session.Session;

import uh.TrackingPreferences;

import app.device.DeviceUtils;
import app.device.UrlParams;

import zg.ConfirmDialog;

public class TrackingSettingsFragment extends Fragment {
    /**
     * Bundle argument key for the user id, which onViewCreated reads and which becomes the path
     * segment after /Rest/SmartPanic/ in both the fetch and the save URL.
     */
    public static String ID_USER_KEY = "ID_USUARIO";
    String userId;
    /**
     * IMEI from the arguments; comparing it with deviceId decides group locking, whether
     * preferences are written locally, whether tracking is started or stopped, and whether a push
     * update is sent.
     */
    String imei;
    String deviceId;
    TextView speedMaxLabel;
    /**
     * Last spinner position chosen below the high setting; the item listener sets it only for
     * positions 0 and 1.
     */
    int frequencyIndex;

    private final int minFrequencyIndex = 1;

    private final int mediumFrequencyDelay = 500;

    private final int lowFrequencyDelay = 2000;

    private final int maxFrequencyIndex = 1;

    private final int speedStepSize = 5;

    private final int defaultTrackingTime = 60;

    /**
     * Km/h per seek-bar step: convertSpeed multiplies by it and speedToProgress divides by it, so
     * with the bar's maximum of 14 the range is 0 to 140 Km/h.
     */
    private final int defaultSpeedStep = 10;

    private final int minSpeedValue = 0;

    private final int defaultDistance = 140;

    private final int lowFrequencyDistance = 3000;

    private final int defaultSpeedLimit = 30;

    private final int mediumFrequencyDistance = 1500;

    private final int mediumFrequencyTime = 15;

    private final int alertDelay = 500;

    /**
     * Offset that convertTime adds to seek-bar progress, so progress 3 gives 8.
     */
    private final int highFrequencyTime = 5;

    private RelativeLayout noAvailableLayout;
    private LinearLayout optionsLayout;
    private CardView confirmCard;
    private AppCompatButton retryButton;
    private RelativeLayout retryLayout;
    private AppCompatButton refreshButton;
    private LinearLayout trackingLayout;
    private LinearLayout controlLayout;
    private RelativeLayout loadingLayout;
    private ImageView closeButton;
    private CardView optionsCard;
    private TextView titleText;
    private TextView subtitleText;
    private Spinner frequencySpinner;
    private LinearLayout optionTrackingLayout;
    private LinearLayout optionControlLayout;
    /**
     * Raw JSON of the last successful fetch; the empty string means none yet. It goes into the
     * saved state so a recreated view can apply it without a new request, and saveConfig builds
     * its request from it.
     */
    private String lastResponse = "";
    /**
     * When true, the next call that turns tracking on shows a one-off notice and clears the flag.
     */
    private boolean alertShown = false;
    LinearLayout frequencyLayout;
    SwitchCompat trackingToggle;

    SwitchCompat batteryToggle;

    SwitchCompat heartBeatToggle;
    AppCompatSeekBar speedSeekBar;
    private boolean speedInitialized = false;
    /**
     * Toggle values captured when a sub-panel opens, so onCloseClicked can put them back if the
     * panel is closed without confirming.
     */
    private boolean savedTrackingEnabled = false;
    private boolean savedBatteryEnabled = false;
    private boolean savedHeartBeatEnabled = false;


    /**
     * applyConfig calls this when the group flag is set and deviceId differs from imei; it leaves
     * only the not-available panel in place of the options list.
     */
    private void showGroupDisabled() {
        noAvailableLayout.setVisibility(View.VISIBLE);
        subtitleText.setVisibility(View.GONE);
        optionsLayout.setVisibility(View.GONE);
    }

    private int getFrequencyIndex() {
        // Positions 0 and 1 map to themselves; anything else, including -1 when nothing is
        // selected, counts as high frequency (2).
        int selectedIndex = frequencySpinner.getSelectedItemPosition();
        if (selectedIndex == 0) {
            return 0;
        } else if (selectedIndex == 1) {
            return 1;
        } else {
            return 2;
        }
    }
    private int getTrackingDistance() {
        // Spinner position to reported distance: low 3000, medium 1500, high 500.
        // frequencyIndexForDistance maps these values back to the same positions, so a saved
        // setting round-trips.
        int index = getFrequencyIndex();
        if (index == 0) {
            return 3000;
        } else if (index == 1) {
            return 1500;
        } else if (index == 2) {
            return 500;
        } else {
            return 3000;
        }
    }

    private int getTrackingTime() {
        // Spinner position to reporting time: low 30, medium 15, high 5; saveConfig stores it next
        // to the distance.
        int index = getFrequencyIndex();
        if (index == 0) {
            return 30;
        } else if (index == 1) {
            return 15;
        } else if (index == 2) {
            return 5;
        } else {
            return 30;
        }
    }

    /**
     * Log tag taken from SeguimientoActivity's simple name, so log lines share that tag.
     */
    private static final String TAG = SeguimientoActivity.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.config_seguimiento_dispositivo_fragments, container, false);
        // Looked up here, before onViewCreated runs, because setTrackingEnabled changes its
        // visibility.
        this.frequencyLayout = v.findViewById(R.id.lay_freq_report);
        ((TextView) v.findViewById(R.id.lbl_reporting_freq)).setText(getString(R.string.reporting_frequency) + ":");
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Each argument is optional; a missing key leaves the field null.
        if (getArguments() != null) {
            if (getArguments().containsKey(ID_USER_KEY))
                userId = getArguments().getString(ID_USER_KEY);
            if (getArguments().containsKey("IMEI"))
                imei = getArguments().getString("IMEI");
            if (getArguments().containsKey("PUSH_TOKEN"))
                pushToken = getArguments().getString("PUSH_TOKEN");
        }
        // Value from DeviceUtils.getImei for this context; whether it equals imei steers
        // applyConfig and sendPushUpdate.
        deviceId = DeviceUtils.getImei(getContext());
        this.optionsCard = v.findViewById(R.id.cvOptions);


        this.confirmCard = v.findViewById(R.id.btnAceptar);
        this.closeButton = v.findViewById(R.id.btnCerrar);
        this.titleText = v.findViewById(R.id.tvTitle);
        this.subtitleText = v.findViewById(R.id.tvSubTitle);
        this.optionsLayout = v.findViewById(R.id.llOptions);
        this.trackingLayout = v.findViewById(R.id.llTracking);
        this.controlLayout = v.findViewById(R.id.llControl);
        this.optionTrackingLayout = v.findViewById(R.id.llOptionTracking);
        this.optionControlLayout = v.findViewById(R.id.llOptionControl);
        this.frequencySpinner = v.findViewById(R.id.sFrecuencias);

        // This order fixes the position meanings used everywhere else: 0 low, 1 medium, 2 high.
        String[] options = {getResources().getString(R.string.low_frequency), getResources().getString(R.string.medium_frequency), getResources().getString(R.string.high_frequency)};
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this.requireActivity(), R.layout.spinner_item, options);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.frequencySpinner.setAdapter(spinnerAdapter);

        this.closeButton.setOnClickListener(view -> onCloseClicked(view));
        this.trackingLayout.setOnClickListener(view -> onTrackingClicked(view));
        this.controlLayout.setOnClickListener(view -> onControlClicked(view));

        this.retryLayout = v.findViewById(R.id.layoutReintentarSeguimiento);
        this.retryButton = v.findViewById(R.id.buttonReintentarSeguimiento);
        // Retry and refresh both rerun the full fetch, which first hides every panel and shows the
        // loading view.
        this.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTrackingConfig();
            }
        });

        noAvailableLayout = v.findViewById(R.id.layoutNoDisponible);
        this.refreshButton = v.findViewById(R.id.fra_mov_btn_refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestTrackingConfig();
            }
        });

        this.confirmCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The battery service is started or stopped from the toggle before the save
                // request goes out, so it changes even if the save later fails.
                toggleBatteryService();
                saveConfig();
            }
        });

        this.loadingLayout = v.findViewById(R.id.loading);
        loadingLayout.setVisibility(View.GONE);

        speedMaxLabel = v.findViewById(R.id.labelSpeedMax);
        speedMaxLabel.setTextColor(Color.parseColor(getString(R.string.text_color)));
        // speedToProgress(0) is 0, so the label starts at 0Km/h until a config or saved state
        // moves the bar.
        int progressValue = speedToProgress(minSpeedValue);
        speedMaxLabel.setText(progressValue + "Km/h");

        trackingToggle = v.findViewById(R.id.seguimientoToggle);

        // Called before the listener is attached, so here only setTrackingEnabled hides the
        // frequency row; later calls also trigger the listener.
        setTrackingEnabled(false);
        trackingToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                frequencyLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                setTrackingEnabled(isChecked);
            }
        });

        batteryToggle = v.findViewById(R.id.bateriaToggle);
        batteryToggle.setChecked(false);

        heartBeatToggle = v.findViewById(R.id.HBToggle);
        heartBeatToggle.setChecked(false);

        speedSeekBar = v.findViewById(R.id.seekBarSpeedMax);

        // Fourteen steps of 10 Km/h: progress 0 to 14 shows 0 to 140 Km/h.
        speedSeekBar.setMax(14);

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also runs for programmatic setProgress, so the label follows values applied from
                // a config or saved state.
                int speed = convertSpeed(progress);
                speedMaxLabel.setText(speed + "Km/h");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                int time = convertTime(progress);
            }
        });
        speedSeekBar.setProgress(speedToProgress(minSpeedValue));

        // A cached response from before recreation is reused so no new request is needed.
        if (savedInstanceState != null && savedInstanceState.containsKey("response")) {
            lastResponse = savedInstanceState.getString("response");
        }

        setTrackingEnabled(false);
        // A cached response is applied at once; otherwise the fetch is asynchronous and
        // applyConfig runs when it answers.
        if (lastResponse != null && !lastResponse.equals("")) {
            applyConfig(lastResponse);
        } else {
            requestTrackingConfig();
        }

        // Restored control values are applied after the cached response, so on recreation they
        // override what it holds.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("freqindex")) {
                int freqindex = savedInstanceState.getInt("freqindex");
                // Same order as in applyConfig: select first, then attach the item listener.
                frequencySpinner.setSelection(freqindex, false);
                setupFrequencyListener();
            }
            if (savedInstanceState.containsKey("speed")) {
                int speed = savedInstanceState.getInt("speed");
                // The saved speed is in Km/h, so it is turned back into a step: 70 becomes
                // progress 7.
                speedSeekBar.setProgress(speedToProgress(speed));
            }
            if (savedInstanceState.containsKey("enabled")) {
                boolean enabled = savedInstanceState.getBoolean("enabled");
                setTrackingEnabled(enabled);
            }
            if (savedInstanceState.containsKey("battery")) {
                boolean battery = savedInstanceState.getBoolean("battery");
                batteryToggle.setChecked(battery);
            }
            if (savedInstanceState.containsKey("heartBeat")) {
                boolean heartbeat = savedInstanceState.getBoolean("heartBeat");
                heartBeatToggle.setChecked(heartbeat);
            }
        }
    }

    public void setupFrequencyListener() {
        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking high frequency while tracking is on shows the high-frequency alert. The
                // spinner keeps the choice for getFrequencyIndex, but frequencyIndex is not
                // updated for this position.
                if (position == 2) {
                    if (trackingToggle.isChecked()) {
                        showTrackingDialog();
                    }
                } else {
                    frequencyIndex = position;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setTrackingEnabled(boolean enabled) {
        // Setting the toggle also fires its change listener once that is attached, which sets the
        // same row visibility.
        trackingToggle.setChecked(enabled);
        if (enabled) {
            if (alertShown) {
                alertShown = false;
                final String title = null;
                final String message = getString(R.string.activate_on_my_way_tracking_alert);
                boolean hasCancelButton = false;
                String okText = null;
                final ConfirmDialog dialog = new ConfirmDialog(requireContext(), title, message,
                        hasCancelButton, okText, o -> {
                });
                dialog.show();
            }
            frequencyLayout.setVisibility(View.VISIBLE);
        } else {
            frequencyLayout.setVisibility(View.GONE);
        }
    }

    // Spinner position: 0 = low, 1 = medium, 2 = high frequency
    public int frequencyIndexForDistance(int distance) {
        // Up to 500 selects high, 501 to 1500 medium, above 1500 low; for example 1000 gives 1 and
        // 3000 gives 0.
        if (distance <= 500) {
            return 2;
        } else if (distance > 500 && distance <= 1500) {
            return 1;
        } else {
            return 0;
        }
    }


    private void toggleBatteryService() {
        final Intent batteryServiceIntent;
        // Three cases: toggle off with the service running sends the stop action; toggle off with
        // it not running returns without sending anything; toggle on sends a plain intent with no
        // action.
        if (!batteryToggle.isChecked()) {
            if (isServiceRunning(getContext(), BatteryService.class)) {
                batteryServiceIntent = new Intent(getContext(), BatteryService.class);
                batteryServiceIntent.setAction("com.renvatro.android.smartpanicsNG.STOP_BATTERY_SERVICE");
            } else return;
        } else batteryServiceIntent = new Intent(getContext(), BatteryService.class);
        // The stop request also goes through startForegroundService, differing from a start only
        // by its action.
        ContextCompat.startForegroundService(requireContext(), batteryServiceIntent);
    }

    private int convertSpeed(int value) {
        // Step to Km/h: progress 4 gives 40.
        int realValue = value * defaultSpeedStep;
        Log.i("VELOCIDAD", "REAL " + realValue);
        return realValue;
    }

    private int convertTime(int value) {
        int realValue = value + highFrequencyTime;
        Log.i("TIME", "REAL " + realValue);
        return realValue;
    }

    private int speedToProgress(int value) {
        Log.i("VELOCIDAD", "VEL " + value);
        // Integer division truncates, so 45 Km/h maps to step 4 and then shows as 40 Km/h.
        int progress = (value / defaultSpeedStep);
        Log.i("VELOCIDAD", "CALC " + progress);
        return progress;
    }

    public boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the fully qualified class name of each running service that the
        // ActivityManager reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void onCloseClicked(View v) {
        // isShown is true only when the view and all its ancestors are visible. The close button
        // backs out one level: an open sub-panel is closed and its toggles are reset to the values
        // captured when it opened; with none open, the fragment is popped.
        if (optionTrackingLayout.isShown()) {
            titleText.setText(R.string.track_conf_title);
            subtitleText.setText(R.string.track_conf_sub_title_options);
            optionTrackingLayout.setVisibility(View.GONE);
            confirmCard.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            trackingToggle.setChecked(savedTrackingEnabled);
            return;
        } else if (optionControlLayout.isShown()) {
            titleText.setText(R.string.track_conf_title);
            subtitleText.setText(R.string.track_conf_sub_title_options);
            optionControlLayout.setVisibility(View.GONE);
            confirmCard.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
            batteryToggle.setChecked(savedBatteryEnabled);
            heartBeatToggle.setChecked(savedHeartBeatEnabled);
            return;
        } else {
            getParentFragmentManager().popBackStack();
            return;
        }
    }

    private void onTrackingClicked(View v) {
        titleText.setText(R.string.tracking_1);
        subtitleText.setText(requireContext().getString(R.string.track_conf_sub_title_info_1));
        optionsLayout.setVisibility(View.GONE);
        optionTrackingLayout.setVisibility(View.VISIBLE);
        confirmCard.setVisibility(View.VISIBLE);
        // Snapshot for onCloseClicked to restore if the user leaves without confirming.
        savedTrackingEnabled = trackingToggle.isChecked();
    }

    private void onControlClicked(View v) {
        titleText.setText(R.string.controls);
        subtitleText.setText("");
        optionsLayout.setVisibility(View.GONE);
        optionControlLayout.setVisibility(View.VISIBLE);
        confirmCard.setVisibility(View.VISIBLE);
        // Both control toggles are captured together, since closing the control panel restores
        // both.
        savedBatteryEnabled = batteryToggle.isChecked();
        savedHeartBeatEnabled = heartBeatToggle.isChecked();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // The speed is stored in Km/h rather than as a step, and onViewCreated converts it
            // back. Any exception is swallowed so the superclass call still runs.
            outState.putString("response", lastResponse);
            outState.putInt("freqindex", frequencySpinner.getSelectedItemPosition());
            outState.putBoolean("enabled", trackingToggle.isChecked());
            outState.putInt("speed", convertSpeed(speedSeekBar.getProgress()));
            outState.putBoolean("battery", batteryToggle.isChecked());
            outState.putBoolean("heartBeat", heartBeatToggle.isChecked());
        } catch (Exception e) {
        }

        super.onSaveInstanceState(outState);
    }

    private void sendPushUpdate() {
        // Runs only with a push token and when deviceId differs from the imei argument.
        if (this.pushToken != null && !deviceId.equals(imei)) {

            final JSONObject body = new JSONObject();
            try {
                body.put("Name", "");
                body.put("ppq_estado", 0);
                // The message is a JSON string nested inside the body, addressed to the token,
                // with an UPDATE_LOGIN data action and content_available set.
                body.put("ppq_msg", "{\"data\":{\"action\":\"UPDATE_LOGIN\"},\"notification\":{\"content_available\":true},\"to\":\"" + this.pushToken + "\"}");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final String port = String.valueOf(RenvaTroApplication.getServerSettings().getPort());
            final String baseUrl = RenvaTroApplication.getServerSettings().getAddress() + ":" + port;
            final String url = baseUrl + "/rest/p_push_queue/" + UrlParams.buildQuery(true);
            final String accessToken = RenvaTroApplication.getLoginData().getAccessToken();
            Log.i("PUSH REQUEST", url);
            try {
                // The reply is only logged, whatever its outcome.
                new HttpPostRequest(url, "application/json", body.toString(), accessToken, new ResponseCallback() {

                    @Override
                    public void onResponse(boolean success, String response) {
                        Log.i("PUSH REQUEST", "Push notification requested for user");
                    }
                }).execute();
            } catch (Exception e) {
            }
        }
    }

    private void requestTrackingConfig() {
        // Every panel is hidden while loading, so only the loading view shows until the callback
        // either shows the retry panel or lets applyConfig choose.
        this.retryLayout.setVisibility(View.GONE);
        this.subtitleText.setVisibility(View.GONE);
        this.optionsLayout.setVisibility(View.GONE);
        this.noAvailableLayout.setVisibility(View.GONE);
        this.loadingLayout.setVisibility(View.VISIBLE);

        final String port = String.valueOf(RenvaTroApplication.getServerSettings().getPort());
        final String baseUrl = RenvaTroApplication.getServerSettings().getAddress() + ":" + port;
        final String url = baseUrl + "/Rest/SmartPanic/" + userId + UrlParams.buildQuery(true);
        final String accessToken = RenvaTroApplication.getLoginData().getAccessToken();
        Log.i("GROUP", url);
        new RestRequest(url, new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String response) {
                if (loadingLayout != null)
                    loadingLayout.setVisibility(View.GONE);
                // When getActivity() returns null, nothing past the loading view is touched.
                if (getActivity() == null) return;
                if (success) {
                    // Caching before applying means a recreated view and saveConfig both start
                    // from this response.
                    lastResponse = response;
                    applyConfig(response);
                } else {
                    noAvailableLayout.setVisibility(View.GONE);
                    subtitleText.setVisibility(View.GONE);
                    optionsLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        }, RequestMode.HYBRID).execute();
    }

    private String pushToken;

    void saveConfig() {
        loadingLayout.setVisibility(View.VISIBLE);
        try {
            // Config is a JSON object held as a string inside the record; a blank string starts
            // from an empty object. Keys other than the six set below are kept.
            final JSONObject response = new JSONObject(lastResponse);
            final JSONObject config;
            if (response.getString("Config").trim().equals("")) {
                config = new JSONObject();
            } else {
                config = new JSONObject(response.getString("Config"));
            }
            // Stored as 2 for on and 1 for off; applyConfig reads 2 as on and 0 as a locked
            // screen.
            config.put("trackingEnabled", (trackingToggle.isChecked()) ? 2 : 1);
            config.put("trackingDistance", getTrackingDistance());
            config.put("trackingTime", getTrackingTime());
            // Saved in Km/h: progress 7 writes 70.
            config.put("speedmax", convertSpeed(speedSeekBar.getProgress()));
            config.put("battcontrol", batteryToggle.isChecked());
            config.put("HBcontrol", heartBeatToggle.isChecked());
            // Written back as a string so the record keeps its nested shape.
            response.put("Config", config.toString());

            final String port = String.valueOf(RenvaTroApplication.getServerSettings().getPort());
            final String baseUrl = RenvaTroApplication.getServerSettings().getAddress() + ":" + port;
            final String url = baseUrl + "/Rest/SmartPanic/" + userId + UrlParams.buildQuery(true);
            final String accessToken = RenvaTroApplication.getLoginData().getAccessToken();
            // The whole record, not just Config, is sent with PUT to the same URL the fetch uses.
            final HttpPutRequest request = new HttpPutRequest(url, "application/json", response.toString(), accessToken, new ResponseCallback() {
                @Override
                public void onResponse(boolean success, String response) {
                    // The reply can arrive after the fragment is detached, and getText and the
                    // toast need it attached.
                    if (!isAdded()) {
                        return;
                    }
                    if (loadingLayout != null)
                        loadingLayout.setVisibility(View.GONE);
                    if (success) {
                        Toast.makeText(getActivity(), getText(R.string.edit_tracking_ok_android), Toast.LENGTH_LONG).show();
                        // The server's reply is applied as the new config, then the push update is
                        // queued.
                        applyConfig(response);
                        sendPushUpdate();
                    } else
                        Toast.makeText(getActivity(), getText(R.string.edit_tracking_error_android), Toast.LENGTH_LONG).show();
                }
            });
            request.execute();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns without effect when getActivity() returns null. Malformed JSON, or a JsonParseException,
     * leaves only the retry panel showing.
     */
    void applyConfig(String responseJSON) {
        if (getActivity() == null) return;
        try {
            Log.i("GROUP", responseJSON);
            JSONObject response = new JSONObject(responseJSON);
            try {
                String configString = response.getString("Config");
                // A blank Config becomes an empty object, so every value below falls back to its
                // Session default.
                if (configString.trim().equals("")) configString = "{}";
                JSONObject config = new JSONObject(configString);
                // A groupEnabled of 1 locks the view only when deviceId differs from imei, and the
                // rest of the config is then left unapplied.
                if (config.optInt("groupEnabled", 0) == 1 && !deviceId.equals(imei)) {
                    showGroupDisabled();
                    return;
                }
                // A trackingEnabled of 2 turns the toggle on; any other value turns it off.
                setTrackingEnabled(config.optInt("trackingEnabled", Session.getTrackingEnabled()) == 2);
                int trackingDistance = config.optInt("trackingDistance", Session.getTrackingDistance());
                int index = frequencyIndexForDistance(trackingDistance);
                // Without animation the selection is laid out at once, so the listener set next
                // is not called back for it on the next layout.
                frequencySpinner.setSelection(index, false);
                setupFrequencyListener();
                speedSeekBar.setProgress(speedToProgress(config.optInt("speedmax", Session.getSpeedMax())));
                heartBeatToggle.setChecked(config.optBoolean("HBcontrol", false));
                batteryToggle.setChecked(config.optBoolean("battcontrol", false));

                // A value of 0 locks the screen: every control is disabled, the confirm card
                // greyed and the not-available panel shown. Any other value enables the controls
                // and returns to the options list with both sub-panels closed.
                if (config.optInt("trackingEnabled", Session.getTrackingEnabled()) == 0) {
                    trackingToggle.setEnabled(false);
                    frequencySpinner.setEnabled(false);
                    confirmCard.setEnabled(false);
                    confirmCard.setCardBackgroundColor(requireContext().getColor(R.color.buttonDisabled));
                    speedSeekBar.setEnabled(false);
                    batteryToggle.setEnabled(false);
                    heartBeatToggle.setEnabled(false);
                    noAvailableLayout.setVisibility(View.VISIBLE);
                    subtitleText.setVisibility(View.GONE);
                    optionsLayout.setVisibility(View.GONE);
                    optionTrackingLayout.setVisibility(View.GONE);
                    optionControlLayout.setVisibility(View.GONE);
                    confirmCard.setVisibility(View.GONE);
                    titleText.setText(R.string.track_conf_title);
                    subtitleText.setText(R.string.track_conf_sub_title_options);
                } else {
                    trackingToggle.setEnabled(true);
                    frequencySpinner.setEnabled(true);
                    confirmCard.setEnabled(true);
                    confirmCard.setCardBackgroundColor(requireContext().getColor(R.color.lockedColor));
                    speedSeekBar.setEnabled(true);
                    batteryToggle.setEnabled(true);
                    heartBeatToggle.setEnabled(true);
                    noAvailableLayout.setVisibility(View.GONE);
                    subtitleText.setVisibility(View.VISIBLE);
                    optionsLayout.setVisibility(View.VISIBLE);
                    optionTrackingLayout.setVisibility(View.GONE);
                    optionControlLayout.setVisibility(View.GONE);
                    confirmCard.setVisibility(View.GONE);
                    titleText.setText(R.string.track_conf_title);
                    subtitleText.setText(R.string.track_conf_sub_title_options);
                }

                // Only on a matching IMEI are the values mirrored into TrackingPreferences, each
                // falling back to Session when missing. Tracking is then started when the stored
                // flag is 2 and stopped otherwise.
                if (deviceId.equals(imei)) {
                    TrackingPreferences.setTrackingDistance(config.optInt("trackingDistance", Session.getTrackingDistance()));
                    TrackingPreferences.setTrackingEnabled(config.optInt("trackingEnabled", Session.getTrackingEnabled()));
                    TrackingPreferences.setTrackingTime(config.optInt("trackingTime", Session.getTrackingTime()));
                    TrackingPreferences.setSpeedMax(config.optInt("speedmax", Session.getSpeedMax()));
                    TrackingPreferences.setBatteryControl(config.optBoolean("battcontrol", Session.getBatteryControl()));
                    TrackingPreferences.setHeartBeatControl(config.optBoolean("HBcontrol", Session.getHeartBeatControl()));
                }
                if (deviceId.equals(imei)) {
                    if (TrackingPreferences.getTrackingEnabled() == 2) {
                        RenvaTroApplication.getTrackingManager().startTracking(false);
                    } else {
                        RenvaTroApplication.getTrackingManager().stopTracking();
                    }
                }
            } catch (JsonParseException cpe) {
                noAvailableLayout.setVisibility(View.GONE);
                subtitleText.setVisibility(View.GONE);
                optionsLayout.setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            noAvailableLayout.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.GONE);
            retryLayout.setVisibility(View.VISIBLE);
        }
    }

    void showTrackingDialog() {
        // Shown through the child fragment manager with no tag.
        HighFrequencyAlertFragment.newInstance().show(getChildFragmentManager(), null);
    }
}
