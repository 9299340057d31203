/*
 * The two queries share query, which builds a URL-encoded filter of the account id plus one
 * property and sends it with the user's token. Create and update share record, which builds the
 * JSON body, and reply, which turns the request's success flag into onSuccess with the body or
 * onError. Writes go to the host and port the caller gives, with the session's token; queries go
 * to the base URL.
 */
package api;

import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.NetworkUtils;
import app.device.UrlParams;
import callback.LogCallback;
import http.HttpPostRequest;
import http.HttpPutRequest;
import model.LoginResponse;
import prefs.BtPreferences;
import rest.ResponseCallback;
import rest.RestRequest;

/**
 * {@link ActionApi} over REST: GET/POST/PUT {@code /rest/smartrelboton/}. Queries filter the
 * account's records by one property; create and update send the record of the paired button
 * (its id from {@link BtPreferences}).
 */
public class ActionApiImpl implements ActionApi {

    static final String PATH = "/rest/smartrelboton/";

    @Override
    public void queryByImei(LogCallback callback, LoginResponse.User user, int customerId, String imei, String name) {
        query(callback, user, customerId, "srb_spimei", imei);
    }

    @Override
    public void queryByUuid(LogCallback callback, LoginResponse.User user, int customerId, String uuid, String name) {
        query(callback, user, customerId, "srb_button_uuid", uuid);
    }

    private void query(LogCallback callback, LoginResponse.User user, int customerId, String property, String value) {
        // customerId goes in as a bare number. JSONObject.quote escapes the value, so a quote mark
        // in it cannot break the filter, and null becomes an empty string. E.g. customer 7 and
        // IMEI abc give
        // [{"property":"CuentaId","value":7},{"property":"srb_spimei","value":"abc"}].
        String filter = "[{\"property\":\"CuentaId\",\"value\":" + customerId + "},{\"property\":\"" + property
                + "\",\"value\":" + JSONObject.quote(value) + "}]";
        // Uri.encode percent-encodes the brackets, braces, quotes and commas, so the whole filter
        // travels as one query value.
        String url = NetworkUtils.getBaseUrl()
                + PATH + "?filter=" + Uri.encode(filter) + UrlParams.buildQuery(false);
        // Without a user, the request is sent without a token.
        new RestRequest(url, user == null ? null : user.getToken(), reply(callback)).execute();
    }

    @Override
    public void createAction(LogCallback callback, String host, int port, String buttonAddress, String action, String buttonName,
                             String imei, String name) {
        new HttpPostRequest(host + ":" + port + PATH + UrlParams.buildQuery(true), "application/json",
                record(buttonAddress, action, buttonName, imei, name), RenvaTroApplication.getSession().getToken(), reply(callback)).execute();
    }

    @Override
    public void updateAction(LogCallback callback, String host, int port, String actionId, String buttonAddress, String action,
                             String buttonName, String imei, String name) {
        // Update names the record by its id in the path and sends the whole record again.
        new HttpPutRequest(host + ":" + port + PATH + actionId + UrlParams.buildQuery(true), "application/json",
                record(buttonAddress, action, buttonName, imei, name), RenvaTroApplication.getSession().getToken(), reply(callback)).execute();
    }

    private static String record(String buttonAddress, String action, String buttonName, String imei, String name) {
        try {
            // The button uuid is read from BtPreferences at call time, not passed in, so it must
            // be stored before create or update. Putting a null value drops that key from the
            // body.
            return new JSONObject().put("Name", name).put("srb_button_uuid", BtPreferences.getButtonId()).put("srb_button_address", buttonAddress)
                    .put("srb_button_name", buttonName).put("srb_action", action).put("srb_spimei", imei).toString();
        } catch (JSONException e) {
            // Every key here is a fixed non-null string, so this is not expected; it is rethrown
            // unchecked rather than declared.
            throw new IllegalStateException(e);
        }
    }

    private static ResponseCallback reply(LogCallback callback) {
        return new ResponseCallback() {
            @Override
            public void onResponse(boolean success, String body) {
                if (success) {
                    // The failure branch passes no body, so the server's error text never reaches
                    // the caller.
                    callback.onSuccess(body);
                } else {
                    callback.onError();
                }
            }
        };
    }
}
