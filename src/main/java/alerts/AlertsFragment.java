/*
 * Shows a grid of up to twelve alert buttons built from the application's alert repository, and
 * acts on a tap or long press. An alert with a code starts AlertaComposeActivity, one of type 0
 * opens its URL in a web card inside the fragment, and any other goes to an external viewer.
 * Before loading, loadUrlWithPlaceholders puts device and session values into the URL. When both
 * location tokens are present, it starts a LocationTracker whose listener fills them and loads the
 * page, or it shows a GPS dialog instead. onCreateView binds the views and builds the listener,
 * then onViewCreated builds the grid and the WebViewBase. The scroll view, web card and
 * WebViewBase are static, so resetWebView acts on whichever instance assigned them last.
 */
package alerts;

import ah.LocationTracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.device.AlarmTypes;
import app.device.DeviceUtils;
import app.device.UrlParams;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;
import com.renvatro.android.smartpanicsNG.features.view.IconButton;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;

import model.AlertItem;
import model.LoginResponse;

import logging.AppLogger;

import session.Session;

import zg.ConfirmDialog;

import java.util.ArrayList;

public class AlertsFragment extends Fragment {

    private static final String tag = "c";
    /**
     * Static so that resetWebView, which has no instance, can reach the grid and the web card.
     */
    private static ScrollView scrollView;
    private static CardView cvWebView;

    private TextView tvTitle;
    private WebView webView;
    private ImageView btnClose;

    /**
     * Stays null until onViewCreated runs.
     */
    private static WebViewBase webViewBase;

    private String currentUrl;
    private RelativeLayout loadingLayout;
    private TextView tvLoading;
    /**
     * Indexed by the position stored in each button's tag. When it is null, every slot in the grid
     * is hidden.
     */
    ArrayList<AlertItem> alerts;

    private LocationTracker locationTracker;
    private LocationTracker.LocationListener2 locationListener;

    /**
     * Set only when the settings screen is opened from the GPS dialog. onResume reads it to retry
     * the pending alert.
     */
    private Boolean gpsRequested = false;

    /**
     * Cleared by onActivityResult so that the next onResume leaves the web card open.
     */
    private Boolean resumeFlag = true;
    /**
     * Chooses one of three routes. A non-empty alert code opens the compose screen, type 0 loads
     * the URL in the card, and anything else goes to the external viewer.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            IconButton iconButton = (IconButton) view;
            int position = (int) iconButton.getTag();
            // A tag of 200 means the slot is unused, so the click does nothing.
            if (position == 200) { return; }
            String icon = iconButton.getIconPath();
            AlertItem alert = alerts.get(position);
            String name = alert.getName();

            String code = alert.getAlertCode();

            if (code != null && !code.equals("")) {
                Intent intent = new Intent(getActivity(), AlertaComposeActivity.class);
                intent.putExtra("EXTRA_NAME", name);
                intent.putExtra("EXTRA_ICON", icon);
                intent.putExtra("EXTRA_ALERT_CODE", code);
                intent.putExtra("EXTRA_TITLE", name);
                startActivity(intent);
            } else {
                if (alert.getType() == 0) {
                    tvTitle.setText(name);
                    currentUrl = alert.getUrl();
                    // The flag is true only when the URL has no '?' yet, so the appended query
                    // either starts the query string or extends an existing one.
                    String urlToOpen = currentUrl + UrlParams.buildQuery(!currentUrl.contains("?"));
                    loadUrlWithPlaceholders(urlToOpen, name);
                } else {
                    openInBrowser(alert.getUrl());
                }
            }
        }
    };

    /**
     * Follows the same routes as the tap, after a 500 ms vibration. It returns true to consume the
     * event, and false for an unused slot so the press is not consumed.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            IconButton iconButton = (IconButton) view;
            int position = (int) iconButton.getTag();
            if (position == 200) { return false; }
            Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500);
            String icon = iconButton.getIconPath();
            AlertItem alert = alerts.get(position);
            String name = alert.getName();
            String code = alert.getAlertCode();

            if (code != null && !code.equals("")) {
                Intent intent = new Intent(getActivity(), AlertaComposeActivity.class);
                intent.putExtra("EXTRA_NAME", name);
                intent.putExtra("EXTRA_ICON", icon);
                intent.putExtra("EXTRA_ALERT_CODE", code);
                intent.putExtra("EXTRA_TITLE", name);
                startActivity(intent);
            } else {
                if (alert.getType() == 0) {
                    tvTitle.setText(name);
                    currentUrl = alert.getUrl();
                    String urlToOpen = currentUrl + UrlParams.buildQuery(!currentUrl.contains("?"));
                    loadUrlWithPlaceholders(urlToOpen, name);
                } else {
                    openInBrowser(alert.getUrl());
                }
            }
            return true;
        }
    };

    /**
     * Hides the card, shows the grid and blanks the page without stopping any location tracker.
     * The WebViewBase must exist, which is only after onViewCreated has run on some instance.
     */
    public static void resetWebView() {
        cvWebView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        webViewBase.loadUrlWithTitle("about:blank", "");
    }

