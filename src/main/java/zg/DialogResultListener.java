/*
 * One callback that carries a dialog's result as an untyped Object.
 */
package zg;

/** Result of a project dialog: ConfirmDialog passes Boolean.TRUE (accept) or Boolean.FALSE (cancel). */
public interface DialogResultListener {
    void onResult(Object result);
}
