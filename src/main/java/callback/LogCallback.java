/*
 * Callback pair where onError must be implemented and onSuccess defaults to doing nothing.
 */
package callback;

/** Result of a button-action call: the reply text, or an error. */
public interface LogCallback {

    default void onSuccess(Object response) {
    }

    void onError();
}
