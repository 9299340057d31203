/*
 * Requests one event's media list through ServerTask.call and reads the reply's rows array with a
 * plain Gson.
 */
package loader;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import app.device.UrlParams;
import connection.ConnectionInfo;
import media.MediaItem;
import tasks.ServerTask;
import ui.ApiCallback;

/** The pictures, videos and audios of a nearby event, from the app's server. */
public class MediaLoader extends ServerTask<List<MediaItem>> {

    public static final String PATH = "/rest/search/getMultimediaMiEntorno?rec_iid=";

    private final String recId;

    public MediaLoader(ConnectionInfo worker, ConnectionInfo callbackExecutor, String recId) {
        super(worker, callbackExecutor);
        this.recId = recId;
    }

    /**
     * Gson fills rows from the reply's rows key; when that key is absent, the empty list set here
     * is kept.
     */
    private static class Rows {
        List<MediaItem> rows = new ArrayList<>();
    }

    public void execute(ApiCallback<List<MediaItem>> callback) {
        // PATH ends in rec_iid=, so recId becomes that parameter's value.
        call(PATH + recId + UrlParams.buildQuery(false), null, callback);
    }

    @Override
    protected List<MediaItem> parse(String body) {
        return new Gson().fromJson(body, Rows.class).rows;
    }
}
