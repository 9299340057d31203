/*
 * Shows a web page whose address comes from the "EXTRA_URL" intent extra. UrlParams query
 * parameters are appended to that address, and placeholders such as {imei}, {iduenta}, {username},
 * {token} and {tel_idKey} are filled from the device and the session before the page loads through
 * a WebViewBase. When both {latitud} and {longitud} are present, loading waits for location. A
 * dialog may send the user to the system location settings, or a runtime permission request may
 * run, and each path comes back through onResume or onRequestPermissionsResult, which call
 * resolveAndLoadUrl again on the stored url. Any refusal loads the page with 0.0 for both
 * coordinates.
 */
package com.renvatro.android.smartpanicsNG.features.talerts;

import ah.LocationTracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.webview.WebViewBase;

import model.LoginResponse;

import logging.AppLogger;

import java.lang.reflect.Method;

import base.BaseActivity;

import session.Session;

import app.device.DeviceUtils;
import app.device.UrlParams;

import zg.ConfirmDialog;
import zg.DialogResultListener;

public class ShowWebViewActivity extends BaseActivity {
    private static final String TAG = ShowWebViewActivity.class.getSimpleName();

    private RelativeLayout webContainer;
    private Button closeButton;

    private WebViewBase webViewBase;

    private String fromActivity;

    private String url;
    /**
     * Set only when the user agrees to open the location settings screen; onResume reads it to
     * retry loading when the activity comes back, then clears it.
     */
    private Boolean locationSettingsPending = false;

    // Loads the URL with the coordinates of the received location
    LocationTracker.Callback locationListener = new LocationTracker.Callback() {
        @Override
        public void onLocationUpdate(Location location) {
            new AppLogger().log("TrackingService triggered by time");
            // Works on the field url, so the result depends on which placeholders
            // resolveAndLoadUrl has already filled in that field.
            String locationUrl = url.replace("{latitud}", String.valueOf(location.getLatitude()))
                    .replace("{longitud}", String.valueOf(location.getLongitude()));
            Log.i(TAG, "Open URL: " + locationUrl);
            webViewBase.loadUrlWithTitle(locationUrl, "");
        }
    };

