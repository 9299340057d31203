/*
 * Shows a system authentication prompt titled with the security options string and reports the
 * result to a callback. When canAuthenticate() reports success, strong biometrics or the device
 * credential are allowed; otherwise weak biometrics or the device credential are allowed.
 */
package app.device;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;
import static androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import com.renvatro.android.Security24.R;

public class BiometricHelper {

    /**
     * Receives the prompt's final outcome. onError runs for any authentication error, including
     * the user cancelling the prompt.
     */
    public interface BiometricCallback {
        void onSuccess();

        void onError();
    }

    public static void showBiometricPrompt(FragmentActivity activity, BiometricCallback callback) {
        BiometricPrompt.PromptInfo.Builder promptInfoBuilder;

        if (BiometricManager.from(activity).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.security_options))
                    .setAllowedAuthenticators(BIOMETRIC_STRONG | DEVICE_CREDENTIAL);
        } else {
            promptInfoBuilder = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(activity.getString(R.string.security_options))
                    .setAllowedAuthenticators(BIOMETRIC_WEAK | DEVICE_CREDENTIAL);
        }

        BiometricPrompt.PromptInfo promptInfo = promptInfoBuilder.build();

        BiometricPrompt biometricPrompt = new BiometricPrompt(activity,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errCode, CharSequence errString) {
                        super.onAuthenticationError(errCode, errString);
                        callback.onError();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A rejected attempt is not reported and the prompt stays open for another
                        // try, so only success or an error reaches the callback.
                        super.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        callback.onSuccess();
                    }
                });

        // Returns right away; the callback runs later, on the activity's main thread.
        biometricPrompt.authenticate(promptInfo);
    }

}
