/*
 * Lets a test decide the outcome of the biometric prompt by writing a result or a user-cancel
 * error straight into the BiometricViewModel that is scoped to the activity. This stands in for a
 * real sensor. It is declared in the androidx.biometric package so that package-level members of
 * that library can be reached.
 */
package androidx.biometric;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

/** Test support: the user's answer to the biometric prompt an activity shows (the sensor is a device). */
public final class PromptAnswer {

    private PromptAnswer() {
    }

    public static void accept(FragmentActivity activity) {
        model(activity).setAuthenticationResult(new BiometricPrompt.AuthenticationResult(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    }

    public static void cancel(FragmentActivity activity) {
        model(activity).setAuthenticationError(new BiometricErrorData(BiometricPrompt.ERROR_USER_CANCELED, "cancel"));
    }

    /**
     * A ViewModelProvider scoped to the activity returns one instance per activity, so accept and
     * cancel both write to the same model.
     */
    private static BiometricViewModel model(FragmentActivity activity) {
        return new ViewModelProvider(activity).get(BiometricViewModel.class);
    }
}
