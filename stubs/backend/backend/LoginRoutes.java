// Stand-in for the monitoring company's server: login, server check and the app's sync calls.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

/**
 * POST /rest/smartpanic/login checks the name and phone (and, from a QR code, the account and
 * group) against the stored users; GET /rest/ping is the enrolment server check; the sync calls
 * return the modules and contacts of the token's account and the geofences of the calling phone
 * (its "imei" among the group geofences, "smarttrackgeofense").
 */
public class LoginRoutes implements Routes {

    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("GET", "/rest/ping", request -> Response.json(object("ok", true)));
        server.on("POST", "/rest/smartpanic/login", request -> login(server, request));
        server.on("GET", "/rest/smartpanic/modules", request -> {
            JsonObject account = accountOf(server, request);
            JsonObject reply = new JsonObject();
            reply.add("modules", member(account, "modules", new JsonObject()));
            reply.add("menu", member(account, "menu", new JsonArray()));
            return Response.json(reply);
        });
        server.on("GET", "/rest/smartpanic/contacts", request ->
                Response.json(request.page(store.where("contacts", "CuentaId", Store.value(accountOf(server, request), Store.ID)))));
        server.on("GET", "/rest/smartpanic/geofences", request -> {
            accountOf(server, request);
            return Response.json(request.page(store.where("smarttrackgeofense", "Imei", request.param("imei"))));
        });
    }

    private static Response login(BackendServer server, Request request) {
        Store store = server.store;
        JsonObject body = request.json();
        String name = text(body, "Nombre");
        String phone = digits(text(body, "Telefono"));
        String accountId = text(body, "CuentaId");
        String groupId = text(body, "GrupoId");
        JsonObject user = null;
        for (JsonObject candidate : store.all("users")) {
            if (name.equalsIgnoreCase(text(candidate, "name")) && !phone.isEmpty() && phone.equals(digits(text(candidate, "phone")))
                    && (accountId.isEmpty() || accountId.equals(text(candidate, "CuentaId")))
                    && (groupId.isEmpty() || groupId.equals(text(candidate, "GrupoId")))) {
                user = candidate;
            }
        }
        JsonObject reply = new JsonObject();
        JsonObject account = user == null ? null : store.get("accounts", text(user, "CuentaId"));
        if (account == null) {
            reply.add("account", JsonNull.INSTANCE);
            return Response.json(reply);
        }
        JsonObject dealer = store.get("dealers", text(account, "DealerId"));
        String token = server.issueToken(user);

        JsonObject device = registerDevice(store, user, text(body, "Imei"));
        reply.add("account", object("id", account.get(Store.ID), "username", user.get("name"), "password", user.get("phone"), "token", token));
        JsonObject userReply = object("id", text(user, Store.ID), "accountId", account.get(Store.ID), "groupId", text(user, "GrupoId"),
                "name", user.get("name"), "phone", user.get("phone"), "username", user.get("name"), "token", token,
                "accountCode", account.get("numero"), "dealer", dealer == null ? "" : dealer.get("name"));
        for (String key : new String[]{"type", "code", "codeC", "codeD", "pin", "functions"}) {
            if (user.has(key)) {
                userReply.add(key, user.get(key));
            }
        }
        reply.add("user", userReply);
        reply.add("terms", object("text", member(account, "terms", new JsonPrimitive(""))));
        reply.add("license", object("text", dealer == null ? "" : dealer.get("license")));
        reply.add("smartPanic", object("id", text(device, Store.ID), "nombre", user.get("name"), "telefono", user.get("phone"),
                "telIid", text(device, Store.ID), "telIdKey", text(device, "tel_idKey")));
        JsonObject config = member(account, "config", new JsonObject()).getAsJsonObject();
        if (config.has("imageBaseUrl")) {
            // the pictures' folder as the app reaches it: this server's own host and port, then the stored path
            config.addProperty("imageBaseUrl", server.baseUrl().replaceFirst("^http://", "") + text(config, "imageBaseUrl"));
        }
        reply.add("config", config);
        reply.add("modules", member(account, "modules", new JsonObject()));
        reply.add("menu", member(account, "menu", new JsonArray()));
        return Response.json(reply);
    }

    /** The phone's row among the account's phones ("smartpaniccuenta"), added on its first login. */
    private static JsonObject registerDevice(Store store, JsonObject user, String imei) {
        List<JsonObject> rows = store.where("smartpaniccuenta", "Imei", imei);
        if (!rows.isEmpty()) {
            return store.update("smartpaniccuenta", text(rows.get(0), Store.ID), object("CuentaId", user.get("CuentaId"), "GrupoId", user.get("GrupoId"),
                    "usu_iid", text(user, Store.ID), "usu_iidcuenta", text(user, "CuentaId"), "usu_idKey", "usu-" + text(user, Store.ID)));
        }
        return store.insert("smartpaniccuenta", object("Imei", imei, "Telefono", user.get("phone"), "tel_cnombre", user.get("name"),
                "CuentaId", user.get("CuentaId"), "GrupoId", user.get("GrupoId"), "tel_idKey", "tel-" + imei,
                "usu_iid", text(user, Store.ID), "usu_iidcuenta", text(user, "CuentaId"), "usu_idKey", "usu-" + text(user, Store.ID)));
    }

    private static JsonObject accountOf(BackendServer server, Request request) {
        JsonObject user = server.requireUser(request);
        JsonObject account = server.store.get("accounts", text(user, "CuentaId"));
        if (account == null) {
            throw new Response.Failure(Response.notFound());
        }
        return account;
    }

    private static JsonElement member(JsonObject record, String key, JsonElement fallback) {
        return record.has(key) ? record.get(key) : fallback;
    }

    private static String text(JsonObject record, String key) {
        String value = Store.value(record, key);
        return value == null ? "" : value;
    }

    private static String digits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    /** {"k1": v1, ...}: values may be JSON elements, text, numbers or booleans. */
    static JsonObject object(Object... pairs) {
        JsonObject result = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            String key = (String) pairs[i];
            if (value instanceof JsonElement) {
                result.add(key, (JsonElement) value);
            } else if (value instanceof Number) {
                result.addProperty(key, (Number) value);
            } else if (value instanceof Boolean) {
                result.addProperty(key, (Boolean) value);
            } else if (value != null) {
                result.addProperty(key, value.toString());
            }
        }
        return result;
    }
}
