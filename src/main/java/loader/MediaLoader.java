package loader;

import com.google.gson.Gson;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.device.NetworkUtils;
import app.device.UrlParams;
import connection.ConnectionInfo;
import media.MediaItem;
import network.HttpClientFactory;
import okhttp3.Request;
import okhttp3.Response;
import ui.ApiCallback;

/**
 * The pictures, videos and audios of a nearby event: GETs them from the app's server on the
 * background executor and hands the list to the callback on the callback executor.
 */
public class MediaLoader {

    public static final String PATH = "/rest/search/getMultimediaMiEntorno?rec_iid=";

    private final ConnectionInfo worker;
    private final ConnectionInfo callbackExecutor;
    private final String recId;

    public MediaLoader(ConnectionInfo worker, ConnectionInfo callbackExecutor, String recId) {
        this.worker = worker;
        this.callbackExecutor = callbackExecutor;
        this.recId = recId;
    }

    private static class Rows {
        List<MediaItem> rows = new ArrayList<>();
    }

    public void execute(ApiCallback<List<MediaItem>> callback) {
        String url = NetworkUtils.getBaseUrl() + PATH + recId + UrlParams.buildQuery(false);
        String token = RenvaTroApplication.getSession().getToken();
        worker.execute(() -> {
            List<MediaItem> items = null;
            Throwable error = null;
            try {
                Request.Builder request = new Request.Builder().url(url);
                if (token != null) {
                    request.header("Authorization", token);
                }
                try (Response response = HttpClientFactory.getClient().newCall(request.build()).execute()) {
                    String text = response.body() != null ? response.body().string() : "";
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + text);
                    }
                    items = new Gson().fromJson(text, Rows.class).rows;
                }
            } catch (Exception e) {
                error = e;
            }
            final List<MediaItem> result = items;
            final Throwable failure = error;
            callbackExecutor.execute(() -> {
                if (failure != null) {
                    callback.onError(failure);
                } else {
                    callback.onNext(result);
                    callback.onComplete();
                }
            });
        });
    }
}
