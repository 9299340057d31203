/*
 * A confirmation dialog fragment that calls onDelete on its listener only when the user answers
 * positively. onAttach resolves the listener from the parent fragment first and from the hosting
 * context second, so the dialog works when shown from a fragment's child manager or from an
 * activity. onCreateDialog wraps a ConfirmDialog whose answer callback feeds handleAnswer.
 */
package inbox;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.renvatro.android.Security24.R;

import zg.ConfirmDialog;

public class ConfirmDeleteDialog extends DialogFragment {
    /**
     * Null until onAttach runs; handleAnswer depends on it being set by then.
     */
    OnDeleteListener listener;

    public interface OnDeleteListener {
        void onDelete();
    }

    private void handleAnswer(Object value) {
        // The answer must be a Boolean; false does nothing.
        if ((Boolean) value) {
            listener.onDelete();
        }
    }

    public static ConfirmDeleteDialog newInstance() {
        return new ConfirmDeleteDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returned as this fragment's dialog, so DialogFragment shows it, dismisses it and
        // recreates it across configuration changes.
        ConfirmDialog dialog = new ConfirmDialog(
            requireContext(),
            null,
            getString(R.string.archiving_message_question),
            true,
            getString(R.string.delete),
            v -> ConfirmDeleteDialog.this.handleAnswer(v)
        );
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Falls back to the attached context when the parent fragment provides no listener
            listener = (OnDeleteListener) getParentFragment();
            if (listener == null) listener = (OnDeleteListener) context;
        } catch (ClassCastException e) {
            // A non-null parent fragment that does not implement the interface fails here rather
            // than falling back to the context, and so does a context without it.
            throw new ClassCastException("Calling context must implement OnDeleteListener");
        }
    }
}
