/*
 * Lets the user pick a destination by panning a Google map under a fixed marker image, then sends
 * that destination, with a route estimate, to the application as a tracking event. When the camera
 * settles, the map centre becomes markerPosition. The address for that point is resolved, and a
 * route is requested from the device location, which arrives as onEstimateResult. The accept
 * button is enabled once an address or estimate is in hand, and a long press dispatches the
 * bundle. The shared state is markerPosition, currentAddress and the distance/duration pair, where
 * -1 means no usable estimate. A typed-address search with autocomplete and a favorites panel
 * (save, rename, delete, jump) both work by moving the camera and letting the idle listener redo
 * the lookup.
 */
package com.renvatro.android.smartpanicsNG.features.alarmonmyway

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import base.BaseActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.renvatro.android.Security24.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.domain.DestinationAddress
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.AutocompleteResponse
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.Geometry
import com.renvatro.android.smartpanicsNG.features.common.searchaddress.address.Prediction
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import zg.ConfirmDialog
import favorites.FavoriteAddressAdapter
import app.device.AddressResolver
import app.device.CircleTransform
import geo.GeocodeRequest
import geo.PlaceSearch
import geo.RouteListener
import geo.RouteRequest
import com.jakewharton.picasso.OkHttp3Downloader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import markers.MarkerBitmapFactory
import network.HttpClientFactory
import predictions.PredictionsAdapter
import ui.ViewUtils
import ah.BitmapScaler
import ah.ImageUrlBuilder
import ah.LocationTracker
import java.util.Locale

/**
 * Acts as its own route listener, location listener, map callback and favorites-list listener, so
 * all asynchronous results come back into the methods below.
 */
