/*
 * execute builds the inbox path from the current user's smartpanic id and calls it with no form
 * params. parse unwraps the "rows" array and maps its entries to ChatItem objects.
 */
package ff;

import com.google.gson.reflect.TypeToken;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONObject;

import java.util.List;

import connection.ConnectionInfo;
import json.JsonParser;
import tasks.ServerTask;
import model.ChatItem;
import ui.ApiCallback;

/** The inbox messages of this phone: GET /rest/search/getSmartpanicMensajes?spid= → {"rows":[…]}. */
public class ObservableRequest extends ServerTask<List<ChatItem>> {

    public ObservableRequest(ConnectionInfo worker, ConnectionInfo callbacks) {
        super(worker, callbacks);
    }

    public void execute(ApiCallback<List<ChatItem>> callback) {
        call("/rest/search/getSmartpanicMensajes?spid=" + RenvaTroApplication.getUserData().getSmartpanicId(), null, callback);
    }

    @Override
    protected List<ChatItem> parse(String body) throws Exception {
        // A reply without "rows" throws a JSONException, which parse declares. The array is turned
        // back into a string so that Gson can map it using the TypeToken's generic type.
        return new JsonParser().fromJson(new JSONObject(body).getJSONArray("rows").toString(), new TypeToken<List<ChatItem>>() { }.getType());
    }
}
