// Stand-in for the monitoring company's server: an HTTP request as the routes read it.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class Request {

    public final String method;
    public final String path;
    public final String body;
    /** The body's bytes as sent (an upload's file is binary). */
    public final byte[] raw;
    private final Map<String, String> query = new LinkedHashMap<>();
    private final Map<String, List<String>> headers;
    private final Matcher match;

    Request(String method, String path, String rawQuery, byte[] raw, Map<String, List<String>> headers, Matcher match) {
        this.method = method;
        this.path = path;
        this.raw = raw;
        this.body = new String(raw, StandardCharsets.UTF_8);
        this.headers = headers;
        this.match = match;
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(decode(key).toLowerCase(), decode(value));
            }
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** Query parameter (name matched case-insensitively), or null. */
    public String param(String name) {
        return query.get(name.toLowerCase());
    }

    public Integer intParam(String name) {
        String value = param(name);
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }

    /** A group of the route's path pattern, e.g. the id in "/rest/cuenta/(\\d+)". */
    public String group(int index) {
        return match.group(index);
    }

    public String header(String name) {
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    public JsonElement jsonBody() {
        return JsonParser.parseString(body);
    }

    public JsonObject json() {
        return jsonBody().getAsJsonObject();
    }

    /** The session token, from the Authorization header or the Oauth_Token query parameter. */
    public String token() {
        String token = header("Authorization");
        return token != null && !token.isEmpty() ? token : param("Oauth_Token");
    }

    /** The page of a list as the app asks for it: the "filter", "sort", "page", "start" and "limit" parameters. */
    public JsonObject page(Store store, String collection) {
        return page(store.all(collection));
    }

    public JsonObject page(List<JsonObject> rows) {
        return Store.page(rows, param("filter"), param("sort"), intParam("page"), intParam("start"), intParam("limit"));
    }
}
