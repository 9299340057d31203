/*
 * Shows one alert event's details: the message rendered as HTML, the date, the title, the
 * attachment buttons and the sender's location on a map. onViewCreated reads the fragment
 * arguments, builds an interactor and presenter for the event, binds the views and asks the
 * presenter to load; the presenter answers through the view methods that toggle loading, retry,
 * main content, media buttons and location. The map arrives asynchronously in onMapReady, which
 * hides it and notifies the presenter, and showLocation later draws the marker, the accuracy
 * circle and the camera position. The sender's avatar is fetched by a lazily built image loader
 * into a target that swaps the marker icon once the picture arrives, and that loader is shut down
 * in onDestroy.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere.iamheredetail

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.renvatro.android.Security24.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.AudioActivity
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.ImageViewActivity
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.MultimediaListActivity
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.multimedia.VideoPlayerActivity
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import extensions.hide
import extensions.show
import interactor.IamHereDetailInteractor
import markers.MarkerBitmapFactory
import model.IamHereEvent
import network.HttpClientFactory
import presentation.IamHerePresenter
import presentation.IamHereView
import app.device.CircleTransform
import executors.ExecutorProvider
import schedulers.IoScheduler
import ah.BitmapScaler
import ah.ImageUrlBuilder

/**
 * Detail screen for a single I-am-here alert.
 *
 * Displays the alert message, date and title, the media buttons (audio/video/image) and
 * the location on a map with the sender's marker and an accuracy circle.
 */
class IamHereDetailFragment : Fragment(), IamHereView, OnMapReadyCallback {

    /**
     * Log tag taken from the class's simple name.
     */
    private val tag: String = IamHereDetailFragment::class.java.simpleName

    private lateinit var presenter: IamHerePresenter
    private lateinit var mainLayout: RelativeLayout
    private lateinit var loadingLayout: RelativeLayout
    private lateinit var retryLayout: RelativeLayout
    private lateinit var messageWebView: WebView
    private lateinit var retryButton: AppCompatButton
    private lateinit var audioButton: ImageButton
    private lateinit var videoButton: ImageButton
    private lateinit var imageButton: ImageButton

    private lateinit var mapFragment: SupportMapFragment
    private lateinit var googleMap: GoogleMap
    private var userName: String = ""
    private var avatarUrl: String? = null
    /**
     * The marker currently on the map, kept so the avatar target can replace its icon after an
     * asynchronous download.
     */
    private var marker: Marker? = null
    /**
     * Avatar marker bitmap from the last successful download; once set, drawMarker uses it
     * directly instead of the initials icon and starts no new download.
     */
    private var markerBitmap: Bitmap? = null
    /**
     * Built on the first avatar request and then reused, so onDestroy shuts down at most one
     * loader; null means no download was ever started.
     */
    private var picasso: Picasso? = null
    private lateinit var messageText: String
    private lateinit var dateText: String
    private lateinit var titleText: String

    /**
     * True when the message argument is non-empty; bindViews reads it to decide whether the web
     * view is shown and filled, so it must be set before bindViews runs.
     */
    private var hasMessage: Boolean = false

    private lateinit var labelDate: TextView
    private lateinit var labelTitle: TextView
    private lateinit var locationText: TextView
    private lateinit var closeButton: ImageView
    private lateinit var iconCard: CardView
    private lateinit var iconImage: ImageView
    private lateinit var multiLayout: LinearLayout

    /**
     * Starting zoom; moveCamera overwrites it from the accuracy before every camera move.
     */
    private var zoomLevel: Float = 14.6f

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_eventos_estoy_aqui_detalle, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(tag, "onCreate")

        val event = arguments?.getParcelable<IamHereEvent>("EXTRA_EVENTO")

        if (activity is HomeActivity) {
            HomeActivity.refreshNotifBadge()
        }

        // Missing text arguments fall back to empty strings, so the lateinit text fields are
        // always initialized before bindViews reads them.
        messageText = arguments?.getString("EXTRA_MESSAGE") ?: ""
        dateText = arguments?.getString("EXTRA_DATE") ?: ""
        titleText = arguments?.getString("EXTRA_TITLE") ?: ""
        hasMessage = messageText.isNotEmpty()

