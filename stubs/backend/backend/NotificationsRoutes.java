// Stand-in for the monitoring company's server: inbox, polls, chats, "I am here" events and technical service.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;

/**
 * The phone's lists are found through its row in "smartpaniccuenta" (spid): inbox messages and chats
 * by its Telefono, "I am here" events by its GrupoId; polls by the phone's IMEI (enr_eprcuser). An
 * "I am here" event's files are those the store holds under the names its paths end with. A
 * technical service requested from the phone becomes a ticket of the account ("servtec").
 */
public class NotificationsRoutes implements Routes {

    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("GET", "/rest/search/getSmartpanicChats", request -> {
            List<JsonObject> rows = store.where("chats", "Telefono", phone(server, request));
            if (request.param("status") != null) {
                rows.removeIf(row -> !request.param("status").equals(Store.value(row, "status")));
            }
            return Response.json(request.page(rows));
        });
        server.on("GET", "/rest/search/getSmartpanicMensajes", request ->
                Response.json(request.page(store.where("inbox", "Telefono", phone(server, request)))));
        server.on("PUT", "/rest/smartpanicmensaje/(\\d+)", request -> {
            server.requireUser(request);
            JsonObject row = store.update("inbox", request.group(1), request.json());
            return row == null ? Response.notFound() : Response.json(row);
        });
        server.on("DELETE", "/rest/smartpanicmensaje/(\\d+)", request -> {
            server.requireUser(request);
            return store.delete("inbox", request.group(1)) ? Response.json(LoginRoutes.object("success", true)) : Response.notFound();
        });
        server.on("POST", "/rest/search/enrollment", request -> {
            server.requireUser(request);
            JsonObject form = form(request.body);
            JsonArray items = new JsonArray();
            for (JsonObject row : store.where("enrollments", "enr_eprcuser", Store.value(form, "enr_eprcuser"))) {
                if (String.valueOf(Store.value(form, "enr_estado")).equals(Store.value(row, "enr_estado"))) {
                    items.add(LoginRoutes.object("id", row.get(Store.ID), "title", row.get("title"), "date", row.get("date")));
                }
            }
            return Response.json(LoginRoutes.object("count", items.size(), "items", items));
        });
        server.on("GET", "/handler/EncuestaHTML", request -> {
            server.requireUser(request);
            JsonObject poll = store.get("enrollments", request.param("Id"));
            if (poll == null || !Store.value(poll, "enr_eprcuser").equals(request.param("imei"))) {
                return Response.notFound();
            }
            return new Response(200, "<html><body><h1>" + Store.value(poll, "title") + "</h1><p>" + Store.value(poll, "question")
                    + "</p></body></html>", "text/html; charset=utf-8");
        });
        server.on("GET", "/rest/search/getSmartpanicEstoyAqui", request -> {
            List<JsonObject> rows = store.where("iamhere", "GrupoId", Store.value(device(server, request), "GrupoId"));
            rows.sort(Comparator.comparing((JsonObject row) -> Store.value(row, "date")).reversed());
            return Response.json(request.page(rows));
        });
        server.on("GET", "/rest/search/getEstoyAquiDetalle", request -> {
            JsonObject user = server.requireUser(request);
            JsonArray rows = new JsonArray();
            for (JsonObject row : store.where("iamhere", "eventId", request.param("rec_iid"))) {
                if (Store.value(row, "GrupoId").equals(Store.value(user, "GrupoId"))) {
                    rows.add(row);
                }
            }
            return Response.json(LoginRoutes.object("total", rows.size(), "rows", rows));
        });
        server.on("GET", "/Gallery/EstoyAqui/(\\d+)/([^/]+)", request -> {
            for (JsonObject row : store.where("iamhere", "eventId", request.group(1))) {
                if (row.toString().contains("\"" + request.path + "\"")) {
                    return Response.file(request.group(2), store.file(request.group(2)));
                }
            }
            return Response.notFound();
        });
        server.on("GET", "/rest/search/t_tiposervicio", request -> {
            server.requireUser(request);
            return Response.json(request.page(store, "tiposervicio"));
        });
        server.on("GET", "/rest/search/sertecCreaDesdeSp", request -> {
            JsonObject user = server.requireUser(request);
            if (store.where("tiposervicio", "tip_idKey", request.param("tip_idKey")).isEmpty()
                    || store.get("smartpaniccuenta", request.param("tel_iid")) == null) {
                return Response.text(400, "Unknown service or phone");
            }
            String now = LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            JsonObject created = store.insert("servtec", LoginRoutes.object("CuentaId", Long.valueOf(request.param("stc_iid_cuenta")),
                    "estado", "1", "descripcion", request.param("stc_mobservaciones"), "fechaAlta", now,
                    "fechaFinalizacion", "1900-01-01T00:00:00", "fechaModificacion", now, "tel_iid", request.param("tel_iid"),
                    "tip_idKey", request.param("tip_idKey"), "stc_ccontacto", request.param("stc_ccontacto"), "usu_iid", user.get(Store.ID)));
            created = store.update("servtec", Store.value(created, Store.ID), LoginRoutes.object("id", Store.value(created, Store.ID)));
            JsonArray rows = new JsonArray();
            rows.add(created);
            return Response.json(LoginRoutes.object("total", 1, "rows", rows));
        });
        server.on("GET", "/rest/search/sertecCuentas", request -> {
            JsonObject account = store.get("accounts", Store.value(server.requireUser(request), "CuentaId"));
            List<JsonObject> rows = store.where("sertec_accounts", "DealerId", Store.value(account, "DealerId"));
            rows.removeIf(row -> !String.valueOf(request.param("tipo")).equals(Store.value(row, "tipo")));
            return Response.json(request.page(rows));
        });
    }

    /** The calling phone's row (query "spid"), for a valid token. */
    private static JsonObject device(BackendServer server, Request request) {
        server.requireUser(request);
        JsonObject device = server.store.get("smartpaniccuenta", request.param("spid"));
        if (device == null) {
            throw new Response.Failure(Response.notFound());
        }
        return device;
    }

    private static String phone(BackendServer server, Request request) {
        return Store.value(device(server, request), "Telefono");
    }

    /** An application/x-www-form-urlencoded body as an object of texts. */
    private static JsonObject form(String body) {
        JsonObject fields = new JsonObject();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }
}
