package ui;

/** Listener name of {@link ApiCallback}. */
public interface ResultListener<T> extends ApiCallback<T> {
}
