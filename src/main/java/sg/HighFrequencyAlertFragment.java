/*
 * Shows a one-button notice with the high-frequency alert text and an OK label, built as a
 * ConfirmDialog with no title, no cancel button and an empty click callback.
 */
package sg;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.renvatro.android.Security24.R;

import zg.ConfirmDialog;

public class HighFrequencyAlertFragment extends DialogFragment {

  /**
   * Kept public and empty so the fragment manager can recreate the dialog.
   */
  public HighFrequencyAlertFragment() {
  }

  public static HighFrequencyAlertFragment newInstance() {
    return new HighFrequencyAlertFragment();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final String title = null;
    final String message = getString(R.string.high_frequency_alert);
    final boolean hasCancelButton = false;
    final String okTitle = getString(R.string.ok_android);
    final ConfirmDialog dialog = new ConfirmDialog(requireContext(), title, message,
            hasCancelButton, okTitle, o -> {
    });
    return dialog;
  }
}
