// Stand-in for the monitoring company's server: the settings area (button-action records, mail, licence text).
package backend;

import com.google.gson.JsonObject;

/**
 * /rest/smartrelboton/: the records tying a Bluetooth button (srb_button_uuid) to a phone
 * (srb_spimei) and to the alarm it sends (srb_action), per account: GET lists them (filter, paging),
 * POST adds one, PUT /{id} changes one. POST /Rest/SmartMailProgram/ adds a mail to the account's mail
 * program ("destino", "asunto", "cuerpo"). GET /rest/smartpanic/license gives the dealer's licence text.
 */
public class SettingsRoutes implements Routes {

    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("GET", "/rest/smartrelboton/?", request -> {
            server.requireUser(request);
            return Response.json(request.page(store, "smartrelboton"));
        });
        server.on("POST", "/rest/smartrelboton/?", request -> {
            JsonObject record = request.json();
            record.addProperty("CuentaId", Store.value(server.requireUser(request), "CuentaId"));
            return Response.json(store.insert("smartrelboton", record));
        });
        server.on("PUT", "/rest/smartrelboton/(\\d+)", request -> {
            server.requireUser(request);
            JsonObject record = store.update("smartrelboton", request.group(1), request.json());
            return record == null ? Response.notFound() : Response.json(record);
        });
        server.on("POST", "/rest/smartmailprogram/?", request -> {
            JsonObject user = server.requireUser(request);
            JsonObject mail = request.json();
            if (Store.value(mail, "destino") == null || Store.value(mail, "destino").isEmpty()) {
                return Response.text(400, "destino vacío");
            }
            mail.addProperty("CuentaId", Store.value(user, "CuentaId"));
            return Response.json(store.insert("mailprogram", mail));
        });
        server.on("GET", "/rest/smartpanic/license", request -> {
            JsonObject account = store.get("accounts", Store.value(server.requireUser(request), "CuentaId"));
            JsonObject dealer = account == null ? null : store.get("dealers", Store.value(account, "DealerId"));
            return dealer == null ? Response.notFound() : Response.json(LoginRoutes.object("text", dealer.get("license")));
        });
    }
}
