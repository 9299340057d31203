/*
 * Builds a Credentials body for a fixed name and phone after setting the dealer in AppState, then
 * parses its toString output as a JSON object. It checks every field against the device's Build
 * values, the IMEI from DeviceUtils and fixed app constants.
 */
package app.login;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceUtils;
import state.AppState;

/** The login body describes the device and the app and carries the name and phone. */
@RunWith(RobolectricTestRunner.class)
public class LoginBodyTest {

    @Test
    public void bodyHasTheDeviceAppAndUserFields() {
        // Set before the body is built, so the Dealer field has a known value to compare against.
        AppState.setDealer("Seguridad Demo");
        // The assertions rely on Credentials.toString producing JSON text; parsing fails the test
        // if it is not an object.
        JsonObject body = JsonParser.parseString(new Credentials("Ana Pérez", "1155550000").toString()).getAsJsonObject();

        assertEquals(DeviceUtils.getImei(RuntimeEnvironment.getApplication()), body.get("Imei").getAsString());
        assertEquals(Build.MANUFACTURER, body.get("Marca").getAsString());
        assertEquals(Build.MODEL, body.get("Modelo").getAsString());
        assertEquals("ANDROID", body.get("Tipo").getAsString());
        assertEquals(Build.VERSION.RELEASE, body.get("Version").getAsString());
        assertEquals(3, body.get("ConfigVersion").getAsInt());
        // The push token key must be present even when its value is empty, because get on a
        // missing key returns null and getAsString would then throw.
        assertEquals("", body.get("pushToken").getAsString());
        assertEquals("24.10.08", body.get("AppVersion").getAsString());
        assertEquals("Seguridad Demo", body.get("Dealer").getAsString());
        assertEquals(1, body.get("AppType").getAsInt());
        assertEquals("Ana Pérez", body.get("Nombre").getAsString());
        assertEquals("1155550000", body.get("Telefono").getAsString());
    }
}
