/*
 * Sends an HTTP POST, passing the caller's content type, body and token unchanged to RestRequest.
 */
package http;

import rest.ResponseCallback;
import rest.RestRequest;

/** HTTP POST of a body (see {@link RestRequest}). */
public class HttpPostRequest extends RestRequest {

    public HttpPostRequest(String url, String contentType, String body, String token, ResponseCallback callback) {
        super("POST", url, contentType, body, token, callback);
    }
}
