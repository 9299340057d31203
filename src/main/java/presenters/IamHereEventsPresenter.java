/*
 * Fetches the events for the current phone, sending its getSmartpanicId() value as the spid query
 * parameter. The reply's rows array is turned into event objects. The request itself and its
 * threading come from the ServerTask base.
 */
package presenters;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONObject;

import java.util.List;

import connection.ConnectionInfo;
import tasks.ServerTask;
import json.JsonParser;
import model.IamHereEvent;
import ui.ApiCallback;

/** The "I am here" events this phone received: GET /rest/search/getSmartpanicEstoyAqui?spid= → {"rows":[…]}. */
public class IamHereEventsPresenter extends ServerTask<List<IamHereEvent>> {

    public IamHereEventsPresenter(ConnectionInfo worker, ConnectionInfo callbacks) {
        super(worker, callbacks);
    }

    public void fetchEvents(ApiCallback<List<IamHereEvent>> callback) {
        call("/rest/search/getSmartpanicEstoyAqui?spid=" + RenvaTroApplication.getUserData().getSmartpanicId(), null, callback);
    }

    @Override
    protected List<IamHereEvent> parse(String body) throws Exception {
        // Only the rows array is re-serialised and handed to the parser with a list type; a reply
        // without rows throws JSONException out of parse.
        return new JsonParser().fromJson(new JSONObject(body).getJSONArray("rows").toString(), new TypeToken<List<IamHereEvent>>() { }.getType());
    }
}
