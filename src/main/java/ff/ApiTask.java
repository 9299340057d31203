package ff;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;
import java.util.Map;

import connection.ConnectionInfo;
import network.HttpClientFactory;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import ui.ApiCallback;

/**
 * One call to the app's server with the session token, run on the worker executor: a GET, or a form
 * POST when fields are given. The parsed reply (onNext, onComplete) or the error reaches the callback
 * on the callback executor, unless dispose() came first.
 */
public abstract class ApiTask<T> {

    private final ConnectionInfo worker;
    private final ConnectionInfo callbacks;
    private volatile boolean disposed;

    protected ApiTask(ConnectionInfo worker, ConnectionInfo callbacks) {
        this.worker = worker;
        this.callbacks = callbacks;
    }

    protected abstract T parse(String body) throws Exception;

    /** host:port of the app's server. */
    protected static String base() {
        return RenvaTroApplication.getServerConfig().getHost() + ":" + RenvaTroApplication.getServerConfig().getPort();
    }

    protected void call(String path, Map<String, String> form, ApiCallback<T> callback) {
        String url = base() + path;
        String token = RenvaTroApplication.getSession().getToken();
        worker.execute(() -> {
            T value = null;
            Throwable error = null;
            try {
                Request.Builder request = new Request.Builder().url(url);
                if (token != null) {
                    request.header("Authorization", token);
                }
                if (form != null) {
                    FormBody.Builder body = new FormBody.Builder();
                    for (Map.Entry<String, String> field : form.entrySet()) {
                        body.add(field.getKey(), field.getValue());
                    }
                    request.post(body.build());
                }
                try (Response response = HttpClientFactory.getClient().newCall(request.build()).execute()) {
                    String text = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + text);
                    }
                    value = parse(text);
                }
            } catch (Exception e) {
                error = e;
            }
            final T result = value;
            final Throwable failure = error;
            callbacks.execute(() -> {
                if (disposed) {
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
