package listing;

import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;

import app.device.UrlParams;
import connection.ConnectionInfo;
import network.HttpClientFactory;
import okhttp3.Request;
import okhttp3.Response;
import ui.ApiCallback;

/**
 * The geofences of a pet or vehicle account: GET /rest/smarttrackgeofense/ narrowed by the filter
 * (a JSON array of {"property","value"}) on the worker; the reply text goes to the callback on the
 * callback executor.
 */
public class FilteredQueryRequest {

    private final ConnectionInfo worker;
    private final ConnectionInfo callbackExecutor;
    private String filter = "[]";

    public FilteredQueryRequest(ConnectionInfo worker, ConnectionInfo callbackExecutor) {
        this.worker = worker;
        this.callbackExecutor = callbackExecutor;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void execute(ApiCallback<String> callback) {
        String url = RenvaTroApplication.getServerConfig().getAddress() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/smarttrackgeofense/?limit=1000&filter=" + Uri.encode(filter) + UrlParams.buildQuery(false);
        Request request = new Request.Builder().url(url).header("Authorization", String.valueOf(RenvaTroApplication.getSession().getToken())).build();
        worker.execute(() -> {
            try (Response response = HttpClientFactory.getClient().newCall(request).execute()) {
                String text = response.body() != null ? response.body().string() : "";
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + text);
                }
                callbackExecutor.execute(() -> {
                    callback.onSuccess(text);
                    callback.onComplete();
                });
            } catch (Exception e) {
                callbackExecutor.execute(() -> callback.onError(e));
            }
        });
    }
}
