/*
 * Runs one HTTP call through the ServerTask base. The constructors fix the method, URL, body,
 * content type and token. execute() starts the call and turns the typed callback into the
 * boolean-and-text ResponseCallback. A non-2xx reply becomes an error whose message is the reply
 * text, so onError passes that text on with success false. cancel() disposes the task and cancels
 * the call in flight, if there is one.
 */
package rest;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;

import executors.ExecutorProvider;
import network.RequestMode;
import okhttp3.Call;
import okhttp3.Response;
import schedulers.IoScheduler;
import tasks.ServerTask;
import ui.ApiCallback;

/**
 * An HTTP call made on a background thread whose result is handed to the callback on the main
 * thread. The token, when there is one, goes in the Authorization header.
 */
public class RestRequest extends ServerTask<String> {

    private final String method;
    private final String url;
    private final String contentType;
    private final String body;
    private final String token;
    private final ResponseCallback callback;

    public RestRequest(String url, String token, ResponseCallback callback) {
        this("GET", url, null, null, token, callback);
    }

    public RestRequest(String url, ResponseCallback callback, RequestMode mode) {
        this("GET", url, null, null, tokenFor(mode), callback);
    }

    protected RestRequest(String method, String url, String contentType, String body, String token, ResponseCallback callback) {
        super(IoScheduler.get(), ExecutorProvider.get());
        this.method = method;
        this.url = url;
        this.contentType = contentType;
        this.body = body;
        this.token = token;
        this.callback = callback;
    }

    protected static String tokenFor(RequestMode mode) {
        // The token is read from the current session when the request is built, not when it runs.
        return RenvaTroApplication.getSession().getToken();
    }

    @Override
    protected String token() {
        // An empty token counts as none, so no header is sent.
        return token == null || token.isEmpty() ? null : token;
    }

    /** A failed reply fails with its text alone, which the callback gets. */
    @Override
    protected String read(Response response) throws Exception {
        if (!response.isSuccessful()) {
            // E.g. a 404 with body "not found" fails with the message "not found"; a reply with no
            // body gives "".
            throw new IOException(response.body() != null ? response.body().string() : "");
        }
        return super.read(response);
    }

    public void execute() {
        call(method, url, contentType, body, new ApiCallback<String>() {
            @Override
            public void onSuccess(String text) {
                respond(true, text);
            }

            @Override
            public void onError(Throwable error) {
                // A null message is passed as "", keeping ResponseCallback's never-null body.
                respond(false, error.getMessage() != null ? error.getMessage() : "");
            }
        });
    }

    private void respond(boolean success, String text) {
        // With no callback the request runs and its result is dropped.
        if (callback != null) {
            callback.onResponse(success, text);
        }
    }

    public void cancel() {
        dispose();
        // pending is read once into a local, so a change between the check and cancel() cannot
        // pass null.
        Call call = pending;
        if (call != null) {
            call.cancel();
        }
    }
}
