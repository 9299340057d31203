/*
 * Shows one group member's device inside a fragment and routes its four buttons to other screens
 * through GroupFragment.showFragment. onViewCreated reads the arguments before bindViews, because
 * the name, phone, admin star and group icon are all taken from item and url. onResume places a
 * fresh LocationFragment in flContent under the tag "ubicacionFragment", and toggleDetailPanel
 * later finds it by that tag to reset its filter and map. Through ParentScrollListener, the
 * embedded location fragment can stop or release the outer ScrollView's touch interception and
 * hide the position info row.
 */
package com.renvatro.android.smartpanicsNG.features.tgroup

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.renvatro.android.Security24.R
import com.renvatro.android.smartpanicsNG.domain.Device
import bf.FragmentNavigator as GroupFragment
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ng.ParentScrollListener
import app.geofence.GeofenceListFragment
import pg.LocationFragment
import app.settings.SettingsFragment2
import sg.TrackingSettingsFragment
import events.EventsFragment
import ui.ViewUtils

class GroupMemberActivity : Fragment(), ParentScrollListener {
    /**
     * These strings start as "" and are filled only when typeObject is not 1, so the child
     * fragments' bundles carry empty strings instead of null when they are not filled.
     */
    private var imei: String = ""
    private var name: String = ""
    private var accountId: String = ""
    private var userCode: String = ""
    private var id: String = ""
    private var itemName: String = ""
    private var pushToken: String = ""

    /**
     * An empty url selects the local group icon. A non-empty url is also passed on to the settings
     * and events fragments.
     */
    private var url: String = ""

    // UI
    private lateinit var labelName: TextView
    private lateinit var labelPhone: TextView
    private lateinit var ivGroup: ImageView
    private lateinit var ivAdmin: ImageView
    private lateinit var btnCerrar: ImageView
    private lateinit var btnEditar: LinearLayout
    private lateinit var btnEventos: LinearLayout
    private lateinit var btnControles: LinearLayout
    private lateinit var btnGeocerca: LinearLayout
    private lateinit var llTelefonoMiembro: LinearLayout
    /**
     * This field is nullable so that onDestroy can test it before reading its visibility.
     */
    private var llContent: LinearLayout? = null
    private lateinit var flContent: FrameLayout
    private lateinit var svParent: ScrollView
    private var llPositionInfo: LinearLayout? = null

    /**
     * The field starts at 0, but an argument bundle without TYPE_OBJECT yields 2. Only the value 1
     * changes behaviour, by skipping the copy of item's fields below.
     */
    private var typeObject = 0
    private var item: Device? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.group_member_activity, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When arguments exist, both DEVICE_OBJECT and URL must be present, or the !! operators
        // throw. With no arguments at all, item stays null and url stays "".
        arguments?.let {
            typeObject = it.getInt("TYPE_OBJECT", 2)
            item = it.getParcelable<Device>("DEVICE_OBJECT")!!
            url = it.getString("URL")!!
        }

        // With typeObject 1, item still fills the labels and icon and is passed to child
        // fragments, but the string fields below stay "".
        if(typeObject != 1) {
            item?.let {
                imei = it.imei ?: ""
                name = it.nombre
                accountId = it.cuentaId
                // A null usuiCodigo keeps userCode's current value, which is "" on the first view.
                userCode = it.usuiCodigo ?: userCode
                id = it.id
                itemName = it.nombre
                pushToken = it.pushToken
            }
        }

