package rest;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import executors.ExecutorProvider;
import network.HttpClientFactory;
import network.RequestMode;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import schedulers.IoScheduler;

/**
 * An HTTP call made on a background thread whose result is handed to the callback on the main
 * thread. The token, when there is one, goes in the Authorization header.
 */
public class RestRequest {

    private final String method;
    private final String url;
    private final String contentType;
    private final String body;
    private final String token;
    private final ResponseCallback callback;
    private volatile boolean cancelled;
    private volatile Call call;

    public RestRequest(String url, String token, ResponseCallback callback) {
        this("GET", url, null, null, token, callback);
    }

    public RestRequest(String url, ResponseCallback callback, RequestMode mode) {
        this("GET", url, null, null, tokenFor(mode), callback);
    }

    protected RestRequest(String method, String url, String contentType, String body, String token, ResponseCallback callback) {
        this.method = method;
        this.url = url;
        this.contentType = contentType;
        this.body = body;
        this.token = token;
        this.callback = callback;
    }

    protected static String tokenFor(RequestMode mode) {
        return RenvaTroApplication.getSession().getToken();
    }

    public void execute() {
        IoScheduler.get().execute(this::run);
    }

    public void send() {
        execute();
    }

    public void cancel() {
        cancelled = true;
        Call c = call;
        if (c != null) {
            c.cancel();
        }
    }

    private void run() {
        boolean ok = false;
        String text = "";
        try {
            Request.Builder builder = new Request.Builder().url(url);
            if (token != null && !token.isEmpty()) {
                builder.header("Authorization", token);
            }
            RequestBody requestBody = body == null ? null
                    : RequestBody.create(MediaType.parse(contentType == null ? "application/json" : contentType), body);
            if (requestBody == null && !"GET".equals(method) && !"DELETE".equals(method)) {
                requestBody = RequestBody.create(null, new byte[0]);
            }
            builder.method(method, requestBody);
            call = HttpClientFactory.getClient().newCall(builder.build());
            try (Response response = call.execute()) {
                ok = response.isSuccessful();
                text = response.body() != null ? response.body().string() : "";
            }
        } catch (Exception e) {
            ok = false;
            text = e.getMessage() != null ? e.getMessage() : "";
        }
        final boolean success = ok;
        final String result = text;
        ExecutorProvider.get().execute(() -> {
            if (!cancelled && callback != null) {
                callback.onResponse(success, result);
            }
        });
    }
}
