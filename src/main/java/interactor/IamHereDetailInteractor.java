/*
 * Requests one event's detail through ServerTask.call and parses it with JsonParser. It then
 * rewrites the attachment paths in place, so callers get full URLs.
 */
package interactor;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import connection.ConnectionInfo;
import tasks.ServerTask;
import json.JsonParser;
import ui.ApiCallback;

/**
 * Loads one "I am here" event: GET /rest/search/getEstoyAquiDetalle?rec_iid= → {"rows":[detail]};
 * attachment paths become URLs on the app's server.
 */
public class IamHereDetailInteractor extends ServerTask<IamHereDetail> {

    private final String eventId;

    public IamHereDetailInteractor(ConnectionInfo worker, ConnectionInfo callbacks, String eventId) {
        super(worker, callbacks);
        this.eventId = eventId;
    }

    public void load(ApiCallback<IamHereDetail> callback) {
        call("/rest/search/getEstoyAquiDetalle?rec_iid=" + eventId, null, callback);
    }

    @Override
    protected IamHereDetail parse(String body) throws Exception {
        // Only the first row is read. An empty rows array throws, and parse passes that exception
        // on.
        IamHereDetail detail = new JsonParser().fromJson(new JSONObject(body).getJSONArray("rows").getJSONObject(0).toString(), IamHereDetail.class);
        for (ArrayList<String> urls : Arrays.asList(detail.getAudios(), detail.getVideos(), detail.getImagenes())) {
            // Relative paths get the server base prepended, so /files/a.jpg becomes baseUrl()
            // followed by /files/a.jpg. Anything not starting with a slash is left as it is.
            urls.replaceAll(path -> path.startsWith("/") ? baseUrl() + path : path);
        }
        return detail;
    }
}
