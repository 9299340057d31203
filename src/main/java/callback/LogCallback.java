package callback;

/** Result of a button-action call: the reply text, or an error. onSuccess and onResult are one member under two names. */
public interface LogCallback {

    default void onSuccess(Object response) {
        onResult(response);
    }

    default void onResult(Object response) {
    }

    void onError();
}
