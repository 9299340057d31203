/*
 * Prefills the fields from the stored server settings when a host exists, and checks both fields
 * on Next. showData passes the connection data as extras and finishes this screen, so back does
 * not return to it. The QR path launches QrScannerActivity with request code 1. When the decoded
 * text has an ip and a port, it also sends the name, phone, account and group.
 */
package com.renvatro.android.smartpanicsNG.features.connection.connectionfirststep;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.connection.ConnectionFirstStepShowDataActivity;
import com.renvatro.android.smartpanicsNG.features.connection.qr.QrScannerActivity;

import qrcode.QrConnectionData;

/**
 * First enrolment step by hand: the server address ("http://host" or "host") and port, or a QR
 * code, lead to the screen that checks the server (ConnectionFirstStepShowDataActivity).
 */
public class ConnectionFirstStepActivity extends AppCompatActivity {

    private EditText serverInput;
    private EditText portInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_first_step_activity);
        serverInput = findViewById(R.id.inputServer);
        portInput = findViewById(R.id.inputPort);
        if (RenvaTroApplication.getServerSettings().getHost() != null) {
            serverInput.setText(RenvaTroApplication.getServerSettings().getHost());
            portInput.setText(RenvaTroApplication.getServerSettings().getPort());
        }
        findViewById(R.id.buttonNext).setOnClickListener(view -> {
            String server = serverInput.getText().toString().trim();
            String port = portInput.getText().toString().trim();
            if (server.isEmpty() || port.isEmpty()) {
                Toast.makeText(this, R.string.check_fields, Toast.LENGTH_LONG).show();
                return;
            }
            int scheme = server.indexOf("://");
            showData(scheme < 0 ? "http" : server.substring(0, scheme), scheme < 0 ? server : server.substring(scheme + 3), port, "", "", "", "");
        });
        findViewById(R.id.buttonReadQR).setOnClickListener(view ->
                startActivityForResult(new Intent(this, QrScannerActivity.class), 1));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            QrConnectionData qr = QrConnectionData.parse(data.getStringExtra("code"));
            // A scan that yields no ip or no port is dropped silently, and the user stays on this
            // screen.
            if (!qr.getIp().isEmpty() && !qr.getPort().isEmpty()) {
                showData(qr.getProtocol(), qr.getIp(), qr.getPort(), qr.getName(), qr.getPhone(), qr.getAccountId(), qr.getGroupId());
            }
        }
    }

    private void showData(String protocol, String ip, String port, String name, String phone, String accountId, String groupId) {
        Intent intent = new Intent(this, ConnectionFirstStepShowDataActivity.class);
        // The group id travels under the key "grupoId", not "groupId".
        intent.putExtra("protocol", protocol).putExtra("ip", ip).putExtra("port", port).putExtra("name", name)
                .putExtra("phone", phone).putExtra("accountId", accountId).putExtra("grupoId", groupId)
                .putExtra("from_activity", "act_first_step");
        startActivity(intent);
        finish();
    }
}