class SelectAddressActivity : BaseActivity(), RouteListener, LocationTracker.Listener, OnMapReadyCallback,
    FavoriteAddressAdapter.Listener {

    /**
     * Device position from the first location fix. It is the route origin and the initial
     * coordinates in the dispatched bundle; while it is null both fall back to 0.0.
     */
    private var currentLatLng : LatLng? = null
    /**
     * Built in onCreate from the account id and user id, and downloaded into the marker image by
     * loadMarkerFrom.
     */
    private var profileImageUrl : String? = null
    /**
     * Set by the Picasso target after a load succeeds or fails, so loadMarkerFrom downloads the
     * image at most once after the first completed load.
     */
    private var iconLoaded = false
    /**
     * Point under the marker image, written by moveMarkerTo and by the camera-idle listener.
     * Reverse geocoding, route requests and saving a favorite all read it, so one of those writers
     * must run first or the lateinit read throws.
     */
    private lateinit var markerPosition : LatLng
    /**
     * Last non-null autocomplete response. Prediction clicks index its predictions by list
     * position, so it must match what predictionsAdapter shows.
     */
    private var autoCompleteResult : AutocompleteResponse? = null
    private lateinit var listViewPredictions : ListView
    /**
     * Created in onCreate before bindViews, because bindViews attaches it to listViewPredictions.
     */
    private lateinit var predictionsAdapter : PredictionsAdapter
    private var mapFragment : SupportMapFragment? = null
    /**
     * Null until onMapReady, so camera moves made before then are silently skipped by the safe
     * calls.
     */
    private var map : GoogleMap? = null
    private lateinit var mAddress : TextView
    private lateinit var mEstimate : TextView
    private lateinit var mBtnAccept : CardView
    private lateinit var btnVolver : CardView
    private lateinit var mBtnCenter : ImageView
    private lateinit var mViewLoading : RelativeLayout
    private lateinit var mTxtLoading : TextView
    private lateinit var mFavButton : ImageView
    /**
     * Image drawn over the map rather than a map marker; the camera centre is the selected point.
     */
    private lateinit var ivMarker : ImageView
    private lateinit var llContent : LinearLayout
    private lateinit var llFav : LinearLayout
    private lateinit var btnCerrar : ImageView//close add fav
    private lateinit var etNameFav : EditText
    private lateinit var tvAccept : TextView
    private lateinit var llBtnFav : LinearLayout//btn fav
    private lateinit var llFavOptions : LinearLayout
    private lateinit var llButtons : LinearLayout
    private lateinit var btnCerrarFavOptions : ImageView
    private lateinit var rvFav : RecyclerView //fav address list
    private lateinit var cvMapAddress : CardView
    private lateinit var cvInputAddress : CardView
    private lateinit var etInputAddress : AppCompatEditText

    /**
     * Created in onCreate. resetSelection asks it for a position, and it is stopped after the
     * first fix and in onDestroy.
     */
    private var locationTracker : LocationTracker? = null

    /**
     * bandera para saber si estoy editando el nombre de un
     * lugar guardado en favoritos.
     */
    private var editing = false

    /**
     * indice del lugar favorito para editar el nombre
     */
    private var indexFavPlace = 0

    /**
     * texto que se muestra a un usuario temporalmente
     */
    private var snackbar : Snackbar? = null

    /**
     * Resolved address of the current marker position, or null while unresolved. The heart button
     * only opens the save form when it is non-null.
     */
    private var currentAddress : String? = null

    private var currentRequest: GeocodeRequest? = null

    /**
     * Geocoder/Routes
     */
    private var currentRequestGeocode : RouteRequest? = null

    /**
     * Destination sent with the tracking event. Only the camera-idle listener sets it.
     */
    private var finalLatLng: LatLng? = null

    /**
     * Zoom used whenever code moves the camera to a specific point.
     */
    private val defaultZoom = 14.6f

    private var currentZoom = 14.6f

    /**
    * bandera para saber si se rsetean las cards (estimate, address)
     */
    private var isReset = true

    /**
     * guarda distancia de la ruta calculada
     */
    private var distance : Long = -1

    /**
     * guarda tiempo de la ruta en segundos.
     */
    private var duration : Long = -1

    /**
     * Display strings copied into the tracking bundle, filled from the last successful estimate.
     */
    private var distanceText = ""
    private var timeText = ""

    /** lugares favoritos del usuario */
    private var listFav : MutableList<DestinationAddress> = ArrayList()

    private var username: String = ""
    /**
     * Coordinates of the last favorite chosen from the list. The idle listener compares its
     * latitude with the camera centre to decide whether to show the heart button.
     */
    private var selectedLocation = LatLng(0.0, 0.0)

    /**
     * Latest text from the address box, read by the search coroutine when it runs.
     */
    private var addressQuery: String = ""
    private var lastQuery: String = ""

    /**
     * Job of the latest search launch, cancelled on every text change.
     */
    private var searchAddressJob: Job = Job()
    /**
     * Backing list handed to PredictionsAdapter; it shares its name with the search method below.
     */
    private val searchAddressOf = ArrayList<Prediction>()

    /**
     * Asks PlaceSearch for predictions. On a response it stores the query and the response and
     * shows the refreshed list; a null response shows a connection-error toast and leaves the old
     * predictions.
     */
    private fun searchAddressOf(query: String) {
        PlaceSearch.autocomplete(query) { response ->
            if (response != null) {
                lastQuery = query
                autoCompleteResult = response
                predictionsAdapter.updatePredictions(response.predictions)
                ViewUtils.show(listViewPredictions)
            } else {
                Toast.makeText(this, R.string.connection_error_android, Toast.LENGTH_LONG)
                    .show()

            }
        }
    }

    /**
     * Downloads the marker image from an URL and then refreshes the screen.
     *
     * @param url the URL of the marker image.
     */
    private fun loadMarkerFrom(url: String) {
        // Builds a fresh Picasso instance that downloads through the shared HTTP client. The image
        // bypasses the memory cache both ways, is cropped by CircleTransform and is delivered to
        // picassoTarget.
        if (!iconLoaded) {
            val builder = Picasso.Builder(this)
            builder.downloader(OkHttp3Downloader(HttpClientFactory.getClient()))
            val picasso = builder.build()

            picasso.load(url)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .transform(CircleTransform())
                    .into(picassoTarget)
        }
    }

    /**
     * Resets the current selection, along with all the values for the fields, estimate text and distances between the
     * markers.
     */
    private fun resetSelection() {
        // The loading overlay stays up until onLocationReceived hides it. The center button and
        // onResume call this; it clears any estimate and disables accept until a new result
        // arrives.
        setLoading(true)

        locationTracker!!.requestLocation()

        distance = -1
        duration = -1

        currentAddress = null

        mAddress.text = ""
        mEstimate.text = ""

        mBtnAccept.isEnabled = false
        mBtnAccept.setCardBackgroundColor(getColor(R.color.buttonDisabled))
    }


    /**
     * Reverse Geocode the marker to get the address
     */
    private fun reverseGeocodeMarker() {
        // Sends the marker coordinates as strings; the resolved text comes back to
        // applyReverseGeocodeResult.
        val lat = markerPosition.latitude
        val lng = markerPosition.longitude

        AddressResolver.resolve(
                lat.toString(),
                lng.toString()
            ) { address ->
            applyReverseGeocodeResult(address)
        }
    }

    /**
     * Switches back from the search box to the address card, then uses the resolved address.
     */
    private fun applyReverseGeocodeResult(address: String) {
        hideAddressInput()
        // "N/A" is the resolver's no-result value. A real address is shown and a route is
        // requested; accept stays disabled until onEstimateResult succeeds.
        if (address != "N/A") {
            mAddress.text = address

            currentAddress = address
            requestGeocodeRoute()
        } else {
            // Fallback through the platform Geocoder, asking for at most one result for the marker
            // point.
            val geocoder = Geocoder(this@SelectAddressActivity, Locale.getDefault())
            try {
                val addresses = geocoder.getFromLocation(
                    markerPosition.latitude,
                    markerPosition.longitude,
                    1
                )
                if (addresses != null && addresses.isNotEmpty()) {
                    currentAddress = addresses[0].getAddressLine(0)
                    mAddress.text = currentAddress
                    mEstimate.setText(R.string.loading)
                    // In this branch accept is enabled at once, without waiting for the route
                    // estimate. The long press still needs distance and duration set by a
                    // successful estimate.
                    requestGeocodeRoute()
                    mBtnAccept.isEnabled = true
                    mBtnAccept.setCardBackgroundColor(getColor(R.color.lockedColor))
                }else {
                    mAddress.text = ""
                    mBtnAccept.isEnabled = false
                    mBtnAccept.setCardBackgroundColor(getColor(R.color.buttonDisabled))
                }

            } catch (e: Exception) {
                e.printStackTrace()
                mAddress.text = ""
                mBtnAccept.isEnabled = false
                mBtnAccept.setCardBackgroundColor(getColor(R.color.buttonDisabled))
            }
        }
    }

    /**
     * Me traigo todos los lugres favoritos que guardo el usuario.
     */
    private fun refreshFavorites() {
        // Copies the application's stored favorites so that sorting and index lookups here don't
        // touch the stored list.
        val sg_app = RenvaTroApplication.getAppContext()
        listFav = sg_app.destinationAddressList.toMutableList()
        //ordenar lista
        if (listFav.size > 0) {
            // Case-insensitive name order: "casa", "Banco", "abuela" becomes abuela, Banco, casa.
            // List positions from the adapter refer to this sorted order.
            listFav.sortWith { first, second -> first.name.compareTo(second.name, ignoreCase = true) }
        } else {
            listFav.clear()
            //si no tengo fav no puedo mostrar la pantalla de lista de fav.
            if (llFavOptions.visibility == View.VISIBLE) {
                llFavOptions.visibility = View.GONE
                llContent.visibility = View.VISIBLE
                llButtons.visibility = View.VISIBLE
            }
        }
        // A new adapter on every refresh, so the list always shows the freshly sorted copy.
        val adapter = FavoriteAddressAdapter(listFav, this, this)
        rvFav.adapter = adapter //agrego lugres al recycler
    }

    private fun hideAddressInput() {
        ViewUtils.show(cvMapAddress)
        ViewUtils.hide(cvInputAddress)
        ViewUtils.hide(listViewPredictions)
        // Clearing the text also fires the address watcher, which hides the predictions for the
        // empty query.
        etInputAddress.setText(null)
    }

    private fun showAddressInput() {
        ViewUtils.hide(cvMapAddress)
        ViewUtils.show(cvInputAddress)
        etInputAddress.requestFocus()
        ViewUtils.showKeyboard(this)
    }

    /**
     * Any camera move ends in the idle listener from onMapReady, which reads the new centre and
     * resolves its address and route.
     */
    private fun moveCamera(latLng: LatLng, zoom: Float) {
        val cameraPosition= CameraUpdateFactory.newLatLngZoom(latLng,zoom)
        map?.moveCamera(cameraPosition)
    }

    /**
     * Hides the loading overlay and closes a permission snackbar if one is visible, because a fix
     * means location works.
     */
    override fun onLocationReceived(currentLocation: Location) {
        setLoading(false)

        if ( snackbar != null && snackbar!!.isShown) snackbar!!.dismiss()

        currentLatLng = LatLng(currentLocation.latitude, currentLocation.longitude)
        moveMarkerTo(currentLatLng!!.latitude, currentLatLng!!.longitude)

        // Stops after the first fix so later updates don't pull the map away from where the user
        // pans.
        locationTracker!!.stop()
    }

    /**
     * ConfirmDialog reports the choice as an untyped value that is cast to Boolean. On
     * confirmation the favorite is deleted by its stored id and the list is rebuilt.
     */
    private fun confirmDeleteFavorite(position: Int) {
        ConfirmDialog(
            this,
            null,
            getString(R.string.delete_favorite, listFav[position].name),
            true,
            null
        ) { confirmed ->
            if (confirmed as Boolean) {
                val sg_app = RenvaTroApplication.getAppContext()
                sg_app.deleteDestinationAddress(listFav[position].id)
                refreshFavorites()
            }
        }.show()
    }

    /**
     * Closes the favorites list and jumps to the chosen place. selectedLocation is recorded so the
     * idle listener keeps the heart hidden for a place that is already a favorite.
     */
    override fun onFavoriteSelected(position: Int) {
        llFavOptions.visibility = View.GONE
        llContent.visibility = View.VISIBLE
        llButtons.visibility = View.VISIBLE
        ViewUtils.makeInvisible(mFavButton)

        val latitude = listFav[position].latitude
        val longitude = listFav[position].longitude
        selectedLocation = LatLng(latitude.toDouble(), longitude.toDouble())

        moveMarkerTo(selectedLocation.latitude, selectedLocation.longitude)


        // Clears the previous estimate so a long press can't send old values while the new address
        // and route load.
        currentAddress = null
        mBtnAccept.isEnabled = false
        mBtnAccept.setCardBackgroundColor(getColor(R.color.buttonDisabled))

        distance = -1
        duration = -1

        mAddress.setText(R.string.loading)
        mEstimate.text = ""

    }

    /**
     * Route result. Status 0 means success; any other status resets distance and duration to -1
     * and shows a toast.
     */
    override fun onEstimateResult(status: Int, distance: Long, distanceText: String, duration: Long, estimatedTime: String?) {
        // 0 == OK
        if (status == 0) {
            mEstimate.text = ("${getString(R.string.estimated_time)} ${estimatedTime} (${distanceText})")
            timeText = ""
            //si es distinto de null se va a mostrar correctamente, sino se formatea
            val tiempo = estimatedTime
            if (tiempo != null) {
                timeText = "$tiempo"
            } else if (duration > 0) {
                val hora = (duration / 60).toString() + "m:" + (duration % 60) + "s"
                timeText = "$hora"
            }
            //asigno variables locales
            this.distanceText = distanceText
            this.distance = distance
            this.duration = duration

            //habilito componentes
            mBtnAccept.isEnabled = true
            mBtnAccept.setCardBackgroundColor(getColor(R.color.lockedColor))
            return
        } else {
            //valores locales para identificar si hubo exception
            this.distance = -1
            this.duration = -1
        }
        Toast.makeText(
            this, R.string.reverse_geocode_error_android,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Cancels any pending GeocodeRequest, then resolves the address again for the current
     * markerPosition.
     */
    fun resetInputPanel() {
        currentRequest?.cancel()
        reverseGeocodeMarker()
    }

    /**
     * Requests the route between the current position and the marker.
     */
    fun requestGeocodeRoute() {
        currentRequestGeocode?.cancel()

        currentRequestGeocode = RouteRequest(
            this,
            currentLatLng?.latitude ?: 0.0,
            currentLatLng?.longitude ?: 0.0,
            markerPosition.latitude,
            markerPosition.longitude)
        currentRequestGeocode!!.execute()
    }

    fun setLoading(isLoading: Boolean) {
        mViewLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    /**
     * Sets rename mode: the accept click reads editing and indexFavPlace to rename instead of
     * adding. Accept stays disabled until the name watcher sees text.
     */
    override fun onEditFavorite(position: Int) {
        editing = true
        indexFavPlace = position //guardo posición del lugar

        ViewUtils.hide(llFavOptions)
        ViewUtils.show(llFav)
        ViewUtils.show(llButtons)
        ViewUtils.hide(btnVolver)

        tvAccept.text = getString(R.string.accept)
        mBtnAccept.isEnabled = false
        mBtnAccept.setCardBackgroundColor(getColor(R.color.buttonDisabled))
    }

    override fun onDeleteFavorite(position: Int) {
        confirmDeleteFavorite(position)
    }

    /**
     * Keeps the map view invisible until moveMarkerTo reveals it, normally after the first
     * location fix.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mapFragment?.view?.let { ViewUtils.makeInvisible(it) }
        this.map = googleMap
        val settings: UiSettings? = map?.uiSettings
        settings?.setMapToolbarEnabled(false)
        // Registers the camera-idle listener only after 1000 ms. The delay runs in lifecycleScope,
        // so it is dropped if the activity is destroyed first.
        lifecycleScope.launch {
            delay(1000)
            map?.setOnCameraIdleListener {
                val target = map?.cameraPosition
                if (target != null) {
                    // Each settle makes the centre the new selection, both as markerPosition for
                    // lookups and as finalLatLng for the event bundle.
                    markerPosition = target.target
                    currentZoom = target.zoom
                    Log.d(
                        "Center changed",
                        target.target.latitude.toString() + " - " + target.target.longitude.toString()
                    )
                    finalLatLng = LatLng(target.target.latitude, target.target.longitude)

                    // Clears the previous estimate and disables accept until the new address and
                    // route results come back.
                    currentAddress = null
                    distance = -1
                    duration = -1

                    mAddress.setText(R.string.loading)
                    mEstimate.text = ""

                    mBtnAccept.isEnabled = false
                    mBtnAccept.setCardBackgroundColor(getColor(R.color.buttonDisabled))

                    resetInputPanel()

                    // Does nothing once iconLoaded is true.
                    loadMarkerFrom(profileImageUrl ?: "")


                    // Shows the heart when the centre latitude differs from the last chosen
                    // favorite.
                    if (target.target.latitude != selectedLocation.latitude) {
                        ViewUtils.show(mFavButton)

                    }

                }
            }

        }
        // Loads the favorites list once the map is ready.
        refreshFavorites()
    }


    /**
     * Reveals the map and marker image, then centres the camera on the point at default zoom.
     */
    private fun moveMarkerTo(lat: Double, lng: Double) {
        mapFragment?.view?.let { ViewUtils.show(it)  }
        ViewUtils.show(ivMarker)
        loadMarkerFrom(profileImageUrl ?: "")
        // Set before the camera move so lookups have a position even before the idle listener
        // runs.
        markerPosition = LatLng(lat, lng)
        moveCamera(LatLng(lat, lng), defaultZoom)
    }

    /**
     * Closes with the slide-down animation pair.
     */
    override fun onBackPressed() {
        finish()
        this.overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out)
    }

    /**
     * Binds every view; onCreate calls it after predictionsAdapter exists.
     */
    override fun bindViews() {
        mAddress = findViewById(R.id.textViewAddress)
        mEstimate = findViewById(R.id.textViewEstimate)
        mViewLoading = findViewById(R.id.view_loading_text)
        mTxtLoading = findViewById(R.id.view_loading_text_txt)
        mBtnCenter = findViewById(R.id.buttonCenter)
        mBtnAccept = findViewById(R.id.buttonAccept)
        btnVolver = findViewById(R.id.btnVolver)
        mFavButton = findViewById(R.id.favButton)
        ivMarker = findViewById(R.id.ivMarker)
        llContent = findViewById(R.id.llContent)
        llFav = findViewById(R.id.llFav)
        btnCerrar = findViewById(R.id.btnCerrar)
        etNameFav = findViewById(R.id.etNameFav)
        tvAccept = findViewById(R.id.tvAccept)
        llBtnFav = findViewById(R.id.llBtnFav)
        llFavOptions = findViewById(R.id.llFavOptions)
        llButtons = findViewById(R.id.llButtons)
        btnCerrarFavOptions = findViewById(R.id.btnCerrarFavOptions)
        rvFav = findViewById(R.id.rvFav)
        cvMapAddress = findViewById(R.id.cvMapAddress)
        cvInputAddress = findViewById(R.id.cvInputAddress)
        etInputAddress = findViewById(R.id.inputAddress)
        listViewPredictions = findViewById(R.id.listPredictions)
        // Needs predictionsAdapter already built in onCreate.
        listViewPredictions.adapter = predictionsAdapter

        val llBack = findViewById<LinearLayout>(R.id.llBackTitle)
        llBack.setBackgroundColor(RenvaTroApplication.getAppConfigData().primaryColor)

        mapFragment = supportFragmentManager
                .findFragmentById(R.id.selectAddressMap) as SupportMapFragment?
        mapFragment?.getMapAsync(this) //cargo mapa google

        //para hablitiar btn de guardar fav, el usuario debe ingresar un nombre.
        etNameFav.addTextChangedListener(object : TextWatcher {
            // While the name form is shown, accept is enabled only when the name has at least one
            // character.
            override fun afterTextChanged(editable: Editable) {
                val isEnableBtn = etNameFav.text.toString().isNotEmpty()
                mBtnAccept.setCardBackgroundColor(
                    getColor(if (!isEnableBtn) R.color.buttonDisabled else R.color.lockedColor)
                )
                mBtnAccept.isEnabled = isEnableBtn
            }

            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        })
        mBtnAccept.isEnabled = false

        mTxtLoading.setText(R.string.getting_location_android)

        // Tapping the address card replaces it with the search box and opens the keyboard.
        cvMapAddress.setOnClickListener {
            showAddressInput()
        }

        etInputAddress.addTextChangedListener(object : TextWatcher {
            // Each change cancels the job started for the previous text before launching a new
            // search.
            override fun afterTextChanged(s: Editable) {
                addressQuery = s.toString()
                searchAddressJob.cancel()
                // Whitespace-only input such as "   " hides the predictions instead of searching.
                if (addressQuery.isNotEmpty() && !addressQuery.isBlank()) {
                    // la búsqueda corre fuera del hilo principal
                    searchAddressJob = CoroutineScope(Dispatchers.IO).launch {
                        searchAddressOf(addressQuery)
                    }
                } else {
                    ViewUtils.hide(listViewPredictions)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        // Looks up the clicked prediction's place id in the last stored response and asks for its
        // coordinates. Only the camera moves; the idle listener then resolves the address and
        // route.
        listViewPredictions.setOnItemClickListener { _, _, position, _ ->

            PlaceSearch.getPlaceLocation(autoCompleteResult!!.predictions[position].placeId) { latLng ->
                if (latLng != null) {
                    hideAddressInput()
                    moveCamera(latLng, defaultZoom)
                }
            }
        }
    }

    /**
     * Handles the location settings result and the addresses returned by the search screens.
     */
    override fun onActivityResult(
        requestCode: Int, resultCode: Int,
        data: Intent?
    ) {
        // Re-requests a location when the location-settings dialog returns OK; a cancel is only
        // logged.
        super.onActivityResult(requestCode, resultCode, data)
        // Check the result of the location settings request.
        if (requestCode == LocationTracker.SETTINGS_REQUEST) {
            when (resultCode) {
                RESULT_OK -> {
                    Log.i(
                        LOG_TAG,
                        "User agreed to make required mCurrentLocation settings changes."
                    )
                    locationTracker!!.requestLocation()
                }
                RESULT_CANCELED -> {
                    Log.i(LOG_TAG, "User chose not to make required mCurrentLocation settings changes.")
                }
            }
        }

        //busqueda por poligono
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK) {
                try {
                    val location = Gson().fromJson(
                        data?.getStringExtra("GEOMETRY"),
                        Geometry::class.java
                    )
                    // A viewport fits the camera to its southwest and northeast corners with zero
                    // padding; otherwise the camera centres on the single point.
                    if (location.viewport != null) {
                        val northeast = LatLng(
                            location.viewport.northeast.latitude.toDouble(),
                            location.viewport.northeast.longitude.toDouble()
                        )
                        val southwest = LatLng(
                            location.viewport.southwest.latitude.toDouble(),
                            location.viewport.southwest.longitude.toDouble()
                        )
                        val bounds = LatLngBounds(southwest, northeast)
                        val cameraPosition= CameraUpdateFactory.newLatLngBounds(bounds, 0)
                        map ?.moveCamera(cameraPosition)
                    } else {
                        moveMarkerTo(
                            location.location.latitude.toDouble(),
                            location.location.longitude.toDouble()
                        )
                    }

                    // Clears the old estimate and hides the heart until the new spot's address and
                    // route arrive.
                    currentAddress = null
                    ViewUtils.makeInvisible(mFavButton)

                    mBtnAccept.isEnabled = false
                    mBtnAccept.setCardBackgroundColor(getColor(R.color.buttonDisabled))

                    distance = -1
                    duration = -1

                    mAddress.setText(R.string.loading)
                    mEstimate.text = ""


                } catch (e: java.lang.Exception) {
                }

            }
        }

        //busqueda por favorito
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                try {
                    val addressModel = Gson().fromJson(
                        data?.getStringExtra("DESTINATION_ADDRESS"),
                        DestinationAddress::class.java
                    )
                    moveMarkerTo(addressModel.latitude.toDouble(), addressModel.longitude.toDouble())

                    currentAddress = null
                    ViewUtils.makeInvisible(mFavButton)

                    mBtnAccept.isEnabled = false
                    mBtnAccept.setCardBackgroundColor(getColor(R.color.buttonDisabled))

                    distance = -1
                    duration = -1

                    mAddress.setText(R.string.loading)
                    mEstimate.text = ""

                } catch (e: java.lang.Exception) {
                }

            }
        }
    }

    /**
     * Order matters: the predictions adapter comes before bindViews, and the location tracker
     * before onResume calls resetSelection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)

        Log.d(LOG_TAG, "onCreate")
        setupBaseViews()

        // Bind views and set them up.
        predictionsAdapter = PredictionsAdapter(this, searchAddressOf, true)
        bindViews()
        bindClickListeners()
        locationTracker = LocationTracker(this, this, 3000L, false)

        // Name used in the marker image and the profile image URL. Both are ready before the first
        // location fix triggers a marker load.
        username = RenvaTroApplication.getmAppLoginResponse().smartPanic.nombre
        profileImageUrl = ImageUrlBuilder.build(
            RenvaTroApplication.getAppConfigData().accountId,
            RenvaTroApplication.userId
        )

    }

    /**
     * Wires the buttons. Accept has two roles: a long press dispatches the destination, and a
     * click saves or renames a favorite.
     */
    private fun bindClickListeners() {
        mBtnCenter.setOnClickListener {
            resetSelection()
        }

        mBtnAccept.setOnLongClickListener(View.OnLongClickListener {
            // Dispatches only when a route estimate succeeded; otherwise the long press is
            // consumed and nothing happens.
            if (distance != -1L && duration != -1L) {
                val seconds = duration
                // Converts seconds to rounded minutes: 5430 s gives 90.5, rounded to 91 min, and
                // 91/60 = 1 hour passes. 86370 s gives 1439.5, rounded to 1440, and 1440/60 = 24,
                // which is rejected with a toast.
                val time = Math.round(seconds.toFloat() / 60.0).toInt()
                if (time / 60 >= 24) {
                    Toast.makeText(this, R.string.less_than_1_day_android, Toast.LENGTH_LONG).show()
                    return@OnLongClickListener false
                }
                // Builds the tracking event: the address text, distance, display strings, origin
                // (or 0.0), destination and whole minutes. The application dispatches it, the
                // device vibrates for 500 ms and the screen closes.
                val bundle = Bundle()
                bundle.putString("EVENT", "DESTINATION_TRACKING")
                bundle.putBoolean(
                    "DESTINATION_TRACKING_ENABLED", true
                )

                bundle.putString("DESTINATION_TRACKING_ADDRESS", mAddress.text.toString())
                bundle.putLong("DESTINATION_TRACKING_DISTANCE", distance)
                bundle.putString("DESTINATION_TRACKING_DISTANCE_TEXT", distanceText)
                bundle.putString("DESTINATION_TRACKING_TIME_TEXT", timeText)

                bundle.putDouble("DESTINATION_TRACKING_INITIAL_LAT", if(currentLatLng != null) currentLatLng!!.latitude else 0.0)
                bundle.putDouble("DESTINATION_TRACKING_INITIAL_LONG", if(currentLatLng != null) currentLatLng!!.longitude else 0.0)

                bundle.putDouble(
                    "DESTINATION_TRACKING_FINAL_LAT",
                    finalLatLng!!.latitude
                )
                bundle.putDouble("DESTINATION_TRACKING_FINAL_LONG", if(finalLatLng != null) finalLatLng!!.longitude else 0.0)
                bundle.putInt("DESTINATION_TIME", time)
                RenvaTroApplication.getAppContext().dispatchEvent(bundle)
                val v = getSystemService(VIBRATOR_SERVICE) as Vibrator
                v.vibrate(500)
                this.finish()
                overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
            }
            true
        })

        mBtnAccept.setOnClickListener(View.OnClickListener {
            // With the name form visible, a click saves a new favorite or renames the one being
            // edited. Otherwise it shows a 1500 ms hint about the long press.
            if(llFav.isShown == true) {
                if (!editing) {
                    val listFavs =
                        RenvaTroApplication.getAppContext().destinationAddressList
                    //validacion addreess repetido
                    for (i_addressFav in listFavs.indices) {
                        if (listFavs[i_addressFav].name.trim { it <= ' ' }.equals(
                                etNameFav.text.toString().trim { it <= ' ' },
                                true
                            )
                        ) {
                            Toast.makeText(
                                this,
                                R.string.address_already_exists,
                                Toast.LENGTH_LONG
                            ).show()
                            return@OnClickListener  //solo correr si no existe
                        }
                    }
                    //get data from textfield name address
                    val favItem =
                        DestinationAddress(
                            0,
                            etNameFav.text.toString().trim { it <= ' ' },
                            markerPosition.longitude,
                            markerPosition.latitude,
                            currentAddress
                        )
                    // Stored through the application, then appended locally. refreshFavorites
                    // below rebuilds the local list from the stored one anyway.
                    RenvaTroApplication.getAppContext().addDestinationAddress(favItem)
                    listFav.add(favItem)
                    Toast.makeText(this, R.string.addresses_added, Toast.LENGTH_LONG).show()

                    mFavButton.visibility = View.INVISIBLE
                    llFav.visibility = View.GONE
                    llContent.visibility = View.VISIBLE
                    btnVolver.visibility = View.VISIBLE
                    tvAccept.text = getString(R.string.start_button)
                    etNameFav.setText("")
                    refreshFavorites()
                } else {
                    //editar nombre de favorito
                    val place = listFav[indexFavPlace]
                    place.name = etNameFav.text.toString().trim()
                    //guardo nuevo nombre
                    RenvaTroApplication.getAppContext().updateDestinationAddress(place)
                    refreshFavorites() //recargo lista
                    editing = false //finalizo edicion

                    //oculo botones de la lista
                    ViewUtils.hide(llFav)
                    ViewUtils.hide(llButtons)
                    ViewUtils.show(llFavOptions)
                    ViewUtils.show(btnVolver)

                    tvAccept.text = getString(R.string.start_button)
                    //limpio textfiel nombre
                    etNameFav.setText("")
                }
            } else {
                showTimedMessage(
                    getString(R.string.alert_keep_btn_press),
                    1500
                )
            }
        })

        //btn corazon, muestro formulario para guardar favorito
        mFavButton.setOnClickListener(View.OnClickListener { //ocultar botones
            // Opens the name form only when an address has been resolved for the current spot,
            // since that address is stored with the favorite.
            if (currentAddress != null) {
                llContent.visibility = View.GONE
                llFav.visibility = View.VISIBLE
                btnVolver.visibility = View.GONE

                mBtnAccept.isEnabled = false
                mBtnAccept.setCardBackgroundColor(getColor(R.color.buttonDisabled))

                tvAccept.text = getString(R.string.accept)
            }
        })

        //retono boton
        btnVolver.setOnClickListener {
            // Calls the base back handling directly, so the slide animation set in the overridden
            // onBackPressed is not applied here.
            super.onBackPressed()
        }

        //close add fav
        btnCerrar.setOnClickListener {
            // Closes the name form. A new save returns to the map panel and a rename returns to
            // the favorites list; either way accept ends enabled with the start label.
            ViewUtils.hide(llFav)
            if(!editing) {
                llContent.visibility = View.VISIBLE
                btnVolver.visibility = View.VISIBLE
                mBtnAccept.isEnabled = true
                mBtnAccept.setCardBackgroundColor(getColor(R.color.lockedColor))
            } else {
                editing = false //finalizo edicion

                ViewUtils.hide(llButtons)
                ViewUtils.show(llFavOptions)

                //limpio textfiel nombre
                etNameFav.setText("")
            }
            ViewUtils.show(btnVolver)

            tvAccept.text = getString(R.string.start_button)

            mBtnAccept.isEnabled = true
            mBtnAccept.setCardBackgroundColor(getColor(R.color.lockedColor))

        }

        llBtnFav.setOnClickListener {
        // Opens the favorites list only when something is stored; otherwise it shows an
        // informational dialog.
        if(listFav.size > 0){
            llContent.visibility = View.GONE
            llButtons.visibility = View.GONE
            llFavOptions.visibility = View.VISIBLE
        } else {
            ConfirmDialog(
                this,
                null,
                getString(R.string.no_addres_favorite_save),
                false,
                getString(R.string.ok_android)
            ) { }.show()
        }
        }
        // Leaves the favorites list and restores the map panel and buttons.
        btnCerrarFavOptions.setOnClickListener {
            llFavOptions.visibility = View.GONE
            llContent.visibility = View.VISIBLE
            llButtons.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops location updates so the tracker doesn't outlive the screen.
        locationTracker?.stop()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.i(LOG_TAG, "onRequestPermissionResult")
            // Empty results mean the permission prompt was interrupted. A grant starts the
            // tracker, and a denial shows a persistent snackbar whose action opens the app
            // settings.
            if (requestCode == LocationTracker.PERMISSION_REQUEST) {
                if (grantResults.isEmpty()) {
                    Log.i(LOG_TAG, "User interaction was cancelled.")
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationTracker!!.start()
                } else {
                    // Permission denied.
                    // Notify the user via a SnackBar that they have rejected a core permission for the
                    // app, which makes the Activity useless. We should ask them to provide the
                    // permission on the Settings output with a button to it.
                    showSnackbar(
                        R.string.permission_denied_android,
                        R.string.settings
                    ) {
                        openAppSettings()
                    }

                }
            }
        }


    /**
     * Settings dialog. Used to open a notification with a problem that needs the user
     * interaction. Also allows him to change the settings.
     * @param resId
     * @param actionId
     * @param listener
     */
    private fun showSnackbar(@StringRes resId: Int, @StringRes actionId: Int, listener: View.OnClickListener) {
        if (snackbar == null) {
            val rootView = findViewById<View>(android.R.id.content)
            snackbar = Snackbar.make(
                rootView,
                getString(resId),
                Snackbar.LENGTH_INDEFINITE
            )
            snackbar!!.setAction(getString(actionId), listener)
        }
        if (!snackbar!!.isShown) {
            snackbar!!.show()
        }
    }

    /**
     * isReset starts true, so the first resume resets and requests a location. openAppSettings
     * sets it again so that coming back from settings retries.
     */
    override fun onResume() {
        super.onResume()
        if (isReset) {
            resetSelection()
            isReset = false
        }
    }

    /**
     * Opens the system app-details screen for the package named in the URI, in a new task.
     */
    private fun openAppSettings() {
        isReset = true
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts(
            "package",
            "com.renvatro.android.Security24", null
        )
        intent.data = uri
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * Muestra un mensaje al usuario por unos segundos y luego desaparece el mensaje.
     */
    private fun showTimedMessage(msg: String?, millis: Int) {
        val view_snakbar = findViewById<View>(R.id.vieContentPage)
        val snackbar: Snackbar = Snackbar.make(view_snakbar, msg!!, Snackbar.LENGTH_INDEFINITE)
        snackbar.view.background = ContextCompat.getDrawable(
            findViewById<View>(R.id.vieContentPage).context,
            R.drawable.background_snackbar
        )
        snackbar.show()

        //desaparecer mensaje
        Handler().postDelayed({ dismissSnackbar(snackbar) },
            millis.toLong()
        )

    }

    /**
     * Oculta mensaje
     * @param snackbar
     */
    private fun dismissSnackbar(snackbar: Snackbar) {
        snackbar.dismiss()
    }

    /**
     * Picasso image load target,
     * used to customize the loaded image before setting it in the ImageView.
     */
    private val picassoTarget = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
            Log.d(LOG_TAG, "onBitmapLoaded: ")
            if (bitmap != null) {

                //Resize image
                val width = resources.displayMetrics.densityDpi * 105 / 480
                val height = resources.displayMetrics.densityDpi * 105 / 480

                val newBitmap = BitmapScaler.scale(bitmap, width, height)
                val defaultBitmap = MarkerBitmapFactory.createMarkerBitmap(
                    this@SelectAddressActivity, newBitmap, username
                )

                //Set image in ImageView.
                ivMarker.setImageBitmap(defaultBitmap)
            }
            // Set even when the bitmap is null, which ends further downloads.
            iconLoaded = true
        }

        // On failure the marker keeps the username-based image without a photo, and no further
        // downloads are tried.
        override fun onBitmapFailed(errorDrawable: Drawable?) {
            Log.d(LOG_TAG, "onBitmapFailed")
            val defaultBitmap = MarkerBitmapFactory.createMarkerBitmap(
                this@SelectAddressActivity, null, username
            )

            //Si falla la carga, se carga la imagen por default con las iniciales.
            ivMarker.setImageBitmap(defaultBitmap)
            iconLoaded = true
        }

        // Shows the username-based image while the download runs. iconLoaded is not set here, so
        // repeated calls before completion start new loads.
        override fun onPrepareLoad(placeHolderImgProfile: Drawable?) {
            val defaultBitmap = MarkerBitmapFactory.createMarkerBitmap(
                this@SelectAddressActivity, null, username
            )

            //Mientras se carga la imagen, se visualiza un placeholder con las iniciales.
            ivMarker.setImageBitmap(defaultBitmap)
        }
    }

    companion object {
        /**
         * Tag for this screen's log lines.
         */
        val LOG_TAG: String = SelectAddressActivity::class.java.simpleName
    }
}