        bindViews(view)
    }

    @SuppressLint("HandlerLeak")
    protected fun bindViews(view: View) {
        labelName = view.findViewById(R.id.labelName)
        labelPhone = view.findViewById(R.id.labelPhone)
        ivGroup = view.findViewById(R.id.ivGroup)
        ivAdmin = view.findViewById(R.id.ivAdmin)
        btnCerrar = view.findViewById(R.id.btnCerrar)
        flContent = view.findViewById(R.id.flContent)
        btnEditar = view.findViewById(R.id.btnEditar)
        btnEventos = view.findViewById(R.id.btnEventos)
        btnControles = view.findViewById(R.id.btnControles)
        btnGeocerca = view.findViewById(R.id.btnGeocerca)
        llTelefonoMiembro = view.findViewById(R.id.llTelefonoMiembro)
        llContent = view.findViewById(R.id.llContenido)
        llPositionInfo = view.findViewById(R.id.llPositionInfo)
        svParent = view.findViewById(R.id.svParent)

        // The text "<>" is stripped from the name; for example "Ana<>" becomes "Ana". A null item
        // leaves the label text null.
        labelName.text = item?.run{
            nombre?.replace("<>", "")
        }
        labelPhone.text = item?.run {
            telefono
        }

        // The star is set for any value other than 1, including a null item.
        if (item?.run { groupEnabled == 1 } != true) {
            ivAdmin.setImageResource(R.drawable.star)
        }

        // Both Picasso caches are bypassed, so the icon is fetched again on every bind. On failure,
        // or with no URL, it falls back to the icon chosen by groupEnabled.
        if (url.isEmpty()) {
            ivGroup.setImageResource(getGroupIconResource())
        } else {
            Picasso.with(requireContext()).load(url).error(getGroupIconResource()).networkPolicy(NetworkPolicy.NO_CACHE ).memoryPolicy(MemoryPolicy.NO_CACHE).into(ivGroup)
        }

        bindClickListeners()
    }

    private fun bindClickListeners() {
        btnCerrar.setOnClickListener { toggleDetailPanel(it) }
        btnEditar.setOnClickListener { onEditClick(it) }
        btnEventos.setOnClickListener { onEventsClick(it) }
        btnControles.setOnClickListener { onControlsClick(it) }
        btnGeocerca.setOnClickListener { onGeofenceClick(it) }
    }

    /**
     * For example, groupEnabled 1 gives the building icon, while 0, any other value or a null item
     * gives the fleet icon.
     */
    private fun getGroupIconResource(): Int {
        return if (item?.groupEnabled == 1) {
            R.drawable.ic_device_group_building
        } else {
            R.drawable.ic_group_fleet_modal
        }
    }

    /**
     * The panel is treated as hidden when llContent or any ancestor is not visible. In that case
     * the panel is shown and the location fragment is reset to the last-position view. When the
     * panel is already showing, the back stack is popped instead.
     */
    private fun toggleDetailPanel(view: View?) {
        if (!llContent?.isShown!!) {
            llContent!!.visibility = View.VISIBLE
            llTelefonoMiembro.visibility = View.VISIBLE
            ivGroup.visibility = View.VISIBLE

            // This tag must match the one used in onResume. Before that transaction has run,
            // locationFragment is null and every call below is skipped.
            val locationFragment = parentFragmentManager.findFragmentByTag("ubicacionFragment") as LocationFragment?
            locationFragment?.applyFilter(
                1,
                -1,
                -1,
                getString(R.string.last_location_android)
            )
            // Data is reloaded and the map redrawn after the filter is applied, so both use the
            // last-location filter. The fragment is then undocked and its layout animated.
            locationFragment?.reloadData()
            locationFragment?.updateMap()
            locationFragment?.setDocked(false)
            locationFragment?.animateLayout()
            // Shows the expand icon, hides the date card and the filter bar, and checks
            // rbUltimaPos, in line with the filter applied above.
            locationFragment?.view?.findViewById<View>(R.id.iconExpand)?.visibility = View.VISIBLE
            locationFragment?.view?.findViewById<View>(R.id.cvLastDate)?.visibility = View.GONE
            locationFragment?.view?.findViewById<View>(R.id.fra_mov_lay_bar_filter)?.visibility = View.GONE
            locationFragment?.view?.findViewById<RadioGroup>(R.id.rgFiltro)?.check(R.id.rbUltimaPos)
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    /**
     * Each click builds a new target fragment, so every screen gets its arguments from the current
     * field values.
     */
    private fun onEditClick(view: View) {
        GroupFragment.showFragment(parentFragmentManager, createDetailFragment())
    }

    private fun onEventsClick(view: View) {
        GroupFragment.showFragment(parentFragmentManager, createEventsFragment())
    }

    private fun onControlsClick(view: View) {
        GroupFragment.showFragment(parentFragmentManager, createControlsFragment())
    }

    private fun onGeofenceClick(view: View) {
        GroupFragment.showFragment(parentFragmentManager, createGeofenceFragment())
    }

    private fun createDetailFragment(): Fragment {
        return SettingsFragment2.newInstance(item, url)
    }

    /**
     * The id, imei and pushToken values are "" here when typeObject was 1.
     */
    private fun createControlsFragment(): Fragment {
        val fragment = TrackingSettingsFragment()
        val data = Bundle().apply {
            putString(TrackingSettingsFragment.ID_USER_KEY, id)
            putString("IMEI", imei)
            putString("PUSH_TOKEN", pushToken)
        }
        fragment.arguments = data
        return fragment
    }

    private fun createGeofenceFragment(): Fragment {
        return GeofenceListFragment.newInstance(item)
    }

    /**
     * ID_USUARIO carries name, the device's nombre, not id. KEY_ADMIN_USER falls back to 0 when
     * item is null.
     */
    private fun createEventsFragment(): Fragment {
        val fragment = EventsFragment()
        Bundle().apply {
            putString("ID_CUENTA", accountId)
            putString("ID_USUARIO", name)
            putString("REC_IUSUARIO", userCode)
            putString(EventsFragment.KEY_USER_NAME, item?.nombre)
            putString(EventsFragment.KEY_USER_PHONE, item?.telefono)
            putInt(EventsFragment.KEY_ADMIN_USER,item?.groupEnabled ?: 0)
            putString(EventsFragment.KEY_URL, url)
        }.let { fragment.arguments = it }
        return fragment
    }

    /**
     * The device is passed under SMARTPANIC_OBJECT. Registering this fragment as the scroll
     * listener lets map gestures reach allowParentTouch, disallowParentTouch and hidePositionInfo.
     */
    private fun createLocationFragment(): Fragment {
        val fragment = LocationFragment()
        val args = Bundle().apply {
            putInt("TYPE_OBJECT", typeObject)
            putParcelable("SMARTPANIC_OBJECT", item)
            putString("IMEI", imei)
            putString("PUSH_TOKEN", pushToken)
        }
        fragment.arguments = args
        fragment.setScrollListener(this)
        return fragment
    }

    /**
     * Every resume replaces the location fragment with a new instance under the same tag, so
     * toggleDetailPanel always finds the newest one.
     */
    override fun onResume() {
        super.onResume()
        svParent.smoothScrollTo(0, 0)
        parentFragmentManager.beginTransaction()
            .replace(R.id.flContent, createLocationFragment(), "ubicacionFragment")
            .commit()

        // Request a new layout pass after a short delay
        lifecycleScope.launch {

            // The coroutine runs in the fragment's lifecycleScope, so it is cancelled if the
            // fragment is destroyed before the 1000 ms pass.
            delay(1000)
            svParent.requestLayout()
        }
    }

    /**
     * Passing false lets the ScrollView intercept touches again, so it can scroll.
     */
    override fun allowParentTouch() {
        // libera touch
        svParent.requestDisallowInterceptTouchEvent(false)
    }

    /**
     * Passing true keeps the ScrollView from taking over a gesture that the embedded map is
     * handling.
     */
    override fun disallowParentTouch() {
        // bloquea touch
        svParent.requestDisallowInterceptTouchEvent(true)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The parent's llButtons row is restored only if the detail panel was showing. The view is
        // already detached here, so its own visibility is read instead of isShown. The cast
        // requires the parent to be a GroupFragment.
        if(llContent != null && llContent?.visibility == View.VISIBLE) {
            val navigator = parentFragment as GroupFragment
            navigator.view?.findViewById<View>(R.id.llButtons)?.run {
                visibility = View.VISIBLE
            }
        }
    }

    /**
     * Does nothing when the llPositionInfo view was not found.
     */
    override fun hidePositionInfo() {
        llPositionInfo?.run {
            ViewUtils.hide(this)
        }
    }

    companion object
}
