/*
 * Adds account and group ids to the base credentials. Through the Gson annotations they are
 * serialised under the names CuentaId and GrupoId.
 */
package request;

import com.google.gson.annotations.SerializedName;

import app.login.Credentials;

/** Login body for a phone enrolled into a given account and group (from a QR code). */
public class AccountCredentials extends Credentials {

    @SerializedName("CuentaId")
    private final String accountId;

    @SerializedName("GrupoId")
    private final String groupId;

    /**
     * The ids arrive as text, e.g. the "100" and "5" of a scanned code.
     */
    public AccountCredentials(String name, String phone, String accountId, String groupId) {
        super(name, phone);
        this.accountId = accountId;
        this.groupId = groupId;
    }
}
