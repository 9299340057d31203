/*
 * Builds the login request body describing this device and app build, and Gson writes each field
 * under its @SerializedName key. The constructor calls initialize, which fills every value once
 * from Build, DeviceUtils, stored preferences, AppState and fixed constants. toString exposes the
 * same values as text through describeFields.
 */
package app.login;

import android.os.Build;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.device.DeviceUtils;
import com.google.gson.annotations.SerializedName;
import state.AppState;

public class LoginBody {

    @SerializedName("Imei")
    private String imei;

    @SerializedName("Marca")
    private String brand;

    @SerializedName("Modelo")
    private String model;

    @SerializedName("Tipo")
    private String type;

    @SerializedName("Version")
    private String version;

    @SerializedName("ConfigVersion")
    private int configVersion;

    @SerializedName("pushToken")
    private String pushToken;

    @SerializedName("AppVersion")
    private String appVersion;

    /**
     * dealer has no getter, but Gson serializes fields directly, so it still appears in the JSON
     * as "Dealer".
     */
    @SerializedName("Dealer")
    private String dealer;

    @SerializedName("AppType")
    private int appType;

    public int getAppType() {
        return appType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public String getImei() {
        return imei;
    }

    public String getBrand() {
        return brand;
    }

    public String getModel() {
        return model;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getType() {
        return type;
    }

    public String getVersion() {
        return version;
    }

    /**
     * initialize is protected, so a subclass override runs from this constructor before the
     * subclass's own field initializers have run.
     */
    public LoginBody(){
        initialize();
    }

    /**
     * Each value is wrapped in single quotes, numbers included; dealer is not part of this text.
     */
    private String describeFields(){
        return  "tipo = '"+type+'\''+
                ",version = '"+version+'\''+
                ",modelo = '"+model+'\''+
                ",marca = '"+brand+'\''+
                ",configVersion = '"+configVersion+'\''+
                ",imei = '"+imei+'\''+
                ",pushToken = '"+pushToken+'\''+
                ",appType = '"+appType+'\''+
                ",appVersion = '"+appVersion+'\'';
    }

    protected void initialize() {
        imei = DeviceUtils.getImei(RenvaTroApplication.getAppContext());
        model = Build.MODEL;
        brand = Build.MANUFACTURER;
        version = Build.VERSION.RELEASE;
        type = "ANDROID";
        // configVersion, type, appVersion and appType are constants; the other fields are read
        // from the device, preferences and AppState at construction time.
        configVersion = 3;
        pushToken = RenvaTroApplication.getPreferences().getPushToken();
        appVersion = "24.10.08";
        dealer = AppState.getDealer();
        appType = 1;
    }

    @Override
    public String toString() {
        return "LoginBody{" + describeFields() + "}";
    }
}
