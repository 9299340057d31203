/*
 * An alert dialog whose buttons report Boolean results through DialogResultListener; closing it
 * without a button calls the listener with nothing.
 */
package zg;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.renvatro.android.Security24.R;

/**
 * Yes/no dialog: the accept button (okText, or "Aceptar" when null) reports true, the cancel
 * button (only when showCancel) reports false. A null title shows none.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Context context, String title, String message, boolean showCancel, String okText,
                         DialogResultListener listener) {
        super(context);
        if (title != null) setTitle(title);
        setMessage(message);
        // The default label comes from R.string.dialog_ok.
        setButton(BUTTON_POSITIVE, okText != null ? okText : context.getString(R.string.dialog_ok),
                (dialog, which) -> listener.onResult(Boolean.TRUE));
        // Without the cancel button, the only result that can arrive is Boolean.TRUE.
        if (showCancel) {
            setButton(BUTTON_NEGATIVE, context.getString(R.string.dialog_cancel),
                    (dialog, which) -> listener.onResult(Boolean.FALSE));
        }
    }
}
