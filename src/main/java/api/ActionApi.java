/*
 * In ActionApiImpl, the callback gets the reply body through onSuccess when the request succeeds
 * and onError, with no body, otherwise.
 */
package api;

import callback.LogCallback;
import model.LoginResponse;

/**
 * The server's records that tie a Bluetooth button to a phone (IMEI) and to the alarm action it
 * sends. Replies reach the callback as JSON text: queries {"total":N,"rows":[{"Id","srb_button_uuid",
 * "srb_spimei","srb_action",...}]}, create/update the record with its "Id".
 */
public interface ActionApi {

    void queryByImei(LogCallback callback, LoginResponse.User user, int customerId, String imei, String name);

    void queryByUuid(LogCallback callback, LoginResponse.User user, int customerId, String uuid, String name);

    /**
     * Create and update take the server's host and port explicitly; queries build their address
     * from the base URL instead.
     */
    void createAction(LogCallback callback, String host, int port, String buttonAddress, String action, String buttonName,
                      String imei, String name);

    void updateAction(LogCallback callback, String host, int port, String actionId, String buttonAddress, String action,
                      String buttonName, String imei, String name);
}
