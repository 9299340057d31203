package removal;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;

import app.device.UrlParams;
import connection.ConnectionInfo;
import network.HttpClientFactory;
import okhttp3.Request;
import okhttp3.Response;
import ui.ApiCallback;

/** Deletes a pet's geofence: DELETE /rest/smarttrackgeofense/{id} on the worker; the reply text goes to the callback. */
public class GeofenceDeleteRequest {

    private final ConnectionInfo worker;
    private final ConnectionInfo callbackExecutor;
    private String geofenceId;

    public GeofenceDeleteRequest(ConnectionInfo worker, ConnectionInfo callbackExecutor) {
        this.worker = worker;
        this.callbackExecutor = callbackExecutor;
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void execute(ApiCallback<String> callback) {
        String url = RenvaTroApplication.getServerConfig().getAddress() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/smarttrackgeofense/" + geofenceId + UrlParams.buildQuery(true);
        Request request = new Request.Builder().url(url).delete()
                .header("Authorization", String.valueOf(RenvaTroApplication.getSession().getToken())).build();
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
