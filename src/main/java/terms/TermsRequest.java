package terms;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.device.UrlParams;
import rest.ResponseCallback;
import rest.RestRequest;
import ui.ResultListener;

/** Loads the licence text of the app (GET /rest/smartpanic/license, reply {"text": ...}). */
public class TermsRequest {

    public void fetch(ResultListener<String> listener) {
        String url = RenvaTroApplication.getServerConfig().getHost() + ":" + RenvaTroApplication.getServerConfig().getPort()
                + "/rest/smartpanic/license" + UrlParams.build(true);
        new RestRequest(url, RenvaTroApplication.getSession().getToken(), new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String body) {
                try {
                    if (!success) {
                        throw new IOException(body);
                    }
                    listener.onSuccess(new JSONObject(body).getString("text"));
                } catch (IOException | JSONException e) {
                    listener.onError(e);
                }
            }
        }).execute();
    }
}
