/*
 * Gates an action behind the app lock by choosing biometrics, a PIN dialog or nothing. The outcome
 * reaches the caller as onSuccess or onCancel on the given Callback.
 */
package app.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.renvatro.android.Security24.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The app lock asked before an alarm, the settings or a cancel: the biometric prompt when biometric
 * login is on, else the user's PIN (a wrong PIN keeps the dialog open). No PIN set: passes at once.
 */
public class LockPrompt {

    public interface Callback {
        default void onSuccess() { }

        default void onCancel() { }
    }

    public static void show(Activity activity, Callback callback) {
        // Biometrics need a FragmentActivity; a plain Activity falls through to the PIN check even
        // when biometric login is on.
        if ("true".equals(RenvaTroApplication.getAppSettings().getBiometricLogin()) && activity instanceof FragmentActivity) {
            BiometricHelper.showBiometricPrompt((FragmentActivity) activity, new BiometricHelper.BiometricCallback() {
                @Override
                public void onSuccess() { callback.onSuccess(); }

                @Override
                public void onError() { callback.onCancel(); }
            });
            return;
        }
        String pin = RenvaTroApplication.getUserConfig().getPin();
        if (pin == null || pin.isEmpty()) {
            callback.onSuccess();
            return;
        }
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The positive button gets a null listener here and the dialog is not cancelable, so only
        // the two buttons can close it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(R.string.lock_pin_title).setView(input)
                .setPositiveButton(R.string.accept, null)
                .setNegativeButton(R.string.cancel, (d, which) -> callback.onCancel())
                .setCancelable(false).create();
        dialog.show();
        // getButton only works after show, which is why this comes second; this listener replaces
        // the default, so a wrong PIN leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (pin.equals(input.getText().toString())) {
                dialog.dismiss();
                callback.onSuccess();
            } else {
                // Clears the entry and shows the error on the field; the user can retry until the
                // PIN matches or press Cancel.
                input.setText("");
                input.setError(activity.getString(R.string.lock_pin_wrong));
            }
        });
    }
}
