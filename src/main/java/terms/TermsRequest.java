/*
 * Fetches the licence text with a GET and extracts the reply's "text" field.
 */
package terms;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.UrlParams;
import executors.ExecutorProvider;
import schedulers.IoScheduler;
import tasks.ServerTask;
import ui.ResultListener;

/** Loads the licence text of the app (GET /rest/smartpanic/license, reply {"text": ...}). */
public class TermsRequest extends ServerTask<String> {

    public TermsRequest() {
        // Network work runs on IoScheduler's executor, and the listener is called on
        // ExecutorProvider's.
        super(IoScheduler.get(), ExecutorProvider.get());
    }

    public void fetch(ResultListener<String> listener) {
        call("/rest/smartpanic/license" + UrlParams.buildQuery(true), null, listener);
    }

    @Override
    protected String parse(String body) throws JSONException {
        // A reply without a "text" key throws JSONException, which reaches the listener's onError.
        return new JSONObject(body).getString("text");
    }
}
