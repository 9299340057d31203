/*
 * Sends an HTTP DELETE with no content type or body, using the token that tokenFor picks for the
 * given mode.
 */
package http;

import network.RequestMode;
import rest.ResponseCallback;
import rest.RestRequest;

/** HTTP DELETE (see {@link RestRequest}). */
public class DeleteRequest extends RestRequest {

    public DeleteRequest(String url, ResponseCallback callback, RequestMode mode) {
        super("DELETE", url, null, null, tokenFor(mode), callback);
    }
}
