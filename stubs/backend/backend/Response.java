// Stand-in for the monitoring company's server: an HTTP reply.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.net.URLConnection;

public class Response {

    private static final Gson GSON = new Gson();
    public final int status;
    public final String body;
    public final String contentType;
    /** A binary body (an image, a recording); when set it is sent in place of body. */
    public byte[] data;

    public Response(int status, String body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }

    /** 200 with a JSON body (a Gson tree or any object Gson can write). */
    public static Response json(Object value) {
        return json(200, value);
    }

    public static Response json(int status, Object value) {
        String text = value instanceof JsonElement ? value.toString() : GSON.toJson(value);
        return new Response(status, text, "application/json; charset=utf-8");
    }

    public static Response text(int status, String text) {
        return new Response(status, text, "text/plain; charset=utf-8");
    }

    public static Response bytes(byte[] data, String contentType) {
        Response response = new Response(200, "", contentType);
        response.data = data;
        return response;
    }

    /** 200 with a held file's bytes (type from its name), or 404 without them. */
    public static Response file(String name, byte[] data) {
        String type = URLConnection.guessContentTypeFromName(name);
        return data == null ? notFound() : bytes(data, type == null ? "application/octet-stream" : type);
    }

    public static Response notFound() {
        return text(404, "Not found");
    }

    /** Thrown by a handler to end the request with this reply (e.g. 401 without a valid token). */
    public static class Failure extends RuntimeException {
        public final Response response;

        public Failure(Response response) {
            super(response.body);
            this.response = response;
        }
    }
}
