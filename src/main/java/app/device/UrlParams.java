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

    public static String build(boolean first) { return buildQuery(first); }
    public static String buildParams(boolean first) { return buildQuery(first); }
    public static String buildQueryParams(boolean first) { return buildQuery(first); }
    public static String getCommonParams(boolean first) { return buildQuery(first); }
    public static String getExtraParams(boolean first) { return buildQuery(first); }
    public static String getParams(boolean first) { return buildQuery(first); }
    public static String getQuery(boolean first) { return buildQuery(first); }
    public static String getQueryParams(boolean first) { return buildQuery(first); }
    public static String getQueryString(boolean first) { return buildQuery(first); }
    public static String getQuerySuffix(boolean first) { return buildQuery(first); }
    public static String getTokenQuery(boolean first) { return buildQuery(first); }
    public static String query(boolean first) { return buildQuery(first); }
    public static String queryPrefix(boolean first) { return buildQuery(first); }
    public static String resolveDpiPlaceholder(boolean first) { return buildQuery(first); }
}
