/*
 * Builds the token and device-id query suffix from the current session on each call; both values
 * are URI-encoded, and a missing token becomes an empty value.
 */
package app.device;

import android.net.Uri;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The query parameters every server URL carries: the session token and the device id. With
 * first=true the text starts with "?" (the URL has no query yet), otherwise with "&".
 */
public class UrlParams {

    public static String buildQuery(boolean first) {
        String token = RenvaTroApplication.getSession().getToken();
        return (first ? "?" : "&") + "Oauth_Token=" + Uri.encode(token == null ? "" : token)
                + "&imei=" + Uri.encode(RenvaTroApplication.getDevice().getImei());
    }

}
