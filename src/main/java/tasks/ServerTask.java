package tasks;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;

import connection.ConnectionInfo;
import network.HttpClientFactory;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ui.ApiCallback;

/**
 * A call to the app's server made on the worker executor with the session token; the parsed reply
 * (then onComplete) or the error is delivered on the callback executor, unless disposed.
 */
public abstract class ServerTask<T> {

    private final ConnectionInfo worker;
    private final ConnectionInfo callbackExecutor;
    private volatile boolean disposed;

    protected ServerTask(ConnectionInfo worker, ConnectionInfo callbackExecutor) {
        this.worker = worker;
        this.callbackExecutor = callbackExecutor;
    }

    protected static String baseUrl() {
        return RenvaTroApplication.getServerConfig().getHost() + ":" + RenvaTroApplication.getServerConfig().getPort();
    }

    /** Turns the reply text into the result; a thrown exception goes to onError. */
    protected abstract T parse(String body) throws Exception;

    protected void call(String method, String url, String body, ApiCallback<T> callback) {
        disposed = false;
        worker.execute(() -> {
            T value = null;
            Throwable error = null;
            try {
                Request.Builder builder = new Request.Builder().url(url)
                        .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body));
                String token = RenvaTroApplication.getSession().getToken();
                if (token != null) {
                    builder.header("Authorization", token);
                }
                try (Response response = HttpClientFactory.getClient().newCall(builder.build()).execute()) {
                    String text = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + text);
                    }
                    value = parse(text);
                }
            } catch (Exception e) {
                error = e;
            }
            T result = value;
            Throwable failure = error;
            callbackExecutor.execute(() -> {
                if (disposed) {
                    return;
                }
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    callback.onSuccess(result);
                    callback.onComplete();
                }
            });
        });
    }

    public void dispose() {
        disposed = true;
    }
}
