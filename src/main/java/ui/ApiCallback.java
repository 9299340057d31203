/*
 * A callback for asynchronous results whose value methods forward to one another by default.
 */
package ui;

/**
 * Result of an asynchronous call. Tasks deliver onNext then onComplete, or onError. The value
 * methods chain (onNext, onSuccess, onResult), so an implementation overrides whichever one it names.
 */
public interface ApiCallback<T> {

    /**
     * An override of onNext that does not call onSuccess skips both onSuccess and onResult.
     */
    default void onNext(T value) {
        onSuccess(value);
    }

    default void onSuccess(T value) {
        onResult(value);
    }

    default void onResult(T value) {
    }

    default void onError(Throwable error) {
    }

    default void onComplete() {
    }
}
