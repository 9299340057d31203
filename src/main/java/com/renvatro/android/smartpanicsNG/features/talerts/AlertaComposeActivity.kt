/*
 * Composes and sends an alert from one screen. It follows the device position on a map, collects a
 * typed message and optional photo, voice and video attachments, and enqueues an alarm packet.
 * Each attachment is uploaded first as its own packet on an upload endpoint registered in
 * onCreate, and only the names of uploads the server accepts are kept in photoList, audioList and
 * videoList, which sendAlert joins into the alarm. Location arrives through onLocationUpdate,
 * which refreshes the map, address, geofence status and send button. When isEstoyAqui is set, a
 * successful alarm continues into loadGroupDevices and sendPushNotifications, while Timer tasks
 * post to the companion handler classes so that view work runs on the thread that created them.
 */
package com.renvatro.android.smartpanicsNG.features.talerts

import ah.BitmapScaler as BitmapUtils
import ah.ImageUrlBuilder
import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Vibrator
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import ah.LocationTracker
import bh.LocationUpdateListener
import geo.MapsUtils
import network.HttpClientFactory
import network.RequestMode
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.jakewharton.picasso.OkHttp3Downloader
import com.renvatro.android.Security24.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.domain.Device
import com.renvatro.android.smartpanicsNG.domain.model.ParameterResult
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import http.HttpPostRequest as PostRequest
import rest.ResponseCallback
import rest.RestRequest
import logging.AppLogger as EventLogger
import sender.PacketSender as Packet
import sender.SendCallback as PacketCallback
import queue.PacketUrl as AlarmEndpoint
import queue.PacketBuilder as AlarmPacket
import queue.PacketQueue as PacketManager
import queue.PacketRequest as UploadEndpoint
import queue.FileUploadJob as UploadPacket
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch
import contacts.ContactsHelper as AlarmSmsHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ui.device.photo.TextFormat
import base.BaseActivity
import app.device.AddressResolver
import app.device.AppConstants
import app.device.CircleTransform
import app.device.DeviceUtils
import app.device.FileUtils
import app.device.AlarmTypes as ImageConfig
import app.device.ImageResizer
import app.device.ReceiverRegistrar
import app.device.SmsSender
import app.device.UrlParams
import xg.VideoFragment
import markers.MarkerBitmapFactory as MarkerIcon
import ui.ViewUtils as ViewAnimations
import zg.ConfirmDialog
import zg.DialogResultListener as DialogCallback

/**
 * Pantalla para componer y enviar una alerta con mensaje, ubicación y adjuntos
 */