    private void initLocationListener() {
        // Fills both location tokens in currentUrl from the fix. For example, with latitude 10.5
        // and longitude 20.25, "lat={latitud}&lon={longitud}" becomes "lat=10.5&lon=20.25". Every
        // update reloads the page until the card is closed or another alert is opened.
        locationListener = new LocationTracker.LocationListener2() {
            @Override
            public void onLocationUpdate(Location location) {
                new AppLogger().log("TrackingService triggered by time");
                // currentUrl is the already resolved URL, in which only the two location tokens
                // were left untouched.
                String completeUrl = currentUrl.replace("{latitud}", String.valueOf(location.getLatitude())).replace("{longitud}", String.valueOf(location.getLongitude()));
                new AppLogger().log("OPEN URL: " + completeUrl);
                Log.i(AlertsFragment.tag, "Opern URL: " + completeUrl);
                webViewBase.loadUrlWithTitle(completeUrl, "");
            }
        };
    }

    /**
     * answer is cast to boolean, so the dialog must deliver a Boolean. title is the one captured
     * when the dialog was created.
     */
    private void onGpsDialogResult(String title, Object answer) {
        boolean openSettings = (boolean) answer;
        if (openSettings) {
            gpsRequested = true;
            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else {
            // User declined to enable GPS — open URL with empty placeholders.
            String profileUrl = currentUrl.replace("{latitud}", "").replace("{longitud}", "");
            webViewBase.loadUrlWithTitle(profileUrl, title);
        }
    }

    /**
     * Goes back to the grid, stops the location tracker and blanks the page. The loading view is
     * shown and the WebView hidden again for the next open.
     */
    private void onCloseClicked(View v) {
        if (locationTracker != null) {
            locationTracker.stop();
        }
        cvWebView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        webViewBase.loadUrlWithTitle("about:blank", "");
        loadingLayout.setVisibility(View.VISIBLE);
        this.webView.setVisibility(View.GONE);
    }

    /**
     * Replaces each token only when it is present. {imei} always gets the device value, {iduenta},
     * {username} and {token} need a non-null session, and {tel_idKey} needs a non-empty key;
     * otherwise the token stays in the URL as written. For example, "a?u={username}" with the
     * session username "u1" becomes "a?u=u1".
     */
    private void loadUrlWithPlaceholders(String baseUrl, String title) {
        LoginResponse session = Session.getLoginResponse();
        String resolved = baseUrl;

        if (resolved.contains("{imei}")) {
            resolved = resolved.replace("{imei}", DeviceUtils.getImei(requireContext()));
        }
        if (resolved.contains("{iduenta}") && session != null) {
            resolved = resolved.replace("{iduenta}", String.valueOf(session.getAccount().getId()));
        }
        if (resolved.contains("{username}") && session != null) {
            resolved = resolved.replace("{username}", session.getAccount().getUsername());
        }
        if (resolved.contains("{token}") && session != null) {
            resolved = resolved.replace("{token}", session.getAccount().getToken());
        }
        if (resolved.contains("{tel_idKey}") && !Session.getTelIdKey().isEmpty()) {
            resolved = resolved.replace("{tel_idKey}", Session.getTelIdKey());
        }

        // The tracker of an alert opened before stops, so its fixes no longer reload the page.
        if (locationTracker != null) {
            locationTracker.stop();
        }
        // When both location tokens are present, the page is loaded later, either by the tracker's
        // listener or by the GPS dialog's result. If only one of them is present, the URL loads at
        // once with that token left as written.
        boolean openImmediately = true;
        if (resolved.contains("{latitud}") && resolved.contains("{longitud}")) {
            locationTracker = new LocationTracker(requireContext(), locationListener, AlarmTypes.LOCATION, false);
            if (locationTracker.canTrack()) {
                Toast.makeText(requireContext(), R.string.getting_location_android, Toast.LENGTH_LONG).show();
                locationTracker.start();
            } else {
                new ConfirmDialog(
                        requireContext(),
                        null,
                        getString(R.string.message_gps),
                        true,
                        getString(R.string.configuration_gps_android),
                        answer -> onGpsDialogResult(title, answer)).show();
            }

            openImmediately = false;
        }

        // Kept with the location tokens intact, so the listener and the retry in onResume can
        // still fill them.
        this.currentUrl = resolved;
        if (openImmediately) {
            new AppLogger().log("OPEN URL: " + currentUrl);
            webViewBase.loadUrlWithTitle(currentUrl, title);
        }

        // The card is shown even while the page is still waiting for a location fix.
        scrollView.setVisibility(View.GONE);
        cvWebView.setVisibility(View.VISIBLE);
    }

    private void openInBrowser(String url) {
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Request code 55. This cast assumes the fragment's context is an Activity.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions((Activity) getContext(), new String[] {Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO}, 55);
    }

    /*implementacion OnResume, OnViewCreated y onActivityResult properties*/
    @Override
    public void onResume() {
        super.onResume();
        // A visible web card is closed back to the grid on resume. After a result for request 8889745,
        // resumeFlag is false and the page stays open once; the flag is then reset.
        if (cvWebView.isShown() && resumeFlag) {
            cvWebView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
        }else  {
            resumeFlag = true;
        }
        // Back from the location settings: the alert waiting for a location opens again.
        if (gpsRequested) {
            gpsRequested = false;
            // currentUrl is already resolved here, so this pass mainly handles the location tokens
            // again. The title is read back from the card header.
            loadUrlWithPlaceholders(currentUrl, tvTitle.getText().toString());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        Log.d(tag, "onCreate");

        //load the alerts
        this.alerts = RenvaTroApplication.getAlertRepository().getAlertItems();

        //crear un array que continene el id de todas las alertas
        int alertsLayouts[] = { R.id.option1, R.id.option2, R.id.option3, R.id.option4, R.id.option5,
                R.id.option6, R.id.option7, R.id.option8, R.id.option9, R.id.option10, R.id.option11,
                R.id.option12};

        //crear un for donde insertar los botones que sean configurados en el XML para saber cuales hay que mostrar
        for (int a = 1; a <= 12; a++) {
            LinearLayout optionLayout = view.findViewById(alertsLayouts[a - 1]);
            if (alerts != null) {
                if (a - 1 < alerts.size()) {
                    AlertItem alerta = alerts.get(a - 1);
                    IconButton iconButton = (IconButton) optionLayout.getChildAt(0);
                    TextView textView = (TextView) optionLayout.getChildAt(1);
                    textView.setText(alerta.getName());
                    String format = alerta.getAlertCode();
                    // The button's icon format falls back to the alert name when the alert has no
                    // code.
                    if (format == null || format.equals("")) {
                        format = alerta.getName();
                    }
                    iconButton.setIconFormat(format);
                    iconButton.setOnLongClickListener(longClickListener);
                    iconButton.setOnClickListener(clickListener);
                    // This position is what both listeners use to look up the alert.
                    iconButton.setTag(a - 1);
                } else {
                    optionLayout.setVisibility(View.GONE);
                    optionLayout.setTag(200);
                    optionLayout.setAlpha(0f);
                }
            } else {
                optionLayout.setVisibility(View.GONE);
                optionLayout.setTag(200);
                optionLayout.setAlpha(0f);
            }

        }

        //Prepare webview dialog
        webViewBase = new WebViewBase(this.webView, requireActivity(), this.loadingLayout, this.tvLoading);
        this.btnClose.setOnClickListener(this::onCloseClicked);
    }

    /**
     * Asks for both permissions together when either one is missing.
     */
    public void checkPermissions() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)

            requestPermissions();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only this request code is passed to the WebViewBase. The flag keeps the card open on the
        // resume that follows.
        if (requestCode == 8889745) {
            webViewBase.handleActivityResult(requestCode, resultCode, data);
            resumeFlag = false;
        }
    }//onactivity

    /* overriding metodos creacion*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts, container, false);
        //get view of alerts
        this.scrollView = view.findViewById(R.id.fra_alerts_view_alerts);
        this.loadingLayout = view.findViewById(R.id.view_loading_text);
        this.tvLoading = view.findViewById(R.id.view_loading_text_txt);


        this.cvWebView = view.findViewById(R.id.cvWv);

        this.tvTitle = view.findViewById(R.id.tvTitle);
        this.btnClose = view.findViewById(R.id.btnCerrar);

        this.webView = view.findViewById(R.id.wvPage);

        loadingLayout.setVisibility(View.VISIBLE);

        // Runs every time the view is created, so a denied permission is asked for again.
        checkPermissions();

        //init location listener
        this.initLocationListener();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is cleared only when a tracker was ever created.
        if (locationTracker != null) {
            locationTracker.stop();
            locationListener = null;
        }
    }
}
