/*
 * Builds one row of the account phone table for the group tests. The row has an Imei derived from
 * the push token, account 100, group "5", the token and platform, and a Config JSON string
 * carrying groupEnabled.
 */
package com.renvatro.android.smartpanicsNG.features.talerts;

import com.google.gson.JsonObject;

/** A phone of the user's group as the account's phone list holds it. */
final class GroupPhones {
    static JsonObject phone(String name, String token, String type, int groupEnabled) {
        JsonObject row = new JsonObject();
        row.addProperty("Imei", "imei-" + token);
        row.addProperty("tel_cnombre", name);
        row.addProperty("CuentaId", 100);
        row.addProperty("GrupoId", "5");
        row.addProperty("pushToken", token);
        row.addProperty("Tipo", type);
        // Config is stored as a JSON string, which a caller can overwrite with unreadable text to
        // make parsing fail.
        row.addProperty("Config", "{\"groupEnabled\":" + groupEnabled + "}");
        return row;
    }
}
