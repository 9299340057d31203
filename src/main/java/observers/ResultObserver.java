package observers;

import ui.ApiCallback;

/** Observer name of {@link ApiCallback} (onNext, onError, onComplete). */
public interface ResultObserver<T> extends ApiCallback<T> {
}
