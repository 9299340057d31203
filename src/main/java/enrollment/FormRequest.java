/*
 * setParams replaces the whole form map, and execute posts that map to the enrollment search path.
 * parse maps the JSON reply directly to EnrollmentResponse. enqueue makes the same call under
 * another name.
 */
package enrollment;

import java.util.HashMap;

import connection.ConnectionInfo;
import tasks.ServerTask;
import json.JsonParser;
import polldata.EnrollmentResponse;
import ui.ApiCallback;

/** Pending polls (enrolments): form POST of the params to /rest/search/enrollment → {"count":N,"items":[…]}. */
public class FormRequest extends ServerTask<EnrollmentResponse> {

    /**
     * Starts empty, so execute without setParams sends an empty form. setParams keeps the caller's
     * map rather than a copy, so later changes to that map appear in the next call.
     */
    private HashMap<String, String> params = new HashMap<>();

    public FormRequest(ConnectionInfo worker, ConnectionInfo callbacks) {
        super(worker, callbacks);
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void execute(ApiCallback<EnrollmentResponse> callback) {
        call("/rest/search/enrollment", params, callback);
    }

    public void enqueue(ApiCallback<EnrollmentResponse> callback) {
        execute(callback);
    }

    @Override
    protected EnrollmentResponse parse(String body) {
        return new JsonParser().fromJson(body, EnrollmentResponse.class);
    }
}
