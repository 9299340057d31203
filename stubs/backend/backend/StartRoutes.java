// Stand-in for the monitoring company's server: the account's phone rows Home reads and the link of a user's picture.
package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * GET /rest/search/smartpaniccuenta lists the phones of the token's account (each with its user's
 * ids and picture name; "filter" by GrupoId/CuentaId, "limit"); PUT /Rest/Usuario/{usu_idKey}
 * stores the picture name ("usu_cimagen") on that user.
 */
public class StartRoutes implements Routes {

    @Override
    public void register(BackendServer server) {
        Store store = server.store;
        server.on("GET", "/rest/search/smartpaniccuenta", request -> {
            JsonObject caller = server.requireUser(request);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject phone : store.where("smartpaniccuenta", "CuentaId", Store.value(caller, "CuentaId"))) {
                for (JsonObject user : store.where("users", "phone", Store.value(phone, "Telefono"))) {
                    phone.addProperty("usu_iid", Store.value(user, Store.ID));
                    phone.addProperty("usu_iidcuenta", Store.value(user, "CuentaId"));
                    phone.addProperty("usu_idKey", "usu-" + Store.value(user, Store.ID));
                    phone.addProperty("usu_cimagen", user.has("image") ? Store.value(user, "image") : "");
                }
                rows.add(phone);
            }
            return Response.json(request.page(rows));
        });
        server.on("PUT", "/Rest/Usuario/usu-(\\d+)", request -> {
            server.requireUser(request);
            JsonObject changes = new JsonObject();
            changes.addProperty("image", Store.value(request.json(), "usu_cimagen"));
            if (store.update("users", request.group(1), changes) == null) {
                return Response.notFound();
            }
            return Response.json(LoginRoutes.object("success", true));
        });
    }
}