        val schedulers = IoScheduler.get()
        val executors = ExecutorProvider.get()
        val interactor = IamHereDetailInteractor(schedulers, executors, event?.eventId!!)
        // The interactor is bound to this event's id, and the presenter receives the event itself.
        presenter = IamHerePresenter(interactor, event)

        // Views are bound before attach and load because the presenter reports its results through
        // view methods that touch these lateinit views.
        bindViews(view)
        presenter.attach(this)
        presenter.load()

        userName = RenvaTroApplication.getmAppLoginResponse().smartPanic.nombre
        // The avatar URL is built from the event's account and user fields; drawMarker starts a
        // download only when this is non-null.
        avatarUrl = ImageUrlBuilder.build(event.recIidcuenta, event.recIusuario)
    }

    /**
     * Kept in a field because Picasso holds targets only weakly, so a local object could be
     * collected before the download finishes. Failure and preparation callbacks do nothing, which
     * leaves the initials icon in place.
     */
    private val target: Target = object : Target {
        override fun onBitmapFailed(errorDrawable: Drawable?) {
        }

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            // A screen already left has no resources and no marker to update.
            val px = (context ?: return).resources.displayMetrics.densityDpi * 105 / 480
            // The side px grows with screen density: 480 dpi gives 105 px and 240 dpi gives 52 px
            // after integer division. The bitmap is scaled to that square.
            val result = BitmapScaler.scale(bitmap, px, px)
            context?.let {
                // Stored before the icon swap so a later drawMarker reuses the avatar even when no
                // marker is visible now.
                markerBitmap = MarkerBitmapFactory.createMarkerBitmap(it, result, null)
                // Only an existing, visible marker gets the new icon; otherwise the stored bitmap
                // waits for the next drawMarker.
                if (marker?.isVisible() == true) {
                    try {
                        marker!!.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap!!))
                    } catch (e: Exception) {
                    }
                }
            }
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }

    /**
     * Draws the accuracy area as a circle with the given radius in meters, using the same
     * translucent red for stroke and fill; alpha 50 of 255 gives roughly a fifth of full opacity.
     */
    private fun drawCircle(point: LatLng, meters: Long) {
        val circle = Paint(Paint.ANTI_ALIAS_FLAG)
        circle.color = Color.argb(50, 255, 50, 50)
        val circleOptions = CircleOptions()
            .center(point)
            .radius(meters.toDouble())
            .strokeColor(circle.color)
            .strokeWidth(circle.strokeWidth)
            .fillColor(circle.color)
        // googleMap is lateinit and set only in onMapReady, so this and the other drawing calls
        // need the map to be ready first.
        googleMap.addCircle(circleOptions)
    }

    private fun drawMarker(point: LatLng) {
        // Without a loaded avatar the marker shows an initials icon and the avatar is
        // loaded in the background.
        context?.let { context ->
            googleMap.clear()
            val markerOptions: MarkerOptions
            if (markerBitmap != null) {
                // Anchor (0.5, 1.0) puts the bitmap's bottom centre on the point, so the icon sits
                // just above the location.
                markerOptions = MarkerOptions()
                    .position(point)
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap!!))
                    .anchor(0.5f, 1.0f)
                marker = googleMap.addMarker(markerOptions)
            } else {
                // The initials icon is built from the name on the presenter's stored event, passed
                // through firstName.
                val initialsBitmap = MarkerBitmapFactory.createMarkerBitmap(context, null, firstName(IamHerePresenter.evento.usuarioCnombre))
                markerOptions = MarkerOptions()
                    .position(point)
                    .icon(BitmapDescriptorFactory.fromBitmap(initialsBitmap))
                    .anchor(0.5f, 1.0f)
                marker = googleMap.addMarker(markerOptions)
                val url = avatarUrl
                if (url != null) {
                    loadMarkerImage(url)
                }
            }
        }
    }

    /**
     * Looks up all the views, requests the map asynchronously and fills the static texts; it
     * depends on messageText, dateText, titleText and hasMessage being set already.
     */
    private fun bindViews(view: View) {
        loadingLayout = view.findViewById(R.id.view_loading)
        retryLayout = view.findViewById(R.id.view_retry)
        retryButton = view.findViewById(R.id.btn_retry)
        mainLayout = view.findViewById(R.id.lay_main)
        audioButton = view.findViewById(R.id.btn_audio)
        videoButton = view.findViewById(R.id.btn_video)
        imageButton = view.findViewById(R.id.btn_img)
        // The map is a child fragment, so it is found through childFragmentManager and not the
        // view tree; the cast fails if the layout holds anything else under that id.
        mapFragment = childFragmentManager.findFragmentById(R.id.mapImHereDetail) as SupportMapFragment
        // This only starts the request; onMapReady runs later, so nothing in this method may use
        // googleMap.
        mapFragment.getMapAsync(this)
        messageWebView = view.findViewById(R.id.act_event_estaqui_web_msg)
        labelDate = view.findViewById(R.id.labelDate)
        labelTitle = view.findViewById(R.id.labelTitle)
        locationText = view.findViewById(R.id.tvUbicacion)
        closeButton = view.findViewById(R.id.btnCerrar)
        iconCard = view.findViewById(R.id.cvIcon)
        iconImage = view.findViewById(R.id.ivIcon)
        multiLayout = view.findViewById(R.id.lay_multi)
        messageWebView.setBackgroundColor(Color.TRANSPARENT)

        messageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        if (hasMessage) {
            messageWebView.visibility = View.VISIBLE
            loadMessage()
        }
        labelDate.text = dateText
        labelTitle.text = titleText
        setupClickListeners()

        // Defaults to false when the flag or the whole arguments bundle is missing, which leaves
        // the layout's default icon.
        val isIamHereNotification = arguments?.getBoolean("IS_NOTIF_ESTOY_AQUI", false) ?: false
        if (isIamHereNotification) {
            iconCard.setCardBackgroundColor(Color.parseColor("#FA934A"))
            iconImage.setImageResource(R.drawable.ic_estoy_aqui_center)
        }
    }

    private fun loadMarkerImage(imageUrl: String) {
        // Loads the sender's avatar into the marker target without using the memory cache. One
        // loader serves the screen and is shut down with it.
        val loader = picasso ?: Picasso.Builder(requireContext())
            .downloader(com.jakewharton.picasso.OkHttp3Downloader(HttpClientFactory.getClient()))
            .build()
        picasso = loader
        // NO_CACHE skips reading the memory cache and NO_STORE skips writing it, so each call
        // downloads and decodes again before the circle crop.
        loader
            .load(imageUrl)
            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .transform(CircleTransform())
            .into(target)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the loader's threads; a screen that never requested an avatar has no loader to
        // stop.
        picasso?.shutdown()
    }

    /**
     * Returns the text after the first space, or the whole string when it has none: "abc def ghi"
     * gives "def ghi", "abc" gives "abc", and an empty string stays empty.
     */
    private fun firstName(fullName: String): String {
        val spaceIndex = fullName.indexOf(' ')
        return if (spaceIndex != -1) {
            fullName.substring(spaceIndex + 1)
        } else {
            fullName
        }
    }

    private fun moveCamera(point: LatLng, accuracyMeters: Long) {
        // Accuracy up to 50 m zooms to 15, and 51 m or more to 14.6; for example, 30 gives 15 and
        // 120 gives 14.6.
        zoomLevel = if (accuracyMeters < 51) {
            15f
        } else {
            14.6f
        }
        // The camera centre sits 0.0007 degrees of latitude north of the point, so the marker
        // appears a little below the middle of the map.
        val cameraUpdate = CameraUpdateFactory.newLatLngZoom(LatLng(point.latitude + 0.0007, point.longitude), zoomLevel)
        googleMap.moveCamera(cameraUpdate)
    }

    private fun setupClickListeners() {
        // Hides the retry view and asks the presenter to load again.
        retryButton.setOnClickListener {
            showRetry(false)
            presenter.load()
        }
        audioButton.setOnClickListener {
            val intent: Intent
            // A single attachment opens directly; several open the list browser.
            if (presenter.audios().size == 1) {
                intent = Intent(requireContext(), AudioActivity::class.java)
                intent.putExtra("EXTRA_MULTI_URL", presenter.audios()[0])
            } else {
                intent = Intent(requireContext(), MultimediaListActivity::class.java)
                // A single URL goes as one string extra, while the list screen gets the whole
                // collection under the same key plus a type label.
                intent.putExtra("EXTRA_MULTI_URL", presenter.audios())
                intent.putExtra("EXTRA_MULTI_TYPE", getString(R.string.multi_audio))
            }
            startActivity(intent)
        }
        videoButton.setOnClickListener {
            val intent: Intent
            // Any count other than one, including zero, goes to the list screen.
            if (presenter.videos().size == 1) {
                intent = Intent(requireContext(), VideoPlayerActivity::class.java)
                intent.putExtra("EXTRA_MULTI_URL", presenter.videos()[0])
            } else {
                intent = Intent(requireContext(), MultimediaListActivity::class.java)
                intent.putExtra("EXTRA_MULTI_URL", presenter.videos())
                intent.putExtra("EXTRA_MULTI_TYPE", getString(R.string.multi_video))
            }
            startActivity(intent)
        }
        imageButton.setOnClickListener {
            val intent: Intent
            if (presenter.images().size == 1) {
                intent = Intent(requireContext(), ImageViewActivity::class.java)
                intent.putExtra("EXTRA_MULTI_URL", presenter.images()[0])
            } else {
                intent = Intent(requireContext(), MultimediaListActivity::class.java)
                intent.putExtra("EXTRA_MULTI_URL", presenter.images())
                intent.putExtra("EXTRA_MULTI_TYPE", getString(R.string.multi_img))
            }
            startActivity(intent)
        }
        closeButton.setOnClickListener {
            // Pops the fragment back stack to leave the screen.
            parentFragmentManager.popBackStack()
        }
        HomeActivity.refreshNotifBadge()
    }

    /**
     * Each enable setter both toggles the button and tints its icon, so a disabled button also
     * looks grey.
     */
    override fun setVideoEnabled(enabled: Boolean) {
        videoButton.isEnabled = enabled
        tintButton(videoButton, enabled)
    }

    override fun setAudioEnabled(enabled: Boolean) {
        audioButton.isEnabled = enabled
        tintButton(audioButton, enabled)
    }

    override fun setImageEnabled(enabled: Boolean) {
        imageButton.isEnabled = enabled
        tintButton(imageButton, enabled)
    }

    /**
     * These visibility toggles use GONE, so hidden sections take no layout space.
     */
    override fun showMain(show: Boolean) {
        mainLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showProgress(show: Boolean) {
        loadingLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showRetry(show: Boolean) {
        retryLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun loadMessage() {
        // The message is inserted as HTML into a page with no margin or padding and white text,
        // shown over the transparent web view background set in bindViews.
        val data = String.format("<html><head><style>body {padding: 0; margin: 0; color: white;}</style></head><body>%s</body></html>", messageText)
        messageWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
    }

    override fun showMessage(text: String) {
    }

    override fun showMultimedia() {
        // Only shows the media row; which buttons work is decided separately by the enable
        // setters.
        multiLayout.visibility = View.VISIBLE
    }

    override fun showLocation(point: LatLng?, accuracyMeters: Long) {
        // A null point hides the map and the location label; otherwise the map is drawn and shown,
        // since onMapReady hid it.
        point?.let {
            drawMarker(it)
            // Must follow drawMarker, whose googleMap.clear() would otherwise erase this circle.
            drawCircle(it, accuracyMeters)
            moveCamera(it, accuracyMeters)
            mapFragment.view?.show()
        } ?: run {
            mapFragment.view?.hide()
            locationText.visibility = View.GONE
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        // Turns off the map toolbar and keeps the map hidden until showLocation receives a point.
        this.googleMap.uiSettings.isMapToolbarEnabled = false
        mapFragment.view?.hide()
        // The presenter is told only after googleMap is assigned, so drawing calls it makes from
        // here on find the map set.
        presenter.onMapReady()
    }

    private fun tintButton(button: ImageButton, isEnabled: Boolean) {
        // The button's own context stays valid when the reply arrives after the screen was left.
        val color = ContextCompat.getColor(button.context, if (isEnabled) R.color.white else R.color.grayDisable)
        // MULTIPLY with white leaves the icon unchanged while grey darkens it; a button without a
        // drawable stays untinted.
        button.drawable?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    }
}
