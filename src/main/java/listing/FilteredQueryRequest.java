/*
 * Sends one GET through ServerTask.call with the filter encoded into the query, asking for up to
 * 1000 rows.
 */
package listing;

import android.net.Uri;

import app.device.UrlParams;
import connection.ConnectionInfo;
import tasks.ServerTask;
import ui.ApiCallback;

/**
 * The geofences of a pet or vehicle account: GET /rest/smarttrackgeofense/ narrowed by the filter
 * (a JSON array of {"property","value"}); the reply text goes to the callback.
 */
public class FilteredQueryRequest extends ServerTask<String> {

    /**
     * Starts as an empty JSON array. setFilter must come before execute to take effect, for
     * example with [{"property":"name","value":"car"}].
     */
    private String filter = "[]";

    public FilteredQueryRequest(ConnectionInfo worker, ConnectionInfo callbackExecutor) {
        super(worker, callbackExecutor);
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public void execute(ApiCallback<String> callback) {
        // Uri.encode turns the JSON's brackets, quotes and colons into percent escapes.
        call("/rest/smarttrackgeofense/?limit=1000&filter=" + Uri.encode(filter) + UrlParams.buildQuery(false), null, callback);
    }
}
