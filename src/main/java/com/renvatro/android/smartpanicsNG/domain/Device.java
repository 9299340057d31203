/*
 * Parses one account-search row into string identity fields and integer settings taken from the
 * nested Config object, keeping the raw row so it can be sent or parcelled again. parseJson must
 * succeed before getJson or setGroupEnabled have a row to work with. setGroupEnabled edits both
 * the field and the kept row. Parcelling carries only the row and the image name: the receiving
 * side re-parses the row and then restores the image name.
 */
package com.renvatro.android.smartpanicsNG.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of /rest/search/smartpaniccuenta: a phone enrolled in an account. The row is kept as sent
 * (getJson), the settings come from its "Config" field, itself a JSON object held in a string.
 */
public class Device implements Parcelable {
    /**
     * Raw row text, set only by a successful parse and null until then.
     */
    private String json;
    private String id, imei, nombre, telefono, tipo, pushToken, cuentaId, awccUser;
    private String usuiId, usuiIdCuenta, usuIdKey, usuiCodigo, usucImagen;
    /**
     * Read from Config with optInt: absent keys give 0 here, while the home-button values below
     * default to 1 instead.
     */
    private int groupEnabled, groupMax, trackingEnabled, trackingDistance, trackingTime;
    private int habilitarMultimedia, envioAudioAuto, envioVideoAuto;
    private int btnHomePanico, btnHomeAsistencia, btnHomeFuego, btnHomeEnCamino;

    public Device() {
    }

    /** False when the row lacks "Id" or "Imei" or its "Config" is not JSON. */
    public boolean parseJson(JSONObject row) {
        try {
            // getString throws when Id or Imei is missing, so the parse returns false.
            id = row.getString("Id");
            imei = row.getString("Imei");
            nombre = text(row, "tel_cnombre");
            telefono = text(row, "Telefono");
            tipo = text(row, "Tipo");
            pushToken = text(row, "pushToken");
            cuentaId = text(row, "CuentaId");
            awccUser = text(row, "AwccUser");
            usuiId = text(row, "usu_iid");
            usuiIdCuenta = text(row, "usu_iidcuenta");
            usuIdKey = text(row, "usu_idKey");
            usuiCodigo = text(row, "usu_icodigo");
            usucImagen = text(row, "usu_cimagen");
            // A missing, null or blank Config becomes an empty object, so every setting takes its
            // default.
            String config = text(row, "Config").trim();
            // Config text that is not JSON throws here; the fields assigned above keep their new
            // values while json keeps its previous one.
            JSONObject configJson = config.isEmpty() ? new JSONObject() : new JSONObject(config);
            // optInt also accepts numeric strings, so "1" in Config reads as 1.
            groupEnabled = configJson.optInt("groupEnabled");
            groupMax = configJson.optInt("groupMax");
            trackingEnabled = configJson.optInt("trackingEnabled");
            trackingDistance = configJson.optInt("trackingDistance");
            trackingTime = configJson.optInt("trackingTime");
            habilitarMultimedia = configJson.optInt("habilitarMultimedia");
            envioAudioAuto = configJson.optInt("envioAudioAuto");
            envioVideoAuto = configJson.optInt("envioVideoAuto");
            btnHomePanico = configJson.optInt("btnHomePanico", 1);
            btnHomeAsistencia = configJson.optInt("btnHomeAsistencia", 1);
            btnHomeFuego = configJson.optInt("btnHomeFuego", 1);
            btnHomeEnCamino = configJson.optInt("btnHomeEnCamino", 1);
            // Stored last, and only when everything above succeeded.
            json = row.toString();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static String text(JSONObject row, String key) {
        // isNull is true for a missing key and for JSON null, and both give ""; other values come
        // back as text through optString, e.g. 42 as "42".
        return row.isNull(key) ? "" : row.optString(key);
    }

    public String getJson() { return json; }

    /** Body of PUT /Rest/Usuario/{usuIdKey}: links the image name to the user. */
    public String getJsonLinkImageWithUser() {
        JSONObject body = new JSONObject();
        try {
            // Name is always empty. The three user fields come from the parsed row, or the image
            // name set later; org.json leaves out a key whose value is null.
            body.put("Name", "").put("usu_idKey", usuIdKey).put("usu_iid", usuiId).put("usu_cimagen", usucImagen);
        } catch (JSONException ignored) {
        }
        return body.toString();
    }

    public String getId() { return id; }
    public String getImei() { return imei; }
    public String getNombre() { return nombre; }
    public String getTelefono() { return telefono; }
    public String getTipo() { return tipo; }
    public String getPushToken() { return pushToken; }
    public String getCuentaId() { return cuentaId; }
    public String getAwccUser() { return awccUser; }
    public String getUsuiId() { return usuiId; }
    public String getUsuiIdCuenta() { return usuiIdCuenta; }
    public String getUsuIdKey() { return usuIdKey; }
    public String getUsuiCodigo() { return usuiCodigo; }
    public String getUsucImagen() { return usucImagen; }
    public void setUsucImagen(String usucImagen) { this.usucImagen = usucImagen; }
    public int getGroupEnabled() { return groupEnabled; }
    public int getGroupMax() { return groupMax; }
    public int getTrackingEnabled() { return trackingEnabled; }
    public int getTrackingDistance() { return trackingDistance; }
    public int getTrackingTime() { return trackingTime; }
    public int getHabilitarMultimedia() { return habilitarMultimedia; }
    public int getEnvioAudioAuto() { return envioAudioAuto; }
    public int getEnvioVideoAuto() { return envioVideoAuto; }
    public int getBtnHomePanico() { return btnHomePanico; }
    public int getBtnHomeAsistencia() { return btnHomeAsistencia; }
    public int getBtnHomeFuego() { return btnHomeFuego; }
    public int getBtnHomeEnCamino() { return btnHomeEnCamino; }

    /** Also written into the kept row's Config, so a later getJson carries it. */
    public void setGroupEnabled(int groupEnabled) {
        this.groupEnabled = groupEnabled;
        try {
            // Without a parsed row, or when it can't be read, only the field changes.
            JSONObject row = new JSONObject(json);
            // Config is re-read from the kept row, so the other settings in it are preserved.
            String config = text(row, "Config").trim();
            JSONObject configJson = config.isEmpty() ? new JSONObject() : new JSONObject(config);
            // Written back as a string inside the Config string, e.g. 1 becomes "1", which
            // parseJson's optInt reads as 1 again.
            row.put("Config", configJson.put("groupEnabled", "" + groupEnabled).toString());
            json = row.toString();
        } catch (JSONException | NullPointerException ignored) {
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (row, then image name) must match the read order in createFromParcel.
        out.writeString(json);
        out.writeString(usucImagen);
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            Device device = new Device();
            String row = in.readString();
            try {
                // A null row leaves the device unparsed, with every field empty or 0.
                if (row != null) device.parseJson(new JSONObject(row));
            } catch (JSONException ignored) {
            }
            // Read after parsing, so any value set through setUsucImagen overrides the row's image
            // name.
            device.usucImagen = in.readString();
            return device;
        }

        @Override
        public Device[] newArray(int size) { return new Device[size]; }
    };
}
