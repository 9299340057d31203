/*
 * Sends an HTTP PUT of the given body and content type.
 */
package http;

import network.RequestMode;
import rest.ResponseCallback;
import rest.RestRequest;

/** HTTP PUT of a body (see {@link RestRequest}). */
public class HttpPutRequest extends RestRequest {

    public HttpPutRequest(String url, String contentType, String body, String token, ResponseCallback callback) {
        super("PUT", url, contentType, body, token, callback);
    }

    /**
     * Same request, but the token is chosen by tokenFor for the mode instead of being passed in by
     * the caller.
     */
    public HttpPutRequest(String url, String contentType, String body, ResponseCallback callback, RequestMode mode) {
        super("PUT", url, contentType, body, tokenFor(mode), callback);
    }
}