    @SuppressLint("SetJavaScriptEnabled")
    private void initViews(){
        this.closeButton = findViewById(R.id.fra_alerts_btn_close_webview);
        this.webContainer = findViewById(R.id.fra_alerts_view_web);

        WebView webView = findViewById(R.id.fra_alerts_webview);

        // Set MixedContentMode to allow HTTP content in HTTPS sites
        try {
            // The setter is looked up and called by reflection; any failure in the lookup or the
            // call is caught below and only logged, so the page still loads with the WebView's
            // default mixed-content setting.
            Method setMixedContentModeMethod = WebSettings.class.getMethod("setMixedContentMode", int.class);

            if (setMixedContentModeMethod != null) {
                setMixedContentModeMethod.invoke(webView.getSettings(), WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                Log.i("WebSettings", "Successfully set MIXED_CONTENT_COMPATIBILITY_MODE");
            } else {
                Log.e("WebSettings", "Error getting setMixedContentMode method");
            }
        } catch (Exception e) {
            Log.e("WebSettings", "Error calling setMixedContentMode: " + e.getMessage(), e);
        }

        // The text_color string resource is parsed as a color, and Color.parseColor throws
        // IllegalArgumentException if the string is not a valid color.
        int mWebTitleColor = Color.parseColor(getString(R.string.text_color));

        // Se asigna el titulo del form
        TextView mTextViewTitle = findViewById(R.id.act_event_estaqui_txt_title);
        mTextViewTitle.setTextColor(mWebTitleColor);
        String externalTitle = "";
        // El titulo depende de la pantalla que invoca
        if (getIntent().hasExtra("from_activity")){
            fromActivity = getIntent().getStringExtra("from_activity");

            if(fromActivity.equals("act_polls") || fromActivity.equals("act_notification_poll")){
                externalTitle = getString(R.string.encuestas);
            }else if(fromActivity.equals("act_my_alarms")){
                externalTitle = getString(R.string.my_alarms);
            }else if(RenvaTroApplication.getConfig().getWebTitle() != null
                    && !RenvaTroApplication.getConfig().getWebTitle().isEmpty()){
                externalTitle = RenvaTroApplication.getConfig().getWebTitle();
            }else{
                externalTitle = getString(R.string.utilities);
            }
            externalTitle = externalTitle.toUpperCase();
        }
        else{
            // Es mi Alerta
            if (RenvaTroApplication.getConfig().getWebTitle() != null) {
                externalTitle = RenvaTroApplication.getConfig().getWebTitle().toUpperCase();
            }
        }
        mTextViewTitle.setText(externalTitle);


        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must be created before resolveAndLoadUrl, because every load path, including the later
        // callbacks, goes through webViewBase.
        this.webViewBase = new WebViewBase(webView, this,null,null);

        // buildQuery is told whether url already has a '?', and its result is appended once here;
        // the later retries call resolveAndLoadUrl with the stored url, so the query is not added
        // twice.
        resolveAndLoadUrl(url + UrlParams.buildQuery(!url.contains("?")));
    }

    /**
     * Returns true if either the GPS or the network provider is on; for example, GPS off with
     * network on still counts as enabled.
     */
    private boolean isLocationEnabled(){
        LocationManager lm = (LocationManager) RenvaTroApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(gps_enabled || network_enabled)
            return true;
        else
            return false;
    }

    /**
     * The dialog result is cast to boolean: true opens the system location settings and arms the
     * onResume retry, and false loads the page at once with 0.0 coordinates.
     */
    private void onLocationSettingsResult(Object result){
        boolean enableSettings=(boolean)result;
        if(enableSettings){
            locationSettingsPending = true;
            Intent intent=new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }else{
            String defaultUrl = url.replace("{latitud}", "0.0").replace("{longitud}", "0.0");
            webViewBase.loadUrlWithTitle(defaultUrl, "");
        }
    }

    /**
     * Each placeholder is replaced only when it appears, and the session ones only when a login
     * response exists, so without a session the literal placeholder stays in the URL; {tel_idKey}
     * is skipped while the stored key is empty. The result is written back to url, and later
     * retries reuse it.
     */
    private void resolveAndLoadUrl(String baseUrl){
        LoginResponse session = Session.getLoginResponse();
        boolean loadNow = true;
        url = baseUrl;

        if(url.contains("{imei}")) url = url.replace("{imei}", DeviceUtils.getImei(this));

        if(url.contains("{iduenta}") && session != null)
            url = url.replace("{iduenta}",String.valueOf(session.getUser().getAccountId()));

        if(url.contains("{username}") && session != null)
            url = url.replace("{username}",session.getUser().getUsername());

        if(url.contains("{token}") && session != null) {
            url = url.replace("{token}", session.getUser().getToken());
        }

        if(url.contains("{tel_idKey}") && !Session.getTelIdKey().isEmpty()) {
            url = url.replace("{tel_idKey}", Session.getTelIdKey());
        }

        // Both placeholders are required; a URL with only {latitud} loads immediately with that
        // placeholder unchanged. In this branch nothing loads here when location is off, and the
        // page waits for the dialog answer.
        if(url.contains("{latitud}") && url.contains("{longitud}")){
            loadNow = false;
            if(!isLocationEnabled()){
                DialogResultListener callBackCreateEvent=(Object result)->{
                    onLocationSettingsResult(result);
                };
                ConfirmDialog dialog = new ConfirmDialog(this,null
                        ,getString(R.string.message_gps)
                        ,true
                        ,getString(R.string.configuration_gps_android)
                        ,callBackCreateEvent);
                dialog.show();
            }else{
                int accessLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                int accessCoarsePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);

                // Both permissions must already be granted; if either is missing, both are
                // requested under code 3000, which onRequestPermissionsResult matches.
                if (accessLocationPermission == PackageManager.PERMISSION_GRANTED
                        && accessCoarsePermission == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) RenvaTroApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
                    // The passive provider returns the last fix any app obtained, and it can be
                    // null; then both coordinates become "0.0", while a fix at latitude -34.6
                    // gives "-34.6".
                    Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    // Without a known location the default coordinates are used
                    String latitude = location != null ? String.valueOf(location.getLatitude()) : "0.0";
                    String longitude = location != null ? String.valueOf(location.getLongitude()) : "0.0";
                    url = url.replace("{latitud}", latitude)
                            .replace("{longitud}", longitude);
                    webViewBase.loadUrlWithTitle(url, "");
                } else {
                    // request permissions
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_COARSE_LOCATION},
                            3000);
                }
            }
        }

        if(loadNow)
            webViewBase.loadUrlWithTitle(url, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_web_view);

        Log.d(TAG, "onCreate");

        // url stays null when the intent carries no extras.
        if(getIntent().getExtras() != null)
            url = getIntent().getExtras().getString("EXTRA_URL");

        initViews();

        setupActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 3000){
            // Only the first result is checked, which is ACCESS_FINE_LOCATION because it was
            // requested first. A grant reruns resolveAndLoadUrl, where only the coordinate step
            // still finds placeholders to replace.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                resolveAndLoadUrl(url);
            }else{
                String defaultUrl = url.replace("{latitud}", "0.0").replace("{longitud}", "0.0");
                webViewBase.loadUrlWithTitle(defaultUrl, "");
            }
        }
    }

    @Override
    protected void onResume() {
        // If location is still off when the user returns, resolveAndLoadUrl shows the dialog
        // again; the flag is cleared after that call either way.
        if(locationSettingsPending) {
            resolveAndLoadUrl(url);
            locationSettingsPending = false;
        }
        super.onResume();
    }
}
