/*
 * Login payload that adds the name and phone, under the server field names Nombre and Telefono, to
 * the fields inherited from LoginBody; toString serialises the whole object to JSON.
 */
package app.login;

import com.google.gson.annotations.SerializedName;

import json.JsonParser;

/** Login body: the device fields of LoginBody plus the name and phone (or account username and password). */
public class Credentials extends LoginBody {

    @SerializedName("Nombre")
    private final String name;

    @SerializedName("Telefono")
    private final String phone;

    public Credentials(String name, String phone) {
        this.name = name;
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /** The JSON sent to the server. */
    @Override
    public String toString() {
        return new JsonParser().toJson(this);
    }
}
