/*
 * Sends a DELETE for the geofence id set beforehand. setGeofenceId() must be called before
 * execute(), since the id is read when the URL is built. The query from UrlParams.buildQuery(true)
 * is appended to the path.
 */
package removal;

import app.device.UrlParams;
import connection.ConnectionInfo;
import tasks.ServerTask;
import ui.ApiCallback;

/** Deletes a pet's geofence: DELETE /rest/smarttrackgeofense/{id}; the reply text goes to the callback. */
public class GeofenceDeleteRequest extends ServerTask<String> {

    private String geofenceId;

    public GeofenceDeleteRequest(ConnectionInfo worker, ConnectionInfo callbackExecutor) {
        super(worker, callbackExecutor);
    }

    public void setGeofenceId(String geofenceId) {
        this.geofenceId = geofenceId;
    }

    public void execute(ApiCallback<String> callback) {
        // The DELETE goes with no content type and no body.
        call("DELETE", baseUrl() + "/rest/smarttrackgeofense/" + geofenceId + UrlParams.buildQuery(true), null, null, callback);
    }
}
