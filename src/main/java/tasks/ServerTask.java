/*
 * Runs one HTTP request per call on the worker executor and hands the parsed result or the error
 * to the callback executor. Subclasses pick a call overload to build the request and override
 * parse to turn the reply text into T. read checks the status before parsing. The session token is
 * read at send time, so each request carries the current login. dispose only stops delivery: a
 * request already running still finishes, but its callback is skipped.
 */
package tasks;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;
import java.util.Map;

import app.device.NetworkUtils;
import connection.ConnectionInfo;
import disposables.DisposableBag;
import network.HttpClientFactory;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ui.ApiCallback;

/**
 * An HTTP call made on the worker executor with the session token; the result (onNext, then
 * onComplete) or the error is delivered on the callback executor, unless disposed.
 */
public abstract class ServerTask<T> {

    private final ConnectionInfo worker;
    private final ConnectionInfo callbackExecutor;
    /**
     * Written by dispose on any thread and read on the callback executor, hence volatile.
     */
    private volatile boolean disposed;
    /**
     * The Call started most recently; each send overwrites it.
     */
    protected volatile Call pending;

    protected ServerTask(ConnectionInfo worker, ConnectionInfo callbackExecutor) {
        this.worker = worker;
        this.callbackExecutor = callbackExecutor;
    }

    protected static String baseUrl() {
        return NetworkUtils.getBaseUrl();
    }

    /** Turns the reply text into the result (by default the text itself); a thrown exception goes to onError. */
    @SuppressWarnings("unchecked")
    protected T parse(String body) throws Exception {
        return (T) body;
    }

    /** A 2xx reply's text is parsed; any other reply fails. */
    protected T read(Response response) throws Exception {
        // The body is read before the status check so that a failure message carries the server's
        // text after "HTTP <code>".
        String text = response.body() != null ? response.body().string() : "";
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " " + text);
        }
        return parse(text);
    }

    /** The Authorization header, none when null. */
    protected String token() {
        return RenvaTroApplication.getSession().getToken();
    }

    /** baseUrl() + path: a GET, or a form POST when fields are given. */
    protected void call(String path, Map<String, String> form, ApiCallback<T> callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (form != null) {
            form.forEach(body::add);
        }
        // An empty map still counts as a form and gives a POST with no fields. Only a null map
        // gives a GET.
        send(form == null ? "GET" : "POST", baseUrl() + path, form == null ? null : body.build(), callback);
    }

    /** The body, when given, is sent as JSON unless another content type is named. */
    protected void call(String method, String url, String contentType, String body, ApiCallback<T> callback) {
        send(method, url, body == null ? null
                : RequestBody.create(MediaType.parse(contentType == null ? "application/json" : contentType), body), callback);
    }

    private void send(String method, String url, RequestBody body, ApiCallback<T> callback) {
        worker.execute(() -> {
            T value = null;
            Throwable error = null;
            try {
                // A null body becomes an empty one for every method except GET and DELETE, because
                // OkHttp requires a body for methods such as POST and PUT.
                Request.Builder builder = new Request.Builder().url(url).method(method, body != null
                        || "GET".equals(method) || "DELETE".equals(method) ? body : RequestBody.create(null, new byte[0]));
                String token = token();
                if (token != null) {
                    builder.header("Authorization", token);
                }
                pending = HttpClientFactory.getClient().newCall(builder.build());
                // try-with-resources closes the response after read, whether parse succeeds or
                // throws.
                try (Response response = pending.execute()) {
                    value = read(response);
                }
            } catch (Exception e) {
                error = e;
            }
            // Copied into new locals because the lambda below can only capture effectively final
            // variables.
            T result = value;
            Throwable failure = error;
            callbackExecutor.execute(() -> {
                // Checked on the callback executor just before delivery, so a dispose that happens
                // while the request is running still suppresses the result.
                if (disposed || DisposableBag.isDisposed(callback)) {
                    return;
                }
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    callback.onNext(result);
                    callback.onComplete();
                }
            });
        });
    }

    public void dispose() {
        disposed = true;
    }
}
