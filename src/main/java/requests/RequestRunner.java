/*
 * Sends the login POST, either to the base URL or to an explicit host and port, and parses the
 * reply into a LoginResponse. setCredentials() must run before execute(), since their text becomes
 * the request body. token() returns null, so no session token goes with the login.
 */
package requests;

import java.io.IOException;

import app.login.Credentials;
import connection.ConnectionInfo;
import json.JsonParser;
import model.LoginResponse;
import tasks.ServerTask;
import ui.ApiCallback;

/**
 * The login call: POSTs the credentials to the app's server (or to the host and port given), without
 * the session token.
 */
public class RequestRunner extends ServerTask<LoginResponse> {

    public static final String LOGIN_PATH = "/rest/smartpanic/login";

    private final String host;
    private final String port;
    private Credentials credentials;

    public RequestRunner(ConnectionInfo worker, ConnectionInfo callbackExecutor) {
        // Without a host and port the request goes to baseUrl().
        this(worker, callbackExecutor, null, null);
    }

    public RequestRunner(ConnectionInfo worker, ConnectionInfo callbackExecutor, String host, String port) {
        super(worker, callbackExecutor);
        this.host = host;
        this.port = port;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void execute(ApiCallback<LoginResponse> callback) {
        call("POST", (host != null ? host + ":" + port : baseUrl()) + LOGIN_PATH, null, credentials.toString(), callback);
    }

    @Override
    protected String token() {
        return null;
    }

    @Override
    protected LoginResponse parse(String body) throws IOException {
        // A null parse result becomes an IOException, so the error path runs instead of a null
        // success.
        LoginResponse result = new JsonParser().fromJson(body, LoginResponse.class);
        if (result == null) {
            throw new IOException("Empty login reply");
        }
        return result;
    }
}
