/*
 * Each subclass supplies a path and a section number. load fetches the path with the session token
 * and passes the reply to the subclass's store, then reports either the section number or an
 * error.
 */
package le;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONObject;

import app.device.NetworkUtils;
import app.device.UrlParams;
import rest.ResponseCallback;
import rest.RestRequest;

/** One sync section: GETs its list from the app's server with the session token and stores it. */
abstract class SectionSync {

    private final String path;
    private final int section;

    SectionSync(String path, int section) {
        this.path = path;
        this.section = section;
    }

    /** Stores the reply; throws when it cannot be read. */
    abstract void store(JSONObject reply) throws Exception;

    public void load(MenuCallbacks callbacks) {
        String url = NetworkUtils.getBaseUrl()
                + path + UrlParams.buildQuery(true);
        new RestRequest(url, RenvaTroApplication.getSession().getToken(), new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String body) {
                // stored turns true only after store returns, so a store that saves part of the
                // data and then throws still counts as failed.
                boolean stored = false;
                if (success) {
                    try {
                        store(new JSONObject(body));
                        stored = true;
                    } catch (Exception ignored) {
                        // an unreadable reply counts as a failed section
                    }
                }
                // callbacks may be null; the reply is still stored, just not reported.
                if (callbacks != null) {
                    if (stored) {
                        callbacks.onSectionUpdated(section);
                    } else {
                        callbacks.onError();
                    }
                }
            }
        }).execute();
    }
}
