/*
 * Presents the first connection-setup screen, where the user either scans a QR code or opens a web
 * form at landingUrl. onCreate resolves landingUrl from the intent, may open the web page at once,
 * builds the views and skips the permission step when nothing is missing. A scan comes back to
 * onActivityResult under request code 1. Its text is parsed, checked against the QR validation
 * setting, and its connection fields are passed on to ConnectionFirstStepShowDataActivity after
 * connection and service state are reset, and then this screen finishes. onResume and refresh both
 * call refreshLandingUrlPages.
 */
package com.renvatro.android.smartpanicsNG.features.connection;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.qr.QrScannerActivity;

import qrcode.QrConnectionData;
import eh.ConnectionReset;
import eh.ServiceFactory;

import base.BaseActivity;

import app.device.Callbacks;

public class ConnectionChooseQRLandingActivity extends BaseActivity implements Callbacks {

    private LinearLayout infoLayout;
    private LinearLayout stepsLayout;
    private LinearLayout permissionInfoLayout;

    /**
     * Set once in onCreate and read by the form button, the invalid-QR dialog and the extras
     * passed on; it is "about:blank" when the intent has no landing URL.
     */
    private String landingUrl;
    private ScrollView svStep1;
    private LinearLayout stepOneLayout;
    private CardView startButtonCard;
    private TextView nameText;
    private ImageView arrowImage;

