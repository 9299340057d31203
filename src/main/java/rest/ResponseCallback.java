/*
 * Each default forwards to the next, so a call to onResponse() reaches whichever of the three an
 * implementation overrides; the last one does nothing.
 */
package rest;

/**
 * Result of an HTTP request, on the main thread: success is a 2xx status; body is the reply text
 * (empty, never null, when there is none). The three names chain, so an implementation overrides one.
 */
public interface ResponseCallback {

    default void onResponse(boolean success, String body) {
        onRequestFinished(success, body);
    }

    default void onRequestFinished(boolean success, String body) {
        onResult(success, body);
    }

    /**
     * With none of the three overridden, the result is ignored.
     */
    default void onResult(boolean success, String body) {
    }
}