class AlertaComposeActivity : BaseActivity(), LocationUpdateListener,
    VideoFragment.Listener, OnMapReadyCallback {

    /**
     * Position the alert is tied to. Each GPS update overwrites it, and so does a tap on the map.
     * sendAlert reads it for the coordinates it sends, and isWithinDistance compares it with the
     * last GPS fix. onCreate sets it to (0.0, 0.0) before any fix arrives.
     */
    private var lastLocation: LatLng? = null
    private var iconUrl: String? = null
    private var alertName: String? = null
    private var alertCode: String? = null
    /**
     * Read from EXTRA_IS_ESTOY_AQUI. When true, the title comes from the ImHere setting, and a
     * successful alarm goes on to notify the group's devices instead of closing the screen.
     */
    private var isEstoyAqui: Boolean = false
    private var iconType: Int = 0
    private var color: Int = 0
    private var customTitle: String? = null
    private var iconResource: Int = 0
    private var contentView: View? = null
    private var distanceRequest: RestRequest? = null
    private var messageEditText: EditText? = null

    /**
     * Devices chosen by loadGroupDevices to receive a push. Each load replaces it with a fresh
     * list, and its size decides whether any pushes are sent at all.
     */
    private var recipients: MutableList<Device> = ArrayList()
    /**
     * Push payloads still waiting for a confirmed delivery. sendPushNotifications removes one
     * entry per confirmed response, so whatever is left after all responses arrive is exactly what
     * a retry sends again.
     */
    private var pendingMessages: MutableList<String> = ArrayList()
    /**
     * Shortest voice note, in milliseconds, that finishVoiceRecording uploads instead of dropping.
     */
    private val minRecordMillis: Int = 3000
    /**
     * Responses received in the current sendPushNotifications round. It is reset to 0 at the start
     * of each round and compared with the number of messages sent in that round.
     */
    var responseCount: Int = 0
    /**
     * Output file shared by capture and upload. createImageFile points it at a new .jpg,
     * startVideoRecording points it at the new .mp4, and sendImage validates whatever it holds.
     */
    private var photoFile: File? = null
    private lateinit var mViewLoadingText: RelativeLayout
    private lateinit var mTxtLoading: TextView
    private lateinit var textTitle: TextView
    /**
     * Set to null whenever an upload starts and whenever enableMediaButtons runs.
     */
    private var currentUpload: String? = null
    /**
     * Absolute path of the latest photo file. It is handed to the camera as its output, resized in
     * place and then uploaded.
     */
    private var photoPath: String? = null
    /**
     * Timestamp part of the photo file name, without the device prefix or the extension. This is
     * the name photoList records for the alarm.
     */
    private var photoName: String? = null
    /**
     * Id returned by PacketManager.register for the upload endpoint. Every photo, audio and video
     * packet is enqueued under it.
     */
    private var uploadRequestId: Long = 0
    /**
     * Names of photos the server accepted. It is created empty in onCreate and joined with "/" by
     * sendAlert, and audioList and videoList follow the same rule.
     */
    private var photoList: ArrayList<String>? = null
    private var audioList: ArrayList<String?>? = null
    private var videoList: ArrayList<String?>? = null
    private var buttonCamera: LinearLayout? = null
    private var recorder: MediaRecorder? = null
    /**
     * Seconds shown while a voice note records. It is reset to 0 on ACTION_DOWN and advanced once
     * per tick by RecordTimerHandler.
     */
    var recordSeconds: Long = 0
    /**
     * Fires every 1000 ms while recording and is cancelled in stopVoiceRecording.
     */
    private var recordTimer: Timer? = null
    /**
     * One-shot 500 ms delay between releasing the voice button and stopping the recorder.
     */
    private var pressTimer: Timer? = null
    /**
     * Created in initComponents, so ticks from the Timer thread are handled on the thread that can
     * touch views.
     */
    private var recordTickHandler: Handler? = null
    private var recordStopHandler: Handler? = null

    // Label UI Components
    private lateinit var layoutRecording: LinearLayout
    private lateinit var layoutRecordingVideo: LinearLayout
    private lateinit var layoutFirstRow: CardView
    private lateinit var tvGrabar: TextView
    private lateinit var tvGrabarVideo: TextView
    private lateinit var tvEnviarImagen: TextView
    private lateinit var textRecording: TextView
    private lateinit var textRecordingVideo: TextView
    private lateinit var tvDireccion: TextView
    private lateinit var labelLength: TextView
    private lateinit var buttonVoiceMessage: LinearLayout
    /**
     * Path of the voice file being recorded. startVoiceRecording sets it, and it is cleared once
     * its upload has been enqueued.
     */
    private var audioPath: String? = null
    /**
     * Name listed in the alarm for the voice note: the timestamp plus ".mp3", without the device
     * prefix.
     */
    var audioName: String? = null
    private var videoName: String? = null
    private var videoPath: String? = null
    private lateinit var buttonVideo: LinearLayout
    private lateinit var btnCancelar: CardView
    private var videoFragment: VideoFragment? = null
    private lateinit var videoPreviewLayout: FrameLayout

    /**
     * Coordinates kept as strings, starting at "0". onLocationChanged stores the last GPS fix
     * here. sendAlert overwrites them with lastLocation before building the packet, so after a
     * send they hold the position that was actually sent.
     */
    private var latitude: String = "0"
    private var longitude: String = "0"
    /**
     * Accuracy in whole meters, truncated from the float fix, so 12.7 becomes "12".
     */
    private var accuracyString: String = "0"
    private var gpsStatus: String = "OFF"
    private var lastAccuracy = 0f
    private var lastSpeed = 0f
    /**
     * Id returned by PacketManager.register for the alarm endpoint. sendAlert enqueues the alarm
     * under it.
     */
    private var alarmRequestId: Long = 0
    private var alarmHandler: Handler? = null
    /**
     * Geofence status sent with the alarm. updateGeofenceStatus asks MapsUtils only while the
     * value is "I". After any other result, later calls set "V".
     */
    private var geoStatus = "I"
    /**
     * Lets the out-of-coverage dialog show at most once per screen.
     */
    private var firstFlag: Boolean = true
    private var smsReceiver: BroadcastReceiver? = null
    private var walletAlarm: String? = null
    /**
     * Countdown used by sendSmsToContacts. It stays above 0 while contacts are still being walked.
     */
    private var contactIndex = 0
    private var smsMessage: String? = null
    /**
     * Keeps the SMS broadcast from texting contacts more than once per screen.
     */
    private var firstAlarmSent: Boolean = false
    /**
     * Wall-clock time of ACTION_DOWN on the voice button, used to measure how long the recording
     * lasted.
     */
    private var recordStartTime: Long = 0
    /**
     * Stays disabled until a location other than (0, 0) arrives, or until a map tap lands within
     * distanceMeters of the fix.
     */
    private var sendButton: CardView? = null
    private var isEmergencyCode = false
    /**
     * Largest distance in meters allowed between the GPS fix and a tapped map point. It is 200
     * unless the server parameter supplies another non-zero value.
     */
    private var distanceMeters = 0
    private lateinit var nestedScroll: NestedScrollView
    private lateinit var ivTransparent: ImageView
    private var mapFragment: SupportMapFragment? = null
    private var googleMap: GoogleMap? = null
    private var marker: Marker? = null
    private var picasso: Picasso? = null
    private var panicImageUrl: String? = null
    private var panicName: String = ""
    /**
     * Zoom reused by every camera move. The camera-move listener stores the user's zoom here, so
     * later location updates keep it.
     */
    private var previousZoomLevel: Float = 14.6f
    /**
     * Makes sure the camera-move listener is installed only once.
     */
    private var cameraListenerAdded: Boolean = false
    /**
     * Circular profile picture drawn as a marker. It is null until Picasso delivers it, and
     * drawMarker uses a name marker in the meantime.
     */
    private var markerBitmap: Bitmap? = null
    /**
     * Counts of accepted uploads, shown in the button labels as each upload succeeds.
     */
    private var videosSent = 0
    private var photosSent = 0
    private var audiosSent = 0
    /**
     * Both launchers are registered in onCreate, because registerForActivityResult must be called
     * before the activity starts.
     */
    private lateinit var imagePickerLauncher: ActivityResultLauncher<String>
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>

    /**
     * Press feedback keyed on MotionEvent action codes. 0 (ACTION_DOWN) zooms in, 1 (ACTION_UP)
     * zooms out and shows the keep-pressed hint for 1500 ms, and 3 (ACTION_CANCEL) and 4
     * (ACTION_OUTSIDE) only zoom out. Returning false leaves the event to the view's other
     * handlers.
     */
    private val touchListener = View.OnTouchListener { view, event ->
        when (event.action) {
            0 -> view.animation = AnimationUtils.loadAnimation(this, R.anim.zoom_in_home)
            1 -> {
                view.animation = AnimationUtils.loadAnimation(this, R.anim.zoom_out_home)
                showSnackbar(contentView, getString(R.string.alert_keep_btn_press), 1500)
            }
            3, 4 -> view.animation = AnimationUtils.loadAnimation(this, R.anim.zoom_out_home)
        }
        false
    }

    /**
     * Kept in a field because Picasso holds Target objects only weakly. A target held nowhere else
     * could be collected before the image arrives.
     */
    private var picassoTarget: Target = object : Target {
        override fun onBitmapFailed(errorDrawable: Drawable?) {
        }

        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            // Marker size scales with screen density using integer math. At 480 dpi it is 105 px,
            // and at 320 dpi it is 70 px.
            val size = resources.displayMetrics.densityDpi * 105 / 480
            val scaled = BitmapUtils.scale(bitmap, size, size)
            markerBitmap = MarkerIcon.createMarkerBitmap(this@AlertaComposeActivity, scaled, null)
            val currentMarker = marker
            // The icon is swapped only on a visible marker. A marker drawn later picks up
            // markerBitmap directly in drawMarker, and any exception from setIcon is ignored.
            if (currentMarker != null && currentMarker.isVisible) {
                try {
                    marker!!.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap!!))
                } catch (e: Exception) {
                }
            }
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }

    /**
     * Reads the launch extras, builds the views, registers the alarm and upload endpoints with
     * PacketManager, starts the location, SMS and distance lookups, and registers the
     * activity-result launchers. initComponents must run after setContentView, and the attachment
     * lists must exist before any upload callback can fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alerta_compose)
        Log.d(TAG, "onCreate")
        alertName = intent.getStringExtra("EXTRA_NAME")
        iconUrl = intent.getStringExtra("EXTRA_ICON")
        alertCode = intent.getStringExtra("EXTRA_ALERT_CODE")
        isEstoyAqui = intent.getBooleanExtra("EXTRA_IS_ESTOY_AQUI", false)
        iconType = intent.getIntExtra("EXTRA_TYPE_ICON", 100)
        color = intent.getIntExtra("EXTRA_COLOR", 0)
        customTitle = intent.getStringExtra("EXTRA_TITLE")
        iconResource = intent.getIntExtra("EXTRA_ICON_RESOURCE", 0)

        // EXTRA_ALERT_CODE must be present, because the !! throws on a null code. A code
        // containing "SPEA" or "E111" marks the alert as an emergency code.
        if (alertCode!!.contains("SPEA")) {
            isEmergencyCode = true
        } else if (alertCode!!.contains("E111")) {
            isEmergencyCode = true
        }

        // Placeholder position until the first fix arrives. The send button stays disabled
        // meanwhile.
        lastLocation = LatLng(0.0, 0.0)
        photoList = ArrayList()
        videoList = ArrayList()
        audioList = ArrayList()
        initComponents()
        initProgressDialog()

        // Registering returns the id that enqueue needs later. The alarm URL carries
        // UrlParams.buildQuery(true), while the upload URL below uses buildQuery(false).
        alarmRequestId = PacketManager.getInstance().register(
            AlarmEndpoint("/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true))
        )
        // The session's alarm count goes back to 0 each time this screen opens.
        RenvaTroApplication.getSession().setAlarmCount(0)

        // The Kotlin literal "\\" is one backslash, so the path encodes to
        // "sharedimages%5Cpostimages". The catch returns that same text in case UTF-8 encoding is
        // unavailable.
        val encodedPath: String = try {
            URLEncoder.encode("sharedimages\\postimages", "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            "sharedimages%5Cpostimages"
        }
        val uploadUrl = "/rest/upload/new?search=renvatroMiscFile&path=" + encodedPath + UrlParams.buildQuery(false)
        val token = RenvaTroApplication.getAppConfigData().getToken()
        uploadRequestId = PacketManager.getInstance().register(UploadEndpoint(uploadUrl, token))

        // The first message makes LocationHandler pass this activity to
        // LocationTracker.requestLocation. Results come back through onLocationUpdate and
        // onNoLocationsFound.
        alarmHandler = LocationHandler(this)
        alarmHandler!!.sendEmptyMessage(0)

        registerSmsReceiver()

        // Starts the parameter request. Its callback can later replace distanceMeters with a
        // server value.
        loadDistanceParameter()

        // Default of 200 meters. loadDistanceParameter's callback replaces it when the server
        // sends a non-zero value.
        distanceMeters = 200

        // The panic name labels the fallback marker, and the built URL points at the profile image
        // that drawMarker loads for it.
        panicName = RenvaTroApplication.getmAppLoginResponse().smartPanic.nombre
        val accountId = RenvaTroApplication.getAppConfigData().accountId
        val userId = RenvaTroApplication.userId
        panicImageUrl = ImageUrlBuilder.build(accountId, userId)

        registerImagePicker()
        registerCameraLauncher()
    }

    /**
     * Binds the views and wires their listeners. It also starts the map load, asks for any missing
     * permissions, hides the media buttons when permissions are lacking, and creates the two
     * recording handlers. It must run after setContentView and before anything reads a lateinit
     * view.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected fun initComponents() {
        nestedScroll = findViewById(R.id.nestedScroll)

        ivTransparent = findViewById(R.id.imagetrans)

        // The map arrives later in onMapReady. Until then googleMap is null, and the ?. calls in
        // drawMarker and moveCamera do nothing.
        mapFragment = supportFragmentManager.findFragmentById(R.id.alertMap) as SupportMapFragment?
        mapFragment?.getMapAsync(this)

        mViewLoadingText = findViewById(R.id.view_loading_text)
        mTxtLoading = findViewById(R.id.view_loading_text_txt)

        textTitle = findViewById(R.id.text_title)

        contentView = findViewById(R.id.vieContentPage)
        btnCancelar = findViewById(R.id.btnCancelar)
        videoPreviewLayout = findViewById(R.id.video_preview)

        layoutRecording = findViewById(R.id.layoutRecording)
        layoutRecordingVideo = findViewById(R.id.layoutRecordingVideo)
        layoutFirstRow = findViewById(R.id.layoutFirstRow)
        tvGrabar = findViewById(R.id.tvGrabar)
        tvGrabarVideo = findViewById(R.id.tvGrabarVideo)
        tvEnviarImagen = findViewById(R.id.tvEnviarImagen)

        textRecording = findViewById(R.id.textRecording)
        textRecordingVideo = findViewById(R.id.textRecordingVideo)
        tvDireccion = findViewById(R.id.tvDireccion)
        labelLength = findViewById(R.id.labelLength)

        messageEditText = findViewById(R.id.messageEditText)
        val topBarLayout = findViewById<LinearLayout>(R.id.llBackTitle)
        topBarLayout.setBackgroundColor(RenvaTroApplication.getAppConfigData().getPrimaryColor())

        // Shows "0/250" before any typing.
        updateLengthLabel()
        btnCancelar.setOnClickListener {
            // Leaves the screen without sending anything.
            super.onBackPressed()
        }

        // Title rule: with isEstoyAqui set, use the ImHere title, or alertName when that title is
        // empty; otherwise use the alert title. A customTitle, when given, overrides both.
        textTitle.text = if (isEstoyAqui) {
            if (RenvaTroApplication.getAppConfigData().getImHereTitle() == "") {
                alertName
            } else {
                RenvaTroApplication.getAppConfigData().getImHereTitle()
            }
        } else {
            RenvaTroApplication.getAppConfigData().getAlertTitle()
        }

        if (customTitle != null) {
            textTitle.text = customTitle
        }

        sendButton = findViewById(R.id.sendButton)
        // Sending is impossible until a usable location arrives.
        sendButton?.isEnabled = false
        sendButton?.setOnClickListener { sendAlert() }

        messageEditText?.addTextChangedListener(object : TextWatcher {
            // The label is refreshed both during and after each text change.
            override fun afterTextChanged(s: Editable) {
                updateLengthLabel()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateLengthLabel()
            }
        })

        buttonCamera = findViewById(R.id.buttonCamara)
        buttonCamera?.setOnClickListener {
            showPhotoOptions()
        }

        buttonVideo = findViewById(R.id.buttonVideo)
        setupVideoButton()

        buttonVoiceMessage = findViewById(R.id.buttonVoiceMessage)
        // Hold-to-record. ACTION_DOWN starts recording and hides the other media buttons, and
        // release, cancel or outside ends it through stopVoiceRecording. A disabled button
        // consumes the touch, so no recording starts while an upload or a pending stop is in
        // progress.
        buttonVoiceMessage.setOnTouchListener { v, event ->
            if (!buttonVoiceMessage.isEnabled) {
                return@setOnTouchListener true
            }
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            // ACTION_MASK strips the pointer-index bits, so multi-touch variants match the plain
            // actions.
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    vibrator.vibrate(200L)
                    v.isPressed = true
                    // The counter is reset and shown as "0:00" before the tick timer starts.
                    recordSeconds = 0L
                    updateRecordingTime()
                    buttonVideo.visibility = View.GONE
                    buttonCamera?.visibility = View.GONE
                    tvGrabar.setTextColor(Color.BLACK)
                    layoutFirstRow.setCardBackgroundColor(Color.WHITE)
                    layoutRecording.visibility = View.VISIBLE
                    startVoiceRecording()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                    stopVoiceRecording()
                    return@setOnTouchListener false
                }
            }
            // Consuming ACTION_DOWN keeps the following MOVE and UP events coming to this
            // listener.
            true
        }

        // Keeps the scroll view from stealing drag gestures meant for the map
        ivTransparent.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    nestedScroll.requestDisallowInterceptTouchEvent(true)
                    // Let the touch reach the map underneath
                    false
                }
                MotionEvent.ACTION_UP -> {
                    nestedScroll.requestDisallowInterceptTouchEvent(false)
                    true
                }
                else -> false
            }
        }

        // Asks for whatever permissions are missing. checkMediaPermissions then hides the camera
        // and video buttons if the camera or storage permissions are absent.
        requestMissingPermissions(getMissingPermissions())

        checkMediaPermissions()

        // Both handlers are created here, on the thread running onCreate, so messages posted from
        // Timer threads are handled on that thread.
        recordTickHandler = RecordTimerHandler(this)

        recordStopHandler = AudioStopHandler(this)
    }

    private fun registerSmsReceiver() {
        // Each broadcast refreshes the geofence status from its coordinates. The first broadcast
        // that arrives while no contact walk is running, SMS mode is 1 and nothing has been sent
        // yet builds the SMS and texts every contact.
        smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                walletAlarm = intent.getStringExtra("alarm") ?: ""
                val latitud = intent.getStringExtra("latitude") ?: ""
                val longitud = intent.getStringExtra("longitude") ?: ""
                // Accuracy defaults to 0 when the broadcast carries none.
                val accuracy = intent.getFloatExtra("accuracy", 0f)
                updateGeofenceStatus(java.lang.Double.valueOf(latitud), java.lang.Double.valueOf(longitud), accuracy)

                if (contactIndex < 1 && RenvaTroApplication.getSettings().getSmsMode() == 1 && !firstAlarmSent) {
                    smsMessage = AlarmSmsHelper.buildSmsMessage(latitud, longitud, walletAlarm, context)
                    firstAlarmSent = true
                    sendSmsToContacts(smsMessage!!)
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.renvatro.android.Security24.service.impl.SendSmsContacts")
        // Paired with unregisterReceiver in onDestroy.
        ReceiverRegistrar.register(this, smsReceiver!!, intentFilter)
    }

    private fun showDistanceAlert() {
        // Fills the distance into the message text, for example "200" with the default distance.
        val message = String.format(getString(R.string.i_am_here_distance_alert_text), distanceMeters.toString())
        ConfirmDialog(this, null, message, false, null, DialogCallback { }).show()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupVideoButton() {
        buttonVideo.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                startVideoRecording()
            } else if (event.action == MotionEvent.ACTION_UP) {
                stopVideoRecording()
                buttonVideo.setOnTouchListener(null)
                // Handler() binds to the current thread's looper, so setupVideoButton runs again
                // on the UI thread.
                Handler().postDelayed({
                    setupVideoButton()
                }, 2000L)
            }
            true
        }
    }

    /**
     * Used after a plain alert succeeds and when the user cancels a failed notification. In both
     * cases it closes the screen.
     */
    private fun onAlertSent() {
        Toast.makeText(this, resources.getString(R.string.alert_ok_sent), Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Measures the distance in meters between the last GPS fix (the latitude and longitude
     * strings) and lastLocation, which a map tap may have moved. With distanceMeters at 200, a tap
     * 150 m away returns true and a tap 250 m away returns false.
     */
    private fun isWithinDistance(): Boolean {
        val targetLocation = Location("")
        targetLocation.latitude = latitude.toDouble()
        targetLocation.longitude = longitude.toDouble()

        val currentLocation = Location("")
        currentLocation.latitude = lastLocation!!.latitude
        currentLocation.longitude = lastLocation!!.longitude

        return targetLocation.distanceTo(currentLocation) <= distanceMeters
    }

    /**
     * The camera and video buttons share one visibility. Both are shown only with camera
     * permission and, below Android 13 (TIRAMISU), write-storage permission as well.
     */
    private fun checkMediaPermissions() {
        val visibility: Int
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            buttonCamera!!.visibility = View.GONE
            visibility = View.GONE
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            buttonCamera!!.visibility = View.GONE
            visibility = View.GONE
        } else {
            buttonCamera!!.visibility = View.VISIBLE
            visibility = View.VISIBLE
        }

        buttonVideo.visibility = visibility
    }

    /**
     * Parses the string fields back into numbers. They hold values written by onLocationChanged or
     * sendAlert, starting at "0".
     */
    private fun checkGeofence() {
        val lat = java.lang.Double.valueOf(latitude)
        val lng = java.lang.Double.valueOf(longitude)
        val acc = java.lang.Float.valueOf(accuracyString)
        updateGeofenceStatus(lat, lng, acc)
    }

    /**
     * MapsUtils decides the status only while it is "I" and the account geofence has more than two
     * coordinates. With two or fewer coordinates the status becomes "V".
     */
    private fun updateGeofenceStatus(lat: Double, lng: Double, precision: Float) {
        val status = if (geoStatus == "I" && RenvaTroApplication.getSession().getAccountData().getGeocercaCoords().size > 2) {
            MapsUtils.getGeofenceStatus(lat, lng, precision)
        } else {
            "V"
        }
        geoStatus = status
        // The first "I" result shows the out-of-coverage dialog and clears firstFlag, so later "I"
        // results show nothing.
        if (status == "I" && firstFlag) {
            showOutOfCoverage()
            firstFlag = false
        }
    }

    /**
     * Formats the time as m:ss. 75 seconds gives "1:15" and 5 seconds gives "0:05". Minutes are
     * not padded and can exceed 59.
     */
    private fun updateRecordingTime() {
        val minutes = recordSeconds / 60
        val seconds = recordSeconds % 60
        textRecording.text = minutes.toString() + ":" + (if (seconds > 9L) seconds else "0$seconds").toString()
    }

    @Throws(IOException::class)
    private fun copyGalleryImage(path: String) {
        createImageFile()
        val input = FileInputStream(File(path))
        val output = FileOutputStream(photoFile)
        val inChannel = input.channel
        val outChannel = output.channel
        // transferTo moves the whole file from channel to channel in a single call.
        inChannel.transferTo(0L, inChannel.size(), outChannel)
        input.close()
        output.close()
        // The logger splits the date-time string at characters 8 and 14, so getDateTime must
        // return at least 14 characters or substring throws. Every log call in this class follows
        // the same pattern.
        val date = DeviceUtils.getDateTime()
        EventLogger().logEvent(
            alertName,
            date.substring(0, 8),
            date.substring(8, 14),
            "GALLERY PICTURE SELECTED: $path",
            "",
            ""
        )
        sendImage()
    }

    /**
     * Files go to the app's external files directory under SmartPanics, named
     * deviceId_timestamp.jpg. This sets photoFile, photoPath and photoName together, which
     * sendImage reads later, so it must run before each capture or copy. The timestamp has
     * one-second resolution, so two files made in the same second share a name.
     */
    private fun createImageFile() {
        val mediaStorageDir = File("${applicationContext.getExternalFilesDir(null)}/SmartPanics/")
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir()
        }
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale("en_US")).format(Date())
        val prefix = DeviceUtils.getDeviceId(this) + "_"
        val file = File(mediaStorageDir, "$prefix$timestamp.jpg")
        photoFile = file
        photoPath = file.absolutePath
        photoName = timestamp
    }

    /**
     * After a successful capture the camera has written to photoPath. The picture is resized to
     * 500 x 500 here and again to MAX_IMAGE_SIZE inside sendImage before it is uploaded.
     */
    private fun registerCameraLauncher() {
        cameraLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A cancelled camera leaves no picture to send.
            if (it.resultCode != RESULT_OK) return@registerForActivityResult
            ImageResizer(photoPath).resize(500, 500)
            RenvaTroApplication.getSettings().setPictureCounter(RenvaTroApplication.getSettings().getPictureCounter())
            val date = DeviceUtils.getDateTime()
            EventLogger().logEvent(
                alertName,
                date.substring(0, 8),
                date.substring(8, 14),
                "PICTURE TAKEN: $photoPath",
                "",
                ""
            )
            sendImage()
        }
    }

    /**
     * Builds deviceId_timestamp.mp4 in the SmartPanics folder, while videoName keeps only
     * timestamp.mp4 for the alarm list. It shows the preview fragment, hides the voice and camera
     * buttons, and starts recording.
     */
    private fun startVideoRecording() {
        // The audio service is paused so the camera and microphone are free. The recording's end
        // (onVideoSaved, onRecordingCancelled or onRecordingError) restarts it.
        pauseAudioService()
        val mediaFolder = "${applicationContext.getExternalFilesDir(null)}/SmartPanics/"
        val mediaStorageDir = File(mediaFolder)
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir()
        }
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale("en_US")).format(Date())
        videoPath = mediaFolder + DeviceUtils.getDeviceId(this) + "_" + timestamp + ".mp4"
        videoName = "$timestamp.mp4"

        // photoFile now points at the video file rather than a photo.
        photoFile = File(videoPath!!)

        videoFragment = VideoFragment.newInstance(videoPath, false)

        videoPreviewLayout.visibility = View.VISIBLE
        buttonVoiceMessage.visibility = View.GONE
        buttonCamera!!.visibility = View.GONE
        layoutFirstRow.setCardBackgroundColor(Color.WHITE)
        layoutRecordingVideo.visibility = View.VISIBLE
        tvGrabarVideo.setTextColor(Color.BLACK)
        val fragment = videoFragment
        if (fragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            // The fragment is committed first, and startRecording runs in a lifecycleScope
            // coroutine, which is cancelled when the activity is destroyed.
            transaction.replace(R.id.video_preview, videoFragment!!).commit()
            lifecycleScope.launch {
                fragment.startRecording()
            }
        }
    }

    private fun registerImagePicker() {
        // GetContent returns null when the user backs out. Only a uri that has a path is copied.
        imagePickerLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null && uri.path != null) {
                copyImageFromUri(uri)
            }
        }
    }

    /**
     * Ends the video recording. The outcome comes back through onVideoSaved, onRecordingCancelled
     * or onRecordingError.
     */
    private fun stopVideoRecording() {
        Log.d(TAG, "stopVideoRecording fragment: $videoFragment")
        try {
            videoFragment?.stopRecording()
        } catch (e: IllegalStateException) {
            // Released before the camera started recording: as short as a recording can be.
            onRecordingCancelled()
        }
    }

    private fun updateLengthLabel() {
        // Shows the character count out of 250, for example "42/250".
        labelLength.text = "${messageEditText!!.text.length}/250"
    }

    /**
     * Restores the idle layout at once but disables every media button. The recorder is stopped
     * 500 ms later through AudioStopHandler, and finishVoiceRecording or an upload callback
     * enables the buttons again.
     */
    private fun stopVoiceRecording() {
        buttonVoiceMessage.isPressed = false
        recordTimer?.cancel()
        layoutRecording.visibility = View.GONE
        layoutFirstRow.setCardBackgroundColor(Color.TRANSPARENT)
        tvGrabar.setTextColor(Color.WHITE)
        buttonVideo.visibility = View.VISIBLE
        buttonCamera!!.visibility = View.VISIBLE

        buttonVoiceMessage.isEnabled = false
        buttonVoiceMessage.isClickable = false
        buttonCamera!!.isEnabled = false
        buttonVideo.isEnabled = false

        pressTimer = Timer()
        pressTimer!!.schedule(object : TimerTask() {
            override fun run() {
                recordStopHandler!!.sendEmptyMessage(0)
            }
        }, 500L)
    }

    /**
     * Requests the parameters list and reads only its first row. If that row's code is
     * DISTANCIAESTOYAQUI in any case, iValor becomes the distance, with 0 meaning 200; for
     * example, iValor "500" gives 500 m. A failed request, an empty row list or an unparsable
     * number leaves the distance unchanged.
     */
    private fun loadDistanceParameter() {
        val port = RenvaTroApplication.getServer().getPort().toString()
        val url = RenvaTroApplication.getServer().getServerAddress() + ":" + port + AppConstants.PARAMETERS_PATH + UrlParams.buildQuery(false)
        val token = RenvaTroApplication.getSettings().getToken()
        distanceRequest = RestRequest(url, token, object : ResponseCallback {
            override fun onResponse(success: Boolean, response: String) {
                if (!success) return

                try {
                    val parameterResult = Gson().fromJson(response, ParameterResult::class.java)
                    if (parameterResult.rows[0].codigo.equals("DISTANCIAESTOYAQUI", ignoreCase = true)) {
                        val optMeters = Integer.parseInt(parameterResult.rows[0].iValor)
                        distanceMeters = if (optMeters == 0) 200 else optMeters
                    }
                } catch (ee: Exception) {
                    ee.printStackTrace()
                }
            }
        })
        distanceRequest!!.execute()
    }

    private fun loadMarkerImage(url: String) {
        // One loader serves the screen and is shut down with it. NO_CACHE and NO_STORE force a
        // fresh download every time, so a changed profile picture shows up.
        val loader = picasso ?: Picasso.Builder(this)
            .downloader(OkHttp3Downloader(HttpClientFactory.getClient())).build()
        picasso = loader
        // CircleTransform crops the picture round before it reaches picassoTarget.
        loader.load(url).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .transform(CircleTransform()).into(picassoTarget)
    }

    /**
     * Tries AddressResolver first. Its "N/A" result falls back to the platform Geocoder with at
     * most one result. An empty list or any exception hides the address line, and a null list
     * changes nothing.
     */
    private fun loadAddress() {
        AddressResolver.resolve(latitude, longitude) { address ->
            if (address != "N/A") {
                tvDireccion.text = address
            } else {
                val geocoder = Geocoder(this, Locale.getDefault())
                try {
                    val addresses: List<Address>? = geocoder.getFromLocation(
                        latitude.toDouble(),
                        longitude.toDouble(),
                        1
                    )
                    if (addresses != null) {
                        if (addresses.size > 0) {
                            val fetchedAddress = addresses[0]

                            tvDireccion.visibility = View.VISIBLE
                            tvDireccion.text = fetchedAddress.getAddressLine(0)
                        } else {
                            tvDireccion.visibility = View.GONE
                        }
                    }
                } catch (e: Exception) {
                    tvDireccion.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Reads the MediaStore DATA column for a content uri. The cursor is closed both on success and
     * on any error, and the error is then rethrown. A null uri throws at once.
     */
    private fun getRealPath(selectedImageUri: Uri?): String? {
        var cursor: Cursor? = null
        val path: String?
        try {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            cursor = contentResolver.query(selectedImageUri!!, projection, null, null, null)
            val columnIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            cursor.moveToFirst()
            path = cursor.getString(columnIndex)
        } catch (e: Throwable) {
            cursor?.close()
            throw e
        }
        cursor?.close()
        return path
    }

    /**
     * Acts only when some app can handle ACTION_IMAGE_CAPTURE, and does nothing otherwise.
     * createImageFile runs first so that EXTRA_OUTPUT, shared through the FileProvider authority,
     * points at the file the result handler later resizes.
     */
    private fun takePicture() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (activities.size > 0) {
            createImageFile()
            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, "com.renvatro.android.Security24.provider", photoFile!!)
            )
            cameraLauncher.launch(intent)
        }
    }

    /**
     * With any permission missing, the picker is not opened. The permissions are requested
     * instead, and the user has to tap again.
     */
    private fun pickImage() {
        if (getMissingPermissions().size != 0) {
            requestMissingPermissions(getMissingPermissions())
        } else {
            imagePickerLauncher.launch("image/*")
        }
    }

    /**
     * Moves the camera without animation at the kept zoom. The listener runs on every camera move
     * and copies the current zoom into previousZoomLevel.
     */
    private fun moveCamera(position: LatLng) {
        val update = CameraUpdateFactory.newLatLngZoom(position, previousZoomLevel)
        googleMap?.moveCamera(update)
        if (!cameraListenerAdded) {
            cameraListenerAdded = true
            googleMap?.setOnCameraMoveListener {
                val cameraPosition = googleMap?.cameraPosition
                if (cameraPosition != null) {
                    previousZoomLevel = cameraPosition.zoom
                }
            }
        }
    }

    /**
     * Broadcast counterpart of restartAudioService. It frees the microphone before a video
     * recording starts.
     */
    private fun pauseAudioService() {
        sendBroadcast(Intent("com.renvatro.android.Security24.service.impl.PauseAudioService"))
    }

    /**
     * Streams the picked content into a fresh photo file 1024 bytes at a time. use closes both
     * streams even when an error occurs. Only IOException reaches the logging and toast below.
     */
    private fun copyImageFromUri(uri: Uri) {
        try {
            createImageFile()
            contentResolver.openInputStream(uri).use { input ->
                FileOutputStream(photoFile).use { output ->
                    val buffer = ByteArray(1024)
                    while (true) {
                        val read = input!!.read(buffer)
                        if (read == -1) {
                            break
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
            sendImage()
        } catch (e: IOException) {
            e.printStackTrace()
            val date = DeviceUtils.getDateTime()
            EventLogger().logEvent(
                alertName,
                date.substring(0, 8),
                date.substring(8, 14),
                "GALLERY PICTURE: READ FAILED",
                "",
                ""
            )
            Toast.makeText(applicationContext, getText(R.string.open_image_error), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Requires a non-null videoFragment because of the !!. It removes the preview, resets the
     * label to "00:00", and shows the voice and camera buttons again.
     */
    private fun hideVideoPreview() {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.remove(videoFragment!!).commit()
        videoFragment = null
        layoutRecordingVideo.visibility = View.GONE
        layoutFirstRow.setCardBackgroundColor(Color.TRANSPARENT)
        tvGrabarVideo.setTextColor(Color.WHITE)

        textRecordingVideo.text = "00:00"

        buttonVoiceMessage.visibility = View.VISIBLE
        buttonCamera!!.visibility = View.VISIBLE
    }

    private fun restartAudioService() {
        sendBroadcast(Intent("com.renvatro.android.Security24.service.impl.RestartAudioService"))
    }

    /**
     * Logs the alert, shows loading, and joins the attachment names with "/". It takes the
     * coordinates from lastLocation, refreshes the geofence status, then enqueues a persistent
     * alarm packet on the alarm endpoint. For example, audios "a.mp3" and "b.mp3" join to
     * "a.mp3/b.mp3", and an empty list gives "".
     */
    private fun sendAlert() {
        val sequence = RenvaTroApplication.getSettings().getEventSequence()
        EventLogger().logAlarm("ALERT", alertName, sequence.toString())

        loadingBar.show()
        val text = messageEditText!!.text.toString()

        val images = TextUtils.join("/", photoList!!)
        val videos = TextUtils.join("/", videoList!!)
        val audios = TextUtils.join("/", audioList!!)

        // The catch covers a null lastLocation by sending "0", "0".
        try {
            latitude = lastLocation!!.latitude.toString()
            longitude = lastLocation!!.longitude.toString()
        } catch (ex: Exception) {
            latitude = "0"
            longitude = "0"
        }

        // Makes the geoStatus sent in the packet match the coordinates just chosen.
        checkGeofence()
        val alarmRequest: Packet = AlarmPacket(object : PacketCallback {
            override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                RenvaTroApplication.getSettings().getSmsHelper().sendMessages(smsMessages, smsNumber, true)
            }

            override fun onSuccess(packetId: String, elapsed: Long, response: String) {
                // In ImHere mode a sent alarm is only the first step; notifying the group's
                // devices follows.
                if (isEstoyAqui) {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.alert_ok_sent),
                        Toast.LENGTH_LONG
                    ).show()
                    loadGroupDevices()
                } else {
                    loadingBar?.hide()
                    HomeActivity.alertSent = true
                    onAlertSent()
                }
            }

            override fun onFailure(packetId: String, elapsed: Long) {
                loadingBar?.hide()
                Toast.makeText(
                    this@AlertaComposeActivity,
                    resources.getString(R.string.login_error),
                    Toast.LENGTH_LONG
                ).show()
            }
        }, Date().time, "ALERT", sequence, RenvaTroApplication.getSession().getUserId(), alertCode,
            DeviceUtils.getDeviceId(this), latitude, longitude,
            accuracyString, gpsStatus, Math.round(DeviceUtils.getBatteryLevel(this)),
            Math.round(lastSpeed), "", audios, images, text,
            videos, geoStatus)
        alarmRequest.setPersistent(true)

        PacketManager.getInstance().enqueue(alarmRequest, alarmRequestId)
    }

    /**
     * Clears the map each time, so only one marker is ever shown. When the profile bitmap is ready
     * it is used directly. Otherwise a name marker is drawn and the image is requested, and
     * picassoTarget swaps the icon when it arrives. Anchor (0.5, 1.0) puts the bottom centre of
     * the icon on the position.
     */
    private fun drawMarker(position: LatLng) {
        googleMap?.clear()
        val markerImage = markerBitmap
        if (markerImage != null) {
            val markerOptions = MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(markerImage))
                .anchor(0.5f, 1.0f)
            marker = googleMap?.addMarker(markerOptions)
        } else {
            val bitmapMarker = MarkerIcon.createMarkerBitmap(this, null, panicName)
            val markerOptions = MarkerOptions()
                .position(position)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmapMarker))
                .anchor(0.5f, 1.0f)
            marker = googleMap?.addMarker(markerOptions)
            panicImageUrl?.let { loadMarkerImage(it) }
        }
    }

    /**
     * Resizes the photo in place, stops at files FileUtils.isValidImage rejects, disables the
     * media buttons and enqueues the upload. The buttons are enabled again in every outcome:
     * invalid file, exception, failed send, or any response.
     */
    private fun sendImage() {
        try {
            val maxSize = ImageConfig.MAX_IMAGE_SIZE
            ImageResizer(photoPath).resize(maxSize, maxSize)
            currentUpload = null
            if (!FileUtils.isValidImage(photoFile)) {
                val date = DeviceUtils.getDateTime()
                EventLogger().logEvent(
                    alertName,
                    date.substring(0, 8),
                    date.substring(8, 14),
                    "ERROR PROCESSING PICTURE: $photoPath",
                    "",
                    ""
                )
                Toast.makeText(this, resources.getString(R.string.sending_image_error), Toast.LENGTH_LONG).show()
                enableMediaButtons()
                return
            }
            buttonVoiceMessage.isEnabled = false
            buttonVoiceMessage.isClickable = false
            buttonCamera!!.isEnabled = false
            buttonVideo.isEnabled = false

            val body = UploadPacket(object : PacketCallback {
                override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                    RenvaTroApplication.getSettings().getSmsHelper().sendMessages(smsMessages, smsNumber, true)
                }

                override fun onSuccess(packetId: String, elapsed: Long, response: String) {
                    try {
                        // A response counts as accepted only if it parses as a JSON array.
                        // Anything else goes to the catch and is treated as an error.
                        JSONArray(response)
                        enableMediaButtons()
                        // The name is added only after acceptance, so photoList never lists a
                        // photo the server refused.
                        photoList!!.add(photoName!!)
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_image_ok),
                            Toast.LENGTH_SHORT
                        ).show()
                        photosSent++
                        tvEnviarImagen.text = getString(R.string.photos_sent, photosSent.toString())
                    } catch (e: JSONException) {
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_image_error),
                            Toast.LENGTH_LONG
                        ).show()
                        enableMediaButtons()
                        // Clears the name so a failed photo is not listed later.
                        photoName = null
                    }
                }

                override fun onFailure(packetId: String, elapsed: Long) {
                    Toast.makeText(
                        this@AlertaComposeActivity,
                        resources.getString(R.string.sending_image_error),
                        Toast.LENGTH_LONG
                    ).show()
                    enableMediaButtons()
                    photoName = null
                }
            }, photoPath, "image/jpeg")
            Log.d("Photo", photoPath!!)
            PacketManager.getInstance().enqueue(body, uploadRequestId)
        } catch (e: Exception) {
            Toast.makeText(this, resources.getString(R.string.sending_image_error), Toast.LENGTH_LONG).show()
            enableMediaButtons()
        }
    }

    private fun showOutOfCoverage() {
        val alertMessage = getString(R.string.my_alerts_out_of_coverage_area)
        ConfirmDialog(
            this,
            null,
            alertMessage,
            false,
            null,
            DialogCallback { }
        ).show()
    }

    /**
     * Sends to each contact once, walking from the end of the list. With 3 contacts, contactIndex
     * starts at 3 and the chain sends to elements 2, 1 and 0. The finally block decrements even
     * when sending throws.
     */
    private fun sendSmsToContacts(alarm: String) {
        // A new walk starts only after the previous one has finished, that is, when the index is
        // below 1.
        if (contactIndex < 1) {
            contactIndex = AlarmSmsHelper.getContacts(alarm).size
        }

        while (contactIndex > 0) {
            val contact = AlarmSmsHelper.getContacts(alarm)[contactIndex - 1]
            // A leading "+" is removed, so "+12345" becomes "12345".
            val phoneNumber = contact.number.replace("+", "")
            try {
                SmsSender.send(this, phoneNumber, smsMessage, 1)
                val dateLog = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
                EventLogger().logEvent(
                    "SEND SMS TO CONTACT " + contact.name + " (" + phoneNumber + ")",
                    dateLog.substring(0, 8),
                    dateLog.substring(8, 14),
                    "",
                    "",
                    ""
                )
            } catch (e: Exception) {
                val dateLog = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
                EventLogger().logEvent(
                    "ERROR SENDING SMS TO CONTACT " + contact.name + " (" + phoneNumber + ")",
                    dateLog.substring(0, 8),
                    dateLog.substring(8, 14),
                    "",
                    "",
                    ""
                )
            } finally {
                contactIndex--
            }
        }
    }

    /**
     * Works like the image upload but without resizing or validation. Acceptance adds videoName to
     * videoList.
     */
    private fun sendVideo() {
        try {
            currentUpload = null
            buttonVoiceMessage.isEnabled = false
            buttonVoiceMessage.isClickable = false
            buttonCamera!!.isEnabled = false
            buttonVideo.isEnabled = false

            val body = UploadPacket(object : PacketCallback {
                override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                    RenvaTroApplication.getSettings().getSmsHelper().sendMessages(smsMessages, smsNumber, true)
                }

                override fun onSuccess(packetId: String, elapsed: Long, response: String) {
                    try {
                        // The same JSON-array check as the photo upload decides acceptance.
                        JSONArray(response)
                        enableMediaButtons()
                        videoList!!.add(videoName)
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_video_ok_android),
                            Toast.LENGTH_SHORT
                        ).show()
                        videosSent++
                        tvGrabarVideo.text = getString(R.string.videos_sent, videosSent.toString())
                    } catch (e: JSONException) {
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_video_error),
                            Toast.LENGTH_LONG
                        ).show()
                        enableMediaButtons()
                        videoName = null
                    }
                }

                override fun onFailure(packetId: String, elapsed: Long) {
                    Toast.makeText(
                        this@AlertaComposeActivity,
                        resources.getString(R.string.sending_video_error),
                        Toast.LENGTH_LONG
                    ).show()
                    enableMediaButtons()
                    videoName = null
                }
            }, videoPath, "video/mp4")
            Log.d("Video", videoPath!!)
            PacketManager.getInstance().enqueue(body, uploadRequestId)
        } catch (e: Exception) {
            Toast.makeText(this, resources.getString(R.string.sending_video_error), Toast.LENGTH_LONG).show()
            enableMediaButtons()
        }
    }

    /**
     * Restores the layout and the audio service, then reminds the user to hold the button.
     */
    override fun onRecordingCancelled() {
        hideVideoPreview()
        restartAudioService()
        Toast.makeText(this, "Mantenga presionado el botón para grabar", Toast.LENGTH_SHORT).show()
    }

    /**
     * Action 0 retries the push sending and action 1 reloads the group's devices. Cancel treats
     * the alert as sent and closes the screen. Nothing is shown once the activity is finishing,
     * because a dialog cannot attach to a closing window.
     */
    fun showSendError(action: Int) {
        if (!isFinishing) {
            val builder = androidx.appcompat.app.AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.error))
            builder.setMessage(getString(R.string.alert_notification_send_error_android))
            builder.setCancelable(true)
            builder.setIcon(R.drawable.ic_error_outline_black_36dp)
            builder.setPositiveButton(getString(R.string.retry)) { dialog, _ ->
                when (action) {
                    0 -> sendPushNotifications()
                    1 -> loadGroupDevices()
                }
                dialog.cancel()
            }
            builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                dialog.cancel()
                onAlertSent()
            }
            val alertDialog = builder.create()
            alertDialog.show()
            alertDialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .setTextColor(resources.getColor(R.color.darkGrayRenvaTro))
            alertDialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(resources.getColor(R.color.darkGrayRenvaTro))
        }
    }

    fun showSendingNotifications() {
        mTxtLoading.setText(R.string.sending_notification_android)
        mViewLoadingText.visibility = View.VISIBLE
    }

    override fun onRecordingError() {
        Toast.makeText(this, R.string.video_recording_error_android, Toast.LENGTH_LONG).show()
        hideVideoPreview()
        restartAudioService()
    }

    /**
     * Shows an indefinite snackbar and dismisses it after a posted delay, which allows any
     * duration in ms, such as 1500. Both view and message must be non-null.
     */
    fun showSnackbar(view: View?, message: String?, duration: Int) {
        val snackbar = Snackbar.make(view!!, message!!, Snackbar.LENGTH_INDEFINITE)
        snackbar.show()
        Handler().postDelayed({
            snackbar.dismiss()
        }, duration.toLong())
    }

    /**
     * Creates deviceId_timestamp.mp3 in the SmartPanics folder and configures MediaRecorder for
     * the microphone, an MPEG-4 container, AAC, mono and 44100 Hz. It then starts the recorder and
     * the tick timer. If prepare or start fails, it shows an error and returns before the timer is
     * scheduled.
     */
    protected fun startVoiceRecording() {
        recordStartTime = Date().time
        val mediaFolder = "${applicationContext.getExternalFilesDir(null)}/SmartPanics/"
        val mediaStorageDir = File(mediaFolder)

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdir()
        }

        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale("en_US")).format(Date())

        audioPath = mediaStorageDir.toString() + "/" + DeviceUtils.getDeviceId(this) + "_" + timestamp + ".mp3"
        audioName = "$timestamp.mp3"
        Log.d("VoiceRecorder", audioPath!!)

        recorder = MediaRecorder().apply {
            // MediaRecorder's state machine needs the audio source before the output format, the
            // format before the encoder, and all of them before prepare.
            reset()
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(256)
            setAudioChannels(1)
            setAudioSamplingRate(44100)
            setOutputFile(audioPath)
        }

        try {
            recorder!!.prepare()
            recorder!!.start()

            Log.d("VoiceRecorder", "Inicio grabacion")
            val date = DeviceUtils.getDateTime()
            EventLogger().logEvent(
                "STARTED RECORDING AUDIO",
                date.substring(0, 8),
                date.substring(8, 14),
                "",
                "",
                ""
            )
        } catch (e: Exception) {
            Toast.makeText(
                this,
                resources.getString(R.string.sending_audio_error),
                Toast.LENGTH_LONG
            ).show()
            return
        }

        recordTimer = Timer()
        // The first tick runs at once, with delay 0, and then every 1000 ms. So the label reaches
        // "0:01" right after the press.
        recordTimer!!.schedule(object : TimerTask() {
            override fun run() {
                recordTickHandler!!.sendEmptyMessage(0)
            }
        }, 0L, 1000L)
    }

    /**
     * The recorder is stopped, reset and released in that order. MediaRecorder.stop throws when no
     * valid audio was captured; that case releases the recorder, logs an error and re-enables the
     * buttons.
     */
    protected fun finishVoiceRecording() {
        try {
            recorder!!.stop()
            recorder!!.reset()
            recorder!!.release()
            val date = DeviceUtils.getDateTime()
            EventLogger().logEvent(
                "STOPPED RECORDING AUDIO",
                date.substring(0, 8),
                date.substring(8, 14),
                "",
                "",
                ""
            )
        } catch (e: Exception) {
            recorder?.release()
            val date = DeviceUtils.getDateTime()
            EventLogger().logEvent(
                "ERROR RECORDING AUDIO",
                date.substring(0, 8),
                date.substring(8, 14),
                "",
                "",
                ""
            )
            enableMediaButtons()
            Toast.makeText(this, resources.getString(R.string.sending_audio_error), Toast.LENGTH_LONG).show()
            return
        }
        Log.d("VoiceRecorder", "Fin grabacion")
        val elapsed = Date().time - recordStartTime
        // Shorter recordings than minRecordMillis are dropped, not uploaded. Elapsed
        // time runs from ACTION_DOWN to after stop, and stop runs 500 ms after release. So a 2.6 s
        // press measures about 3.1 s and is uploaded, while a 2.4 s press measures about 2.9 s and
        // is dropped.
        if (elapsed < minRecordMillis.toLong()) {
            // Recording too short: ask the user to keep the button pressed
            showSnackbar(contentView, getString(R.string.alert_keep_btn_press), 1500)
            // Re-enables the buttons directly, because a dropped recording never reaches an upload
            // callback.
            buttonVoiceMessage.isEnabled = true
            buttonVoiceMessage.isClickable = true
            buttonCamera!!.isEnabled = true
            buttonVideo.isEnabled = true
        } else {
            currentUpload = null
            val body = UploadPacket(object : PacketCallback {
                override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                    RenvaTroApplication.getSettings().getSmsHelper().sendMessages(smsMessages, smsNumber, true)
                }

                override fun onSuccess(packetId: String, elapsed: Long, response: String) {
                    try {
                        JSONArray(response)
                        enableMediaButtons()
                        audioList!!.add(audioName)
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_audio_ok),
                            Toast.LENGTH_SHORT
                        ).show()
                        audiosSent++
                        tvGrabar.text = getString(R.string.audios_sent, audiosSent.toString())
                    } catch (e: JSONException) {
                        Toast.makeText(
                            this@AlertaComposeActivity,
                            resources.getString(R.string.sending_audio_error),
                            Toast.LENGTH_LONG
                        ).show()
                        enableMediaButtons()
                        audioName = null
                    }
                }

                override fun onFailure(packetId: String, elapsed: Long) {
                    Toast.makeText(
                        this@AlertaComposeActivity,
                        resources.getString(R.string.sending_audio_error),
                        Toast.LENGTH_LONG
                    ).show()
                    enableMediaButtons()
                    audioName = null
                }
            }, audioPath, "audio/3gpp")
            // The packet already holds the path, so clearing audioPath afterwards does not affect
            // the upload.
            PacketManager.getInstance().enqueue(body, uploadRequestId)
            Log.d("Audio", audioPath!!)
            audioPath = null
        }
    }

    /**
     * Posts every pending payload to the push queue endpoint. Each payload is wrapped as the
     * ppq_msg string with its double quotes escaped, so {"to":"x"} is sent as {\"to\":\"x\"}.
     * Responses come back asynchronously and are counted against the number sent.
     */
    fun sendPushNotifications() {
        val port = RenvaTroApplication.getServer().getPort().toString()
        val host = RenvaTroApplication.getServer().getServerAddress()
        val path = "/rest/p_push_queue/" + UrlParams.buildQuery(true)
        val url = "$host:$port$path"
        responseCount = 0

        // listCount is fixed before sending, so removals made by responses do not change the
        // target count.
        val listCount = pendingMessages.size
        for (message in pendingMessages) {
            val body = "{\"Name\":\"\", \"ppq_estado\":0, \"ppq_msg\":\"" +
                Regex("\"").replace(message, "\\\\\"") + "\"}"
            val token = RenvaTroApplication.getAppConfigData().getToken()

            val callback = object : ResponseCallback {
                override fun onResponse(success: Boolean, response: String) {
                    // Failures are counted too, so the final check still runs when some requests
                    // fail.
                    responseCount = responseCount + 1
                    if (success) {
                        try {
                            val msg = JSONObject(response).getString("ppq_msg")
                            val ppqMsg = JSONObject(msg)
                            // The device token is read from message.token when present, otherwise
                            // from "to". The payloads built in loadGroupDevices use "to".
                            val data: String = if (ppqMsg.has("message")) {
                                ppqMsg.getJSONObject("message").getString("token")
                            } else {
                                ppqMsg.getString("to")
                            }
                            val size = pendingMessages.size
                            for (index in 0 until size) {
                                // Removes the first pending payload that contains the token and
                                // then stops, so one confirmation removes exactly one entry.
                                if (pendingMessages[index].contains(data)) {
                                    pendingMessages.removeAt(index)
                                    break
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                    // Example: 3 sent and 2 confirmed leaves 1 pending after the third response,
                    // which opens the retry dialog. A retry then sends only that one.
                    if (responseCount == listCount) {
                        hideLoading()
                        if (pendingMessages.size != 0) {
                            showSendError(0)
                        } else {
                            Toast.makeText(
                                applicationContext,
                                resources.getString(R.string.sending_notification_ok_android),
                                Toast.LENGTH_LONG
                            ).show()
                            onAlertSent()
                        }
                    }
                }
            }
            PostRequest(url, "application/json;charset=UTF-8", body, token, callback).execute()
        }
    }

    override fun onStopRequested() {
        stopVideoRecording()
    }

    /**
     * The parameter order is lng then lat, passed on unchanged.
     */
    override fun onLocationUpdate(
        tracker: LocationTracker?,
        lng: Double,
        lat: Double,
        accuracy: Float,
        gps: String?,
        speed: Float,
        bearing: Float
    ) {
        onLocationChanged(tracker, lng, lat, accuracy, gps, speed, bearing)
    }

    override fun onNoLocationsFound() {
        Toast.makeText(this, R.string.no_locations_found, Toast.LENGTH_LONG).show()
    }

    /**
     * Fetches up to 1000 devices for the configured group and account. It keeps those with group
     * enabled set to 1 and a non-empty push token different from this device's, and builds one
     * payload per kept device. If there is at least one recipient and more than one row, it sends
     * pushes; otherwise it shows the ImHere dialog. A failed request, a bad row or an exception
     * ends in showSendError(1).
     */
    fun loadGroupDevices() {
        val port = RenvaTroApplication.getServer().getPort().toString()
        val baseUrl = RenvaTroApplication.getServer().getServerAddress() + ":" + port +
            "/rest/search/smartpaniccuenta?limit=1000&filter=" +
            Uri.encode(
                "[{\"property\":\"GrupoId\",\"value\":" + RenvaTroApplication.getAppConfigData().getGroupId() +
                    "},{\"property\":\"CuentaId\",\"value\":" + RenvaTroApplication.getAppConfigData().accountId + "}]"
            )
        val url = baseUrl + UrlParams.buildQuery(false)

        Log.i("GRUPO", url)

        RestRequest(
            url,
            object : ResponseCallback {
                override fun onResponse(success: Boolean, response: String) {
                    if (success) {
                        try {
                            // Both lists are replaced, so a retry does not add duplicates.
                            recipients = ArrayList()
                            pendingMessages = ArrayList()
                            val array = JSONObject(response).getJSONArray("rows")
                            val listCount = array.length()

                            for (i in 0 until listCount) {
                                val device = Device()
                                // One row that fails to parse aborts the whole load.
                                if (!device.parseJson(array.getJSONObject(i))) {
                                    showSendError(1)
                                    return
                                }
                                // Enviar mensaje a celulares con token potencialmente activos
                                // para mi cuenta
                                if (device.getGroupEnabled() == 1
                                    && RenvaTroApplication.getSession().getPushToken() != device.getPushToken()
                                    && device.getPushToken() != null
                                    && device.getPushToken() != ""
                                ) {
                                    recipients.add(device)
                                    val sB2Message: StringBuilder
                                    // Android devices get a data-only payload. Other types also
                                    // get a notification block with the default sound and badge 0.
                                    if (device.getTipo() == "ANDROID") {
                                        val title = getString(R.string.app_name)
                                        val alarm = getString(R.string.here_i_am)
                                        val userName = RenvaTroApplication.getServer().getUserName()
                                        val pushTk = device.getPushToken()
                                        sB2Message = StringBuilder()
                                        sB2Message.append("{\"data\":{\"action\":\"EVENT_IM_HERE\", \"title\": \"")
                                        sB2Message.append(title)
                                        sB2Message.append("\",\"body\": \"")
                                        sB2Message.append(alarm)
                                        sB2Message.append(" - ")
                                        sB2Message.append(userName)
                                        sB2Message.append("\"},\"to\":\"")
                                        sB2Message.append(pushTk)
                                        sB2Message.append("\"}")
                                    } else {
                                        val title = getString(R.string.app_name)
                                        val alarm = getString(R.string.here_i_am)
                                        val userName = RenvaTroApplication.getServer().getUserName()
                                        val pushTk = device.getPushToken()
                                        sB2Message = StringBuilder()
                                        sB2Message.append("{\"data\":{\"action\":\"EVENT_IM_HERE\"},\"notification\":{\"content_available\":true,\"title\": \"")
                                        sB2Message.append(title)
                                        sB2Message.append("\",\"body\": \"")
                                        sB2Message.append(alarm)
                                        sB2Message.append(" - ")
                                        sB2Message.append(userName)
                                        sB2Message.append("\",\"sound\":\"default\",\"badge\":0},\"to\":\"")
                                        sB2Message.append(pushTk)
                                        sB2Message.append("\"}")
                                    }
                                    pendingMessages.add(sB2Message.toString())
                                }
                            }
                            loadingBar?.hide()
                            // Example: two rows, one carrying this device's own token, give 1
                            // recipient and 2 rows, so pushes are sent. A single row always goes
                            // to the dialog.
                            if (recipients.size != 0 && array.length() != 1) {
                                sendPushNotifications()
                                showSendingNotifications()
                                return
                            }
                            showImHereDialog()
                            return
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // Reached when the request failed or parsing threw.
                    hideLoading()
                    showSendError(1)
                }
            }, RequestMode.HYBRID
        ).execute()
    }

    fun hideLoading() {
        mViewLoadingText.visibility = View.GONE
    }

    /**
     * Stores the fix as strings and enables sending for any fix other than (0, 0). It moves
     * lastLocation to the fix, which replaces any tapped point, then refreshes the geofence
     * status, the map and the address.
     */
    fun onLocationChanged(
        tracker: LocationTracker?,
        lng: Double,
        lat: Double,
        accuracy: Float,
        gps: String?,
        speed: Float,
        bearing: Float
    ) {
        latitude = lat.toString()
        longitude = lng.toString()
        accuracyString = accuracy.toInt().toString()
        gpsStatus = gps!!
        lastSpeed = speed
        lastAccuracy = bearing
        Log.i("TAG", Date(System.currentTimeMillis()).toString() + "Location updated with coords " + latitude + ", " + longitude)
        // (0, 0) is treated as no fix, so sending stays disabled.
        if (lat != 0.0 || lng != 0.0) {
            sendButton!!.isEnabled = true
        }
        lastLocation = LatLng(lat, lng)
        checkGeofence()
        updateMapLocation(lastLocation!!)
        loadAddress()
    }

    /**
     * Uses the screen title as the dialog title, and closes the screen when the dialog's callback
     * runs.
     */
    fun showImHereDialog() {
        val title = textTitle.text.toString()
        val status = getString(R.string.im_here_notification)
        val callback = DialogCallback { finish() }
        ConfirmDialog(this, title, status, false, null, callback).show()
    }

    /**
     * Logs videoPath, removes the preview, uploads the video and restarts the audio service.
     * sendVideo reads videoPath and videoName, not the fragment, so hiding the preview first is
     * harmless.
     */
    override fun onVideoSaved(encodedPath: String, name: String) {
        val date = DeviceUtils.getDateTime()
        EventLogger().logEvent(
            alertName,
            date.substring(0, 8),
            date.substring(8, 14),
            "VIDEO RECORDED: $videoPath",
            "",
            ""
        )
        hideVideoPreview()
        sendVideo()
        restartAudioService()
    }

    /**
     * Shows the loading text and hides the map view until the first updateMapLocation reveals it.
     * A tap moves lastLocation and the marker, and enables sending only within distanceMeters of
     * the GPS fix; otherwise it shows the distance dialog and disables sending.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        ViewAnimations.show(mViewLoadingText)
        val fragment: Fragment? = mapFragment
        if (fragment != null) {
            val view = fragment.view
            if (view != null) {
                ViewAnimations.makeInvisible(view)
            }
        }
        this.googleMap = googleMap
        googleMap.uiSettings?.setMapToolbarEnabled(false)
        this.googleMap?.setOnMapClickListener { position ->
            lastLocation = position
            updateMapLocation(position)
            if (!isWithinDistance()) {
                showDistanceAlert()
                sendButton!!.isEnabled = false
            } else {
                sendButton!!.isEnabled = true
            }
        }
    }

    /**
     * Draws the marker, moves the camera, swaps the loading text for the map and refreshes the
     * address.
     */
    private fun updateMapLocation(position: LatLng) {
        drawMarker(position)
        moveCamera(position)
        ViewAnimations.hide(mViewLoadingText)
        val fragment: Fragment? = mapFragment
        if (fragment != null) {
            val view = fragment.view
            if (view != null) {
                ViewAnimations.show(view)
            }
        }
        loadAddress()
    }

    /**
     * Called from every upload outcome. It clears currentUpload and enables all three media
     * buttons.
     */
    protected fun enableMediaButtons() {
        currentUpload = null
        buttonVoiceMessage.isEnabled = true
        buttonVoiceMessage.isClickable = true
        buttonCamera!!.isEnabled = true
        buttonVideo.isEnabled = true
    }

    /**
     * Index 0 opens the gallery picker and index 1 opens the camera.
     */
    private fun showPhotoOptions() {
        val options = arrayOf<CharSequence>(
            getString(R.string.gallery),
            TextFormat.styled(getString(R.string.camera))
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.photo)
            .setItems(options) { _, item ->
                when (item) {
                    0 -> pickImage()
                    1 -> takePicture()
                }
            }
        builder.create().show()
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                RenvaTroApplication.getSettings().setPictureCounter(RenvaTroApplication.getSettings().getPictureCounter())
                val date = DeviceUtils.getDateTime()
                EventLogger().logEvent(
                    alertName,
                    date.substring(0, 8),
                    date.substring(8, 14),
                    "PICTURE TAKEN: $photoPath",
                    "",
                    ""
                )
                sendImage()
            }
        } else if (requestCode == REQUEST_GALLERY) {
            if (resultCode != RESULT_OK) {
                return
            }
            try {
                val realPath = getRealPath(result?.data)
                copyGalleryImage(realPath ?: "")
            } catch (e: Exception) {
                e.printStackTrace()

                val date = DeviceUtils.getDateTime()
                EventLogger().logEvent(
                    alertName,
                    date.substring(0, 8),
                    date.substring(8, 14),
                    "GALLERY PICTURE: READ FAILED",
                    "",
                    ""
                )
                Toast.makeText(applicationContext, getText(R.string.open_image_error), Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == REQUEST_VIDEO) {
            if (resultCode == RESULT_OK) {
                val date = DeviceUtils.getDateTime()
                EventLogger().logEvent(
                    alertName,
                    date.substring(0, 8),
                    date.substring(8, 14),
                    "VIDEO RECORDED: $videoPath",
                    "",
                    ""
                )
                sendVideo()
            }
            restartAudioService()
        }
    }

    /**
     * Undoes the receiver registration from onCreate and shuts down the Picasso loader, if one was
     * built.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(smsReceiver)
        picasso?.shutdown()
    }

    companion object {
        private val TAG: String = AlertaComposeActivity::class.java.simpleName

        private const val REQUEST_CAMERA = 1888
        private const val REQUEST_GALLERY = 1889
        private const val REQUEST_VIDEO = 1891

        /**
         * Runs finishVoiceRecording when the 500 ms release delay ends. The weak reference keeps a
         * pending message from holding the activity, and the message does nothing once the
         * activity is gone.
         */
        class AudioStopHandler(activity: AlertaComposeActivity) : Handler() {
            private val activityRef: WeakReference<AlertaComposeActivity> = WeakReference(activity)

            override fun handleMessage(msg: Message) {
                val activity = activityRef.get()
                activity?.finishVoiceRecording()
            }
        }

        /**
         * Handles the message sent in onCreate by passing the activity to
         * LocationTracker.requestLocation. It skips the call if the activity has already been
         * collected.
         */
        class LocationHandler(activity: AlertaComposeActivity) : Handler() {
            private val activityRef: WeakReference<AlertaComposeActivity> = WeakReference(activity)

            override fun handleMessage(msg: Message) {
                val activity = activityRef.get()
                if (activity != null) {
                    LocationTracker.requestLocation(activity, null)
                }
            }
        }

        /**
         * Adds one second per tick and redraws the label. It runs on the thread that created it,
         * so the Timer thread never touches views.
         */
        class RecordTimerHandler(activity: AlertaComposeActivity) : Handler() {
            private val activityRef: WeakReference<AlertaComposeActivity> = WeakReference(activity)

            override fun handleMessage(msg: Message) {
                val activity = activityRef.get()
                if (activity != null) {
                    activity.recordSeconds = activity.recordSeconds + 1L
                    activity.updateRecordingTime()
                }
            }
        }
    }
}