    /**
     * Inflates the layout and wires the scan, form and start buttons; onCreate calls it only after
     * landingUrl is resolved, which the click handlers read.
     */
    protected void initViews() {
        setContentView(R.layout.connection_choose_qrlanding_activity);

        infoLayout = findViewById(R.id.llInfo);
        stepsLayout = findViewById(R.id.llSteps);
        permissionInfoLayout = findViewById(R.id.ll_perm_info);
        svStep1 = findViewById(R.id.svStep1);
        startButtonCard = findViewById(R.id.btn_comenzar);
        stepOneLayout = findViewById(R.id.llStep1);
        nameText = findViewById(R.id.tvNombre);
        arrowImage = findViewById(R.id.ivFlecha);
        TextView versionAppTextView = findViewById(R.id.tvAppVersion);
        // The version shown is a fixed text appended to the app name, not read from the package.
        versionAppTextView.setText(getString(R.string.app_name) + " V24.10.08");

        findViewById(R.id.btnReadQR).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQrScanner();
            }
        });

        findViewById(R.id.btnForm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebView(landingUrl);
            }
        });

        startButtonCard.setOnClickListener(v -> {
            onStartClicked(v);
        });
    }

    /**
     * With permissions missing, it relabels the button to "next", shows the arrow and requests
     * them, so a second tap after granting them reaches the else branch. With nothing missing, it
     * hides the intro and shows step one, as onCreate does.
     */
    private void onStartClicked(View v) {
        if (getMissingPermissions().size() != 0) {
            nameText.setText(getString(R.string.next));
            arrowImage.setVisibility(View.VISIBLE);
            requestMissingPermissions(getMissingPermissions());
        } else {
            svStep1.setVisibility(View.GONE);
            startButtonCard.setVisibility(View.GONE);
            stepOneLayout.setVisibility(View.VISIBLE);
        }
    }

    public void startQrScanner() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Request code 1 must match the check in onActivityResult.
            startActivityForResult(new Intent(this, QrScannerActivity.class), 1);
        } else {
            Toast.makeText(this, R.string.permission_denied_android, Toast.LENGTH_LONG).show();
            getMissingPermissions();
        }
    }

    /**
     * Returns from the permission info panel to the steps panel; infoPermisos below does the
     * reverse.
     */
    public void btnCerrarInfo(View v){
        infoLayout.setVisibility(View.GONE);
        permissionInfoLayout.setVisibility(View.GONE);
        stepsLayout.setVisibility(View.VISIBLE);
    }

    public void infoPermisos(View v){
        stepsLayout.setVisibility(View.GONE);
        permissionInfoLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                // The scanner is expected to return the scanned text under the "code" extra.
                String code = data.getStringExtra("code");
                QrConnectionData qrdata = QrConnectionData.parse(code);

                // Only when the app settings require QR validation is an invalid code rejected;
                // the dialog's OK button then sends the user to the landing web form instead.
                if(RenvaTroApplication.getSettings().isQrValidationRequired() && !QrConnectionData.isValid(code)) {
                    String appName = getString(R.string.app_name);
                    String cuerpo = String.format(
                            getString(R.string.alert_body_qr_invalido),
                            appName);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder
                            .setTitle(R.string.connection)
                            .setPositiveButton(R.string.ok_android, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    openWebView(landingUrl);
                                }
                            })
                            .setMessage(cuerpo);
                    builder.show();
                    return;
                }

                // Data with an empty IP or port is dropped with no message, and the user stays on
                // this screen.
                if(qrdata.getIp().isEmpty() || qrdata.getPort().isEmpty()){
                    return;
                }


                Intent irElegirConexionAutorizado = new Intent(this, ConnectionFirstStepShowDataActivity.class);
                // CLEAR_TOP removes any activities above an existing
                // ConnectionFirstStepShowDataActivity on the back stack instead of adding another.
                irElegirConexionAutorizado.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                irElegirConexionAutorizado.putExtra("protocol", qrdata.getProtocol());
                irElegirConexionAutorizado.putExtra("ip", qrdata.getIp());
                irElegirConexionAutorizado.putExtra("port", qrdata.getPort());
                irElegirConexionAutorizado.putExtra("name", qrdata.getName());
                irElegirConexionAutorizado.putExtra("phone", qrdata.getPhone());
                irElegirConexionAutorizado.putExtra("accountId", qrdata.getAccountId());
                irElegirConexionAutorizado.putExtra("grupoId", qrdata.getGroupId());
                // Tells the next screen which screen opened it, and landingUrl goes along so it
                // can offer the same form.
                irElegirConexionAutorizado.putExtra("from_activity", "act_chooser_landing");
                irElegirConexionAutorizado.putExtra("landingUrl", this.landingUrl);
                // Resets connection and service state before the new connection data is used by
                // the next screen.
                ConnectionReset.reset();
                ServiceFactory.reset();
                startActivity(irElegirConexionAutorizado);
                // removes this activity from activity stack
                finish();
            }
        }
    }

    private void openWebView(String url) {
        Intent webViewIntent = new Intent(this, ConnectionLandingPageActivity.class);
        webViewIntent.putExtra("landingUrl", url);
        startActivity(webViewIntent);
    }

    /**
     * Opens the form at once only when the showWebviewDirectly resource reads "true", ignoring
     * case.
     */
    private void openWebViewIfConfigured() {

        String showWebviewDirect = getApplication().getString(R.string.showWebviewDirectly);
        boolean directWebview = showWebviewDirect.equalsIgnoreCase("true");

        if (directWebview) {
            openWebView(landingUrl);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("landingUrl")) {
            landingUrl = getIntent().getStringExtra("landingUrl");

            // Unless the landing_url resource is "not_set", the incoming URL keeps only its query
            // string on that base: "X?id=7" with base "B" becomes "B?id=7". With no "?" after
            // position 0 the base is used alone.
            if (!getString(R.string.landing_url).contentEquals("not_set")) {
                String queryString = "";
                int queryIndex = landingUrl.indexOf("?");

                if (queryIndex > 0) {
                    queryString = landingUrl.substring(queryIndex);
                }

                landingUrl = getString(R.string.landing_url) + queryString;
            }
        } else {
            landingUrl = "about:blank";
        }

        Log.d("@-ConnChooseQRLand", "landing url: " + landingUrl);

        // Runs before initViews, so the form opens on top while this screen still builds itself
        // and stays on the back stack below it.
        openWebViewIfConfigured();

        initViews();

        // Users who already granted every permission skip straight to step one.
        if (getMissingPermissions().size() == 0) {
            svStep1.setVisibility(View.GONE);
            startButtonCard.setVisibility(View.GONE);
            stepOneLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLandingUrlPages();
    }

    @Override
    public void refresh() {
        refreshLandingUrlPages();
    }
}
