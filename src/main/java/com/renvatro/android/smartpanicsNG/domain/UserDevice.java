/*
 * Mutable holder for one group member's map data. Identity, phone, image name, last event and
 * position are set field by field by the caller, while groupEnabled comes only from parsing a JSON
 * config text. No setter checks its input, and both coordinates stay 0.0 until they are set.
 */
package com.renvatro.android.smartpanicsNG.domain;

import org.json.JSONException;
import org.json.JSONObject;

/** A group member shown on the environment map, filled from a smartpaniccuenta row. */
public class UserDevice {
    private String imgName, imei, tel, user, lastEvent;
    private double latitud, longitud;
    /**
     * Stays 0 until parseConfig runs, and then holds whatever integer the config carries, not only
     * 0 or 1.
     */
    private int groupEnabled;

    /** Reads "groupEnabled" from the row's Config text; blank or bad text leaves 0. */
    public void parseConfig(String config) {
        try {
            // optInt gives 0 when the key is missing and coerces numeric text, so
            // {"groupEnabled":"1"} yields 1 just as {"groupEnabled":1} does.
            groupEnabled = new JSONObject(config).optInt("groupEnabled");
        } catch (JSONException | NullPointerException e) {
            // Also overwrites any value from an earlier call, so the field always reflects the
            // latest config passed in.
            groupEnabled = 0;
        }
    }

    public int getGroupEnabled() { return groupEnabled; }
    public String getImgName() { return imgName; }
    public void setImgName(String imgName) { this.imgName = imgName; }
    public String getImei() { return imei; }
    public void setImei(String imei) { this.imei = imei; }
    public String getTel() { return tel; }
    public void setTel(String tel) { this.tel = tel; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public String getLastEvent() { return lastEvent; }
    public void setLastEvent(String lastEvent) { this.lastEvent = lastEvent; }
    public double getLatitud() { return latitud; }
    public void setLatitud(double latitud) { this.latitud = latitud; }
    public double getLongitud() { return longitud; }
    public void setLongitud(double longitud) { this.longitud = longitud; }
}
