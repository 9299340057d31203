package requests;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;

import app.login.Credentials;
import connection.ConnectionInfo;
import disposables.DisposableBag;
import json.JsonParser;
import model.LoginResponse;
import network.HttpClientFactory;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ui.ApiCallback;

/**
 * The login call: POSTs the credentials to the app's server (or to the host and port given) on the
 * background executor and hands the reply to the callback on the callback executor.
 */
public class RequestRunner {

    public static final String LOGIN_PATH = "/rest/smartpanic/login";

    private final ConnectionInfo worker;
    private final ConnectionInfo callbackExecutor;
    private final String host;
    private final String port;
    private Credentials credentials;

    public RequestRunner(ConnectionInfo worker, ConnectionInfo callbackExecutor) {
        this(worker, callbackExecutor, null, null);
    }

    public RequestRunner(ConnectionInfo worker, ConnectionInfo callbackExecutor, String host, String port) {
        this.worker = worker;
        this.callbackExecutor = callbackExecutor;
        this.host = host;
        this.port = port;
    }

    public void setRequest(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setCredentials(Credentials credentials) {
        setRequest(credentials);
    }

    public void send(Credentials credentials) {
        setRequest(credentials);
    }

    public void subscribe(ApiCallback<LoginResponse> callback) {
        execute(callback);
    }

    public void execute(ApiCallback<LoginResponse> callback) {
        String base = host != null ? host + ":" + port
                : RenvaTroApplication.getServerConfig().getHost() + ":" + RenvaTroApplication.getServerConfig().getPort();
        String body = credentials.toString();
        worker.execute(() -> {
            LoginResponse result = null;
            Throwable error = null;
            try {
                Request request = new Request.Builder().url(base + LOGIN_PATH)
                        .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
                try (Response response = HttpClientFactory.getClient().newCall(request).execute()) {
                    String text = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + text);
                    }
                    result = new JsonParser().fromJson(text, LoginResponse.class);
                    if (result == null) {
                        throw new IOException("Empty login reply");
                    }
                }
            } catch (Exception e) {
                error = e;
            }
            final LoginResponse value = result;
            final Throwable failure = error;
            callbackExecutor.execute(() -> {
                if (DisposableBag.isDisposed(callback)) {
                    return;
                }
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    callback.onNext(value);
                    callback.onComplete();
                }
            });
        });
    }
}
