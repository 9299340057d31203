/*
 * The settings screen plus the static accessors the rest of the app reads. The switches start from
 * the stored SECURITY values. Both are written back together, and only when Accept is pressed; the
 * close button leaves without saving. isLockSet and isBiometricEnabled read the same keys the
 * screen writes.
 */
package com.renvatro.android.smartpanicsNG.features.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricManager
import androidx.fragment.app.Fragment
import com.renvatro.android.Security24.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication

/**
 * Security settings: lock the settings and the alarms with the account's PIN (asked by LockPrompt
 * where the account turns the lock on), and log in with the phone's biometrics. Kept in the shared
 * preferences file "SECURITY".
 */
class SeguridadFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_seguridad, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val lock = view.findViewById<SwitchCompat>(R.id.switchLock)!!
        val biometric = view.findViewById<SwitchCompat>(R.id.switchBiometric)!!
        lock.isChecked = isLockSet(requireContext())
        biometric.isChecked = prefs(requireContext()).getBoolean(BIOMETRIC, false)
        // On a phone without usable weak biometrics, the switch is disabled but still shows the
        // stored value.
        biometric.isEnabled = canUseBiometrics(requireContext())
        view.findViewById<View>(R.id.btnCerrar)!!.setOnClickListener { parentFragmentManager.popBackStack() }
        view.findViewById<View>(R.id.btnAccept)!!.setOnClickListener {
            // Turning the lock on needs a PIN in the user config. With a null or empty PIN, the
            // lock_no_pin toast shows, nothing is saved, and the screen stays open.
            val noPin = lock.isChecked && RenvaTroApplication.getUserConfig().pin.isNullOrEmpty()
            Toast.makeText(requireContext(), if (noPin) R.string.lock_no_pin else R.string.lock_saved, Toast.LENGTH_SHORT).show()
            if (!noPin) {
                prefs(requireContext()).edit().putBoolean(LOCK, lock.isChecked).putBoolean(BIOMETRIC, biometric.isChecked).apply()
                parentFragmentManager.popBackStack()
            }
        }
    }

    companion object {
        private const val LOCK = "LOCK"
        private const val BIOMETRIC = "BIOMETRIC"

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences("SECURITY", Context.MODE_PRIVATE)

        /**
         * BIOMETRIC_WEAK is met by weak or strong biometrics, and any other status, such as none
         * enrolled, counts as unavailable. Because isBiometricEnabled also checks this, a stored
         * true reads as off on a phone that can no longer authenticate.
         */
        private fun canUseBiometrics(context: Context): Boolean =
            BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

        /** The user turned the PIN lock on. */
        fun isLockSet(context: Context): Boolean = prefs(context).getBoolean(LOCK, false)

        /** The user chose biometric login and the phone can do it. */
        fun isBiometricEnabled(context: Context): Boolean =
            prefs(context).getBoolean(BIOMETRIC, false) && canUseBiometrics(context)
    }
}
