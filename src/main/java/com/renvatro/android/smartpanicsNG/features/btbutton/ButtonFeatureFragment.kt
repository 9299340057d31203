/*
 * Hosts the list of nearby buttons in a child container and swaps the panel's child page when a
 * BeaconEvent arrives on EventBus. Scanning runs only between onResume and onPause, and the bus
 * subscription only between onStart and onStop, so selections arrive only while the screen is
 * visible. A choice made while Bluetooth initializes stores the button as not yet configured and
 * starts ValrtService in the foreground to connect. It then shows the link page for the stored
 * button type.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.ui.panic.BluetoothLinkFragment
import app.ui.panic.ButtonListFragment
import app.ui.panic.SyncFailedFragment
import bluetooth.BluetoothConnector
import com.renvatro.android.Security24.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import events.BeaconEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import prefs.BtPreferences

/**
 * The V.ALRT / beacon button screen: the buttons found nearby (ButtonListFragment) and, over them,
 * the pairing panel for the chosen one: the link page (its first press confirms it), or the
 * sync-failed page while Bluetooth is off.
 */
class ButtonFeatureFragment : Fragment() {

    private lateinit var panel: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_button_feature, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        panel = view.findViewById(R.id.btPanel)!!
        view.findViewById<View>(R.id.btnCerrar)!!.setOnClickListener { parentFragmentManager.popBackStack() }
        // Runs only on a fresh start: after recreation the child manager restores the list itself,
        // and replacing it again would discard its state.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.buttonListContainer, ButtonListFragment.Companion.newInstance()).commit()
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    /** Looks for buttons while shown (the list, started before, hears what is found). */
    override fun onResume() {
        super.onResume()
        BluetoothConnector.getInstance(requireContext()).scan()
    }

    override fun onPause() {
        BluetoothConnector.getInstance(requireContext()).stopScan()
        super.onPause()
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    /** A button was chosen in the list: link it, or show why it can't be. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBeaconSelected(event: BeaconEvent) {
        val context = requireContext()
        val page = if (BluetoothConnector.getInstance(context).initialize()) {
            // While the button is unconfigured, FlicButtonService.onPress turns presses into the
            // "PANIC_BUTTON_CLIKED" local broadcast instead of opening the alarm.
            BtPreferences.setConfigured(false)
            BtPreferences.setButtonId(event.beacon.address)
            BtPreferences.setButtonAddress(event.beacon.address)
            // A foreground start obliges ValrtService to call startForeground promptly, which it
            // does first thing through showOngoing.
            ContextCompat.startForegroundService(context, Intent(context, ValrtService::class.java))
            BluetoothLinkFragment.Companion.newInstance(RenvaTroApplication.getSettings().btButtonType)
        } else {
            SyncFailedFragment.Companion.newInstance()
        }
        childFragmentManager.beginTransaction().replace(R.id.btPanel, page).commit()
    }

    fun showPanel() {
        panel.visibility = View.VISIBLE
    }

    fun hidePanel() {
        panel.visibility = View.GONE
    }

    companion object {
        val tag: String = ButtonFeatureFragment::class.java.simpleName
    }
}
