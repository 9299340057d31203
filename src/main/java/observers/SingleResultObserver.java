package observers;

import ui.ApiCallback;

/** Single-value observer name of {@link ApiCallback} (onSuccess, onError). */
public interface SingleResultObserver<T> extends ApiCallback<T> {
}
