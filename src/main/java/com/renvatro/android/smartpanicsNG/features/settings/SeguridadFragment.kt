package com.renvatro.android.smartpanicsNG.features.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.fragment.app.Fragment
import com.renvatro.android.Security24.R

/**
 * Security settings: a PIN (4 to 8 digits, typed twice) that locks the settings and the alarms,
 * and unlocking with the phone's biometrics. Kept in the shared preferences file "SECURITY".
 */
class SeguridadFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_seguridad, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val lock = view.findViewById<SwitchCompat>(R.id.switchLock)!!
        val pin = view.findViewById<EditText>(R.id.inputPin)!!
        val repeat = view.findViewById<EditText>(R.id.inputPinRepeat)!!
        val biometric = view.findViewById<SwitchCompat>(R.id.switchBiometric)!!
        lock.isChecked = isLockSet(requireContext())
        biometric.isChecked = prefs(requireContext()).getBoolean(BIOMETRIC, false)
        biometric.isEnabled = canUseBiometrics(requireContext())
        view.findViewById<View>(R.id.btnCerrar)!!.setOnClickListener { parentFragmentManager.popBackStack() }
        view.findViewById<View>(R.id.btnAccept)!!.setOnClickListener {
            val typed = pin.text.toString()
            val message = when {
                lock.isChecked && !typed.matches(Regex("\\d{4,8}")) -> R.string.lock_pin_invalid
                lock.isChecked && typed != repeat.text.toString() -> R.string.lock_pin_mismatch
                else -> R.string.lock_saved
            }
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
            if (message == R.string.lock_saved) {
                prefs(requireContext()).edit().putString(PIN, if (lock.isChecked) typed else "")
                    .putBoolean(BIOMETRIC, biometric.isChecked).apply()
                parentFragmentManager.popBackStack()
            }
        }
    }

    companion object {
        private const val PIN = "PIN"
        private const val BIOMETRIC = "BIOMETRIC"

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("SECURITY", Context.MODE_PRIVATE)

        private fun canUseBiometrics(context: Context): Boolean =
            BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

        /** A PIN is set: the lock applies where the account asks for it. */
        fun isLockSet(context: Context): Boolean = !prefs(context).getString(PIN, "").isNullOrEmpty()

        /** The user chose biometric unlocking and the phone can do it. */
        fun isBiometricEnabled(context: Context): Boolean =
            prefs(context).getBoolean(BIOMETRIC, false) && canUseBiometrics(context)

        fun isBiometricAvailable(context: Context): Boolean = isBiometricEnabled(context)

        /** The typed PIN is the one set here (for the lock prompt). */
        fun checkPin(context: Context, pin: String): Boolean = isLockSet(context) && prefs(context).getString(PIN, "") == pin
    }
}
