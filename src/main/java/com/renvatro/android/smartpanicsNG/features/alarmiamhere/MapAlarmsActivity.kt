/*
 * Runs the screen shown while an alarm is active. It shows the alarm's position on a map, lets the
 * user add text, voice, photo and video to the alarm, and ends the alarm on a long press. onCreate
 * picks the packet id, registers the alarm and upload queues in PacketQueue, starts
 * AlarmBackgroundService when it is not running, and calls initViews to wire the controls.
 * Broadcast receivers write position and send status into shared fields (latitude, longitude,
 * accuracy, positionMethod, locationStatus, canSend), and every outgoing packet copies those
 * fields. Each media item is first uploaded as a FileUploadJob on the upload queue, and only a
 * JSON array reply causes a PacketBuilder naming the file to be queued on the alarm queue. canSend
 * blocks new photo, gallery and voice captures and the cancel action until enableCaptureButtons or
 * a status broadcast sets it back.
 */
package com.renvatro.android.smartpanicsNG.features.alarmiamhere

import rh.AlarmState
import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.os.Vibrator
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import th.AlarmCanceller
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import com.renvatro.android.Security24.R
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication
import com.renvatro.android.smartpanicsNG.features.chat.ChatActivity
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService
import com.renvatro.android.smartpanicsNG.service.impl.OnMyWayService
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import contacts.ContactsHelper
import zg.ConfirmDialog
import geo.MapsUtils
import com.jakewharton.picasso.OkHttp3Downloader
import ah.BitmapScaler
import ah.ImageUrlBuilder
import kotlinx.coroutines.launch
import logging.AppLogger
import markers.MarkerBitmapFactory
import network.HttpClientFactory
import org.json.JSONArray
import org.json.JSONException
import queue.FileUploadJob
import queue.PacketBuilder
import queue.PacketQueue
import queue.PacketRequest
import queue.PacketUrl
import sender.SendCallback
import app.device.AddressResolver
import app.device.CircleTransform
import app.device.AlarmTypes as Constants
import app.device.FileUtils
import app.device.ImageResizer
import app.device.LockPrompt as PinValidator
import app.device.ReceiverRegistrar
import app.device.UrlParams
import app.device.DeviceUtils as Utils
import xg.VideoFragment
import ui.ViewUtils
import java.io.File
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
import kotlin.math.roundToInt

/**
 * Implements AlarmListener so the application can close the screen when the alarm ends elsewhere.
 * It implements VideoFragment.Listener to receive the outcome of each video recording, and
 * OnMapReadyCallback to take the map once the fragment has loaded it.
 */
class MapAlarmsActivity : BaseActivity(), RenvaTroApplication.AlarmListener,
    VideoFragment.Listener, OnMapReadyCallback {

    /**
     * The single position marker. addMarker clears the map and creates a new one on each position
     * update, and iconTarget replaces its icon once the logo has loaded.
     */
    private var mSOSMarker: Marker? = null
    private var picasso: Picasso? = null
    private var logoUrl: String? = null
    private var userName: String = ""
    /**
     * Copied into every packet of this alarm and passed to the background service. It is kept
     * across recreation under PACKET_ID; otherwise it is taken from nextPacketId, and the packet
     * count is reset to 0 at the same time.
     */
    private var alarmPacketId = 0
    private var mapFragment: SupportMapFragment? = null
    private var mMap: GoogleMap? = null
    private var latitude: String = "0"
    private var longitude: String = "0"
    private var accuracy: String = "0"
    private var positionMethod: String = "OFF"
    private var bearing: Float = 0f
    private var alarmCode: String? = null
    private var cancelCode: String? = null
    /**
     * Read from the "alarm" intent extra and replaced by "" when absent. It selects the label,
     * colour, icon, type code and alarm queue.
     */
    private var alarmType: String? = ""
    /**
     * Set to "alarm_fired" in onCreate unless the intent carries "mode". Only "alarm_delayed"
     * changes what finishAlarm does.
     */
    private var mode: String? = null
    private var smsAlarmType: String = ""
    /**
     * Number of contacts still waiting for the alarm SMS. A value below 1 means no chain is
     * running, so the next chain restarts the count.
     */
    private var pendingContacts = 0
    private var smsMessage: String? = null
    private var imageFile: File? = null
    /**
     * False while a voice, photo or video capture or upload is in progress. While false, the
     * gallery, camera and voice buttons do nothing, and a long press on cancel shows a toast
     * instead of cancelling. enableCaptureButtons and every status broadcast set it back to true.
     */
    private var canSend = true
    private var autoRecordVideo = false
    private var videoFragment: VideoFragment? = null
    private var mediaPlayer: MediaPlayer? = null
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Set on each path that ends the alarm on purpose. onDestroy logs an unexpected termination
     * while it is still false.
     */
    private var closedByUser = false
    private var sentPacketId: String? = null
    /**
     * photoPath is the absolute JPEG path that gets uploaded. simplePhotoPath holds only its date
     * stamp, without extension, and that stamp is what the alarm packet names.
     */
    private var photoPath: String? = null
    private var simplePhotoPath: String? = null
    /**
     * Queue that carries the alarm packets. ON_MY_WAY alarms reuse OnMyWayService.queueId; other
     * types register their own queue in onCreate.
     */
    var alarmQueueId: Long = 0
        private set
    /**
     * Queue that carries file uploads to the configured upload server. Media packets go on
     * alarmQueueId only after their upload on this queue succeeds.
     */
    private var uploadQueueId: Long = 0
    /**
     * Seconds shown on the voice-recording clock. It is reset on each press and advanced once a
     * second by RecordTimerHandler.
     */
    var recordSeconds: Long = 0
    /**
     * Both timers run their tasks on background threads and reach the views only through the
     * Handlers below. onDestroy cancels both.
     */
    private var recordTimer: Timer? = null
    private var stopTimer: Timer? = null
    private var recordTimerHandler: Handler? = null
    private var stopRecordingHandler: Handler? = null
    private var audioPath: String? = null
    var audioFileName: String? = null
    /**
     * Restored from FIRST_ALARM_SENT, which onSaveInstanceState takes from the finish button's
     * enabled state. A recreated screen therefore keeps the cancel button unlocked once an alarm
     * broadcast has been seen.
     */
    private var firstAlarmSent = false
    private var simpleVideoPath: String? = null
    private var videoPath: String? = null
    /**
     * Set by the long press on cancel. A video that finishes saving after that point is not
     * uploaded.
     */
    private var cancelling = false
    /**
     * Starts as "I". updateLocationStatus only recomputes it while it is still "I", so once it
     * holds any other value it keeps it. It is copied into every packet.
     */
    private var locationStatus: String = "I"
    /**
     * Limits the out-of-coverage dialog to one showing per screen instance.
     */
    private var showCoverageDialog = true
    private var positionReceiver: BroadcastReceiver? = null
    private var smsContactsReceiver: BroadcastReceiver? = null
    private var cancelReceiver: BroadcastReceiver? = null
    /**
     * Lets the contact SMS chain start at most once per screen instance.
     */
    private var smsSent = false
    private var fromService = false
    private var alarmService: AlarmBackgroundService? = null
    private var serviceBound = false
    private var blinkAnimatorSet: AnimatorSet? = null
    private var snackbarEnabled = true
    /**
     * Each flag blocks the other button's touch handling, so a voice recording and a video
     * recording cannot be started at the same time.
     */
    private var recordingVideo = false
    private var recordingAudio = false
    private lateinit var imagePickerLauncher: ActivityResultLauncher<String>
    private lateinit var cameraLauncher: ActivityResultLauncher<Intent>

    /**
     * Receives the circle-cropped logo from Picasso and turns it into the marker icon. Load
     * failures leave the default icon built by addMarker in place.
     */
    private var iconTarget: Target = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
            // Scales the icon with screen density: at 480 dpi the size is 105 px, and at 320 dpi
            // it is (320*105)/480 = 70 px.
            val size: Int = (resources.displayMetrics.densityDpi * 105) / 480
            val scaled = BitmapScaler.scale(bitmap, size, size)
            val markerBitmap =
                MarkerBitmapFactory.createMarkerBitmap(this@MapAlarmsActivity, scaled, null, 0L)
            // Only a marker that exists and is visible gets the icon. Exceptions from setIcon are
            // swallowed, so a late load after the marker was removed does not crash.
            if (mSOSMarker != null && mSOSMarker!!.isVisible) {
                try {
                    mSOSMarker!!.setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
                } catch (e: Exception) {
                }
            }
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        }
    }

    /**
     * Casts the binder to AlarmBackgroundService.LocalBinder, so it only works with the binder
     * that service returns. serviceBound records whether the connection is live.
     */
    private val serviceConnection: ServiceConnection =
        object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                val binder = service as AlarmBackgroundService.LocalBinder
                alarmService = binder.getService()
                serviceBound = true
            }

            override fun onServiceDisconnected(arg0: ComponentName) {
                serviceBound = false
            }
        }

    /**
     * All views below are assigned in initViews, which onCreate calls after setContentView.
     * Reading any of them earlier throws because the lateinit has not been set.
     */
    private lateinit var viewBackgroundApp: RelativeLayout
    private lateinit var labelNoConnection: TextView
    private lateinit var viewMapContent: RelativeLayout
    private lateinit var videoPreviewLayout: FrameLayout
    private lateinit var mBtnFinish: CardView
    private lateinit var tvBtnCancel: TextView
    private lateinit var tvState: TextView
    private lateinit var tvDireccion: TextView
    private lateinit var textRecording: TextView
    private lateinit var textRecordingVideo: TextView
    private lateinit var buttonCamara: LinearLayout
    private lateinit var buttonGallery: LinearLayout
    private lateinit var buttonVoiceMessage: LinearLayout
    private lateinit var buttonWriteMessage: LinearLayout
    private lateinit var buttonTel: LinearLayout
    private lateinit var mBtnRecordVideo: LinearLayout
    private lateinit var noAlarmSendLabel: TextView
    private lateinit var llBackTitle: LinearLayout
    private lateinit var rlMap: RelativeLayout
    private lateinit var tvGrabar: TextView
    private lateinit var tvGrabarVideo: TextView
    private lateinit var packetStatusImage: ImageView
    private lateinit var layoutFirstRow: CardView
    private lateinit var layout_second_row: CardView
    private lateinit var labelLength: TextView
    private lateinit var editTextMessage: AppCompatEditText
    private lateinit var contentButtons: RelativeLayout
    private lateinit var layoutRecording: LinearLayout
    private lateinit var layoutRecordingVideo: LinearLayout
    private lateinit var btnEnviar: CardView
    private lateinit var btnCancelar: CardView
    private lateinit var llMessage: LinearLayout

    /**
     * Finds the views and wires every control: map loading, the message editor, the PIN-guarded
     * background cover, the cancel button, capture buttons, the keyboard-driven map hiding and the
     * alarm name label. alarmType and firstAlarmSent must already be set, because the cover,
     * colour, finish button state and label are chosen from them here.
     */
    @SuppressLint("HandlerLeak", "ClickableViewAccessibility")
    protected fun initViews() {
        tvState = findViewById(R.id.tvState)
        tvBtnCancel = findViewById(R.id.tvBtnCancel)
        llBackTitle = findViewById(R.id.llBackTitle)
        tvGrabarVideo = findViewById(R.id.tvGrabarVideo)
        layout_second_row = findViewById(R.id.layout_second_row)
        layoutRecordingVideo = findViewById(R.id.layoutRecordingVideo)
        textRecordingVideo = findViewById(R.id.textRecordingVideo)
        tvDireccion = findViewById(R.id.tvDireccion)
        contentButtons = findViewById(R.id.contentButtons)
        llMessage = findViewById(R.id.llMessage)
        btnCancelar = findViewById(R.id.btnCancelar)
        btnEnviar = findViewById(R.id.btnEnviar)
        labelLength = findViewById(R.id.labelLength)
        editTextMessage = findViewById(R.id.editTextMessage)
        rlMap = findViewById(R.id.rlMap)
        // The map loads asynchronously; onMapReady stores it in mMap. Until then the camera and
        // marker calls reach a null map and do nothing.
        val fragment = this.supportFragmentManager.findFragmentById(R.id.alarmsMap)
                as SupportMapFragment?
        mapFragment = fragment
        fragment?.getMapAsync(this)

        // Runs once before the watcher exists so the counter and the send button start in the
        // right state. labelLength, editTextMessage and btnEnviar are all found above, so this
        // call must stay after them.
        updateMessageLength()

        editTextMessage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateMessageLength()
            }

            override fun afterTextChanged(s: Editable) {
                updateMessageLength()
            }
        })

        noAlarmSendLabel = findViewById(R.id.noAlarmSendLabel)
        viewBackgroundApp = findViewById(R.id.viewBackgroundApp)
        // A long press on the cover reveals the map content. When a PIN is configured, the content
        // is revealed only after PinValidator succeeds. Returning false leaves the event
        // unconsumed.
        viewBackgroundApp.setOnLongClickListener { _ ->
            if (RenvaTroApplication.getUserConfig().pin != null && RenvaTroApplication.getUserConfig().pin != "") {
                PinValidator.show(this, object : PinValidator.Callback {
                    override fun onCancel() {}
                    override fun onSuccess() {
                        showMapContent()
                    }
                })
            } else {
                showMapContent()
            }
            false
        }

        labelNoConnection = findViewById(R.id.label_no_connection)
        viewMapContent = findViewById(R.id.viewMapContent)
        videoPreviewLayout = findViewById(R.id.video_preview)

        // The cover is shown for PANIC when panicBackground is 1, or for ON_MY_WAY when the timer
        // configuration exists and its background is 1. Every other case starts with the map
        // content visible.
        if (RenvaTroApplication.getUserConfig().panicBackground == 1 && alarmType == Constants.PANIC
            || (RenvaTroApplication.getUserConfig().timerAlarmConfiguration != null
                    && RenvaTroApplication.getUserConfig().timerAlarmConfiguration.background == 1
                    && alarmType == Constants.ON_MY_WAY)
        ) viewBackgroundApp.visibility = View.VISIBLE
        else viewBackgroundApp.visibility = View.GONE

        // The title bar takes the alarm type's configured colour. startBlinkAnimation only builds
        // the animator set, so the start call below is what begins the blinking.
        llBackTitle.setBackgroundColor(alarmColor(alarmType))
        startBlinkAnimation()

        blinkAnimatorSet?.start()
        mBtnFinish = findViewById(R.id.buttonCancel)
        // The cancel button stays locked until an alarm broadcast arrives, unless saved state says
        // it was already unlocked.
        mBtnFinish.isEnabled = firstAlarmSent
        if (firstAlarmSent) {
            mBtnFinish.setCardBackgroundColor(getColor(R.color.unlockedColor))
        } else {
            mBtnFinish.setCardBackgroundColor(getColor(R.color.buttonDisabled))
        }

        // Returning false leaves the long press unconsumed, so the click listener also fires on
        // release. Setting snackbarEnabled to false makes that one showSnackbar call skip the
        // hint. Cancelling requires canSend, so it is refused while a capture is being uploaded.
        mBtnFinish.setOnLongClickListener { _ ->
            snackbarEnabled = false
            if (canSend) {
                cancelling = true
                AlarmCanceller.cancel()
                cancelAlarm()
            } else {
                Toast.makeText(
                    this@MapAlarmsActivity,
                    resources.getString(R.string.cant_cancel_alarm),
                    Toast.LENGTH_SHORT
                ).show()
            }
            false
        }

        // A plain tap only shows a 1.5 second hint that the button must be held.
        mBtnFinish.setOnClickListener { _ ->
            val message = getString(R.string.alert_keep_btn_press)
            showSnackbar(message, 1500)
        }

        buttonGallery = findViewById(R.id.buttonGallery)
        buttonGallery.setOnClickListener { pickImage() }

        buttonCamara = findViewById(R.id.buttonCamara)
        buttonCamara.setOnClickListener { takePicture() }

        mBtnRecordVideo = findViewById(R.id.buttonVideo)
        // Needs mBtnRecordVideo, so it must run after the lookup above.
        setupRecordTouch()

        packetStatusImage = findViewById(R.id.packetStatusImage)

        buttonTel = findViewById(R.id.buttonLlamada)
        // Hides the call button when CALL_PHONE is not granted. callPhone checks the same
        // permission again.
        updateCallButton()
        buttonTel.setOnClickListener { callPhone() }

        // Closes the editor without sending and clears the text, so the counter returns to 0 and
        // the send button is disabled.
        btnCancelar.setOnClickListener {
            contentButtons.visibility = View.VISIBLE
            llMessage.visibility = View.GONE
            editTextMessage.setText("")
        }

        // Sends the typed text as a packet on the alarm queue with the current position. The text
        // goes in the third of the four string slots after the type code; audio, photo and video
        // packets use the first, second and fourth. Nothing is checked against canSend, so text
        // can be sent during an upload.
        btnEnviar.setOnClickListener {
            val message = editTextMessage.text.toString()
            val pb = PacketBuilder(
                object : SendCallback {
                    override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                        RenvaTroApplication.getInstance().smsSender.queueSms(smsMessages, smsNumber, true)
                    }

                    override fun onSuccess(packetId: String, size: Long, response: String) {}

                    override fun onFailure(packetId: String, size: Long) {}
                },
                (Date()).time,
                alarmType,
                alarmPacketId,
                RenvaTroApplication.getUserConfig().accountCode,
                alarmCode,
                Utils.getDeviceId(this),
                latitude,
                longitude,
                accuracy,
                positionMethod,
                Math.round(Utils.getBatteryLevel(this)), Math.round(bearing),
                this.alarmTypeCode(),
                "",
                "",
                message,
                "",
                locationStatus
            )
            Log.d(TAG, pb.describe())
            PacketQueue.getInstance().enqueue(pb, alarmQueueId)
            contentButtons.visibility = View.VISIBLE
            llMessage.visibility = View.GONE
            editTextMessage.setText("")
        }

        buttonWriteMessage = findViewById(R.id.buttonWriteMessage)
        buttonWriteMessage.setOnClickListener { _: View? ->
            contentButtons.visibility = View.GONE
            llMessage.visibility = View.VISIBLE
        }

        val vieContentPage = findViewById<View>(R.id.vieContentPage)
        // Hides the map while the soft keyboard takes more than 15% of the screen
        vieContentPage.viewTreeObserver.addOnGlobalLayoutListener {
            val visibleFrame = Rect()
            vieContentPage.getWindowVisibleDisplayFrame(visibleFrame)
            val screenHeight: Int = vieContentPage.rootView.height
            val keypadHeight: Int = screenHeight - visibleFrame.bottom

            // For a root view 2000 px tall whose visible frame ends at 1600, keypadHeight is 400.
            // That is above 2000*0.15 = 300, so the map is hidden.
            if (keypadHeight.toDouble() > screenHeight * 0.15) {
                rlMap.visibility = View.GONE
            } else {
                rlMap.visibility = View.VISIBLE
            }
        }

        layoutFirstRow = findViewById(R.id.layoutFirstRow)
        tvGrabar = findViewById(R.id.tvGrabar)

        buttonVoiceMessage = findViewById(R.id.buttonVoiceMessage)
        // Holding the button records a voice message and releasing it stops and uploads the
        // recording. A disabled button consumes every event, so no new recording starts until
        // enableCaptureButtons runs. All events are ignored while a video is recording.
        buttonVoiceMessage.setOnTouchListener { v, event ->
            if (!buttonVoiceMessage.isEnabled) {
                return@setOnTouchListener true
            }
            if (!recordingVideo) {
                val vibrator =
                    getSystemService(VIBRATOR_SERVICE) as Vibrator
                when (event.action and MotionEvent.ACTION_MASK) {
                    MotionEvent.ACTION_DOWN -> {
                        recordingAudio = true
                        // recordingAudio is already true here, so the video button stays blocked
                        // until release even when the press is refused.
                        if (!canSend) {
                            return@setOnTouchListener true
                        }
                        vibrator.vibrate(200)
                        v.isPressed = true
                        recordSeconds = 0
                        updateRecordTimeText()
                        buttonWriteMessage.visibility = View.GONE
                        buttonGallery.visibility = View.GONE
                        tvGrabar.setTextColor(Color.BLACK)
                        layoutFirstRow.setCardBackgroundColor(Color.WHITE)
                        layoutRecording.visibility = View.VISIBLE
                        startAudioRecording()
                    }

                    // Release, cancel or a touch outside the view all end the recording. The real
                    // stop happens 500 ms later through stopVoiceRecordingUi.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> {
                        stopVoiceRecordingUi()
                        recordingAudio = false
                        return@setOnTouchListener false
                    }
                }
            }
            true
        }

        // Runs before the recording views are found, but it only touches the voice, camera and
        // video buttons found above.
        updateButtonsVisibility()

        // The touch listener above reads these views only when the button is touched, which
        // happens after initViews has finished.
        layoutRecording = findViewById(R.id.layoutRecording)
        textRecording = findViewById(R.id.textRecording)

        // Both handlers are created here on the main thread, so the messages sent from the Timer
        // threads are handled on the main thread.
        recordTimerHandler = RecordTimerHandler(this)
        stopRecordingHandler = StopRecordingHandler(this)

        // A non-empty configured name replaces the built-in string for each of the four alarm
        // types. Any other type leaves the label as the layout defines it.
        val alarmNameLabel = findViewById<TextView>(R.id.alarmNameLabel)
        if (alarmType == Constants.PANIC) {
            if (RenvaTroApplication.getAppConfigData().panicAlarmName != "") {
                alarmNameLabel.text = RenvaTroApplication.getAppConfigData().panicAlarmName
            } else {
                alarmNameLabel.setText(R.string.panic)
            }
        } else if (alarmType == Constants.ON_MY_WAY) {
            if (RenvaTroApplication.getAppConfigData().onMyWayAlarmName != "") {
                alarmNameLabel.text = RenvaTroApplication.getAppConfigData().onMyWayAlarmName
            } else {
                alarmNameLabel.setText(R.string.on_the_go)
            }
        } else if (alarmType == Constants.FIRE) {
            if (RenvaTroApplication.getAppConfigData().fireAlarmName != "") {
                alarmNameLabel.text = RenvaTroApplication.getAppConfigData().fireAlarmName
            } else {
                alarmNameLabel.setText(R.string.fire)
            }
        } else if (alarmType == Constants.ASSISTANCE) {
            if (RenvaTroApplication.getAppConfigData().assistanceAlarmName != "") {
                alarmNameLabel.text = RenvaTroApplication.getAppConfigData().assistanceAlarmName
            } else {
                alarmNameLabel.setText(R.string.assistance)
            }
        }
    }

    /**
     * The fragment reports a press too short to record. The preview is removed, which also
     * restarts the audio service, and the user is told to hold the button.
     */
    override fun onRecordingCancelled() {
        removeVideoFragment()
        Toast.makeText(
            this,
            "Mantenga presionado el botón para grabar",
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * The snackbar is created as indefinite and dismissed by a delayed Handler after duration
     * milliseconds. A disabled flag suppresses only this one call, because the flag is reset to
     * true at the end.
     */
    private fun showSnackbar(message: String, duration: Int) {
        val snackbar = Snackbar.make(
            findViewById<View>(R.id.vieContentPage),
            message, Snackbar.LENGTH_INDEFINITE
        )

        val snackbarView = snackbar.view
        snackbarView.setBackground(
            ContextCompat.getDrawable(findViewById<View>(R.id.vieContentPage).context, R.drawable.background_snackbar)
        )

        if (snackbarEnabled) {
            snackbar.show()
            Handler().postDelayed({ dismissSnackbar(snackbar) }, duration.toLong())
        }

        snackbarEnabled = true
    }

    private fun dismissSnackbar(snackbar: Snackbar) {
        snackbar.dismiss()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setupRecordTouch() {
        mBtnRecordVideo.setOnTouchListener { _, event ->
            if (!recordingAudio) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    recordingVideo = true
                    startVideoRecording()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    recordingVideo = false
                    stopVideoRecording()
                    mBtnRecordVideo.setOnTouchListener(null)
                    Handler().postDelayed({ setupRecordTouch() }, 2000)
                }
            }
            true
        }
    }

    /**
     * Opens the dialer with the configured number. The number is URI-encoded before being put into
     * the tel: URI. Without CALL_PHONE the method returns without opening anything, and a missing
     * dialer is only logged.
     */
    private fun callPhone() {
        val callIntent = Intent(Intent.ACTION_DIAL)
        val phoneNumber =
            Uri.encode(RenvaTroApplication.getAppConfigData().phoneNumber)

        try {
            callIntent.setData(Uri.parse("tel:$phoneNumber"))
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CALL_PHONE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            startActivity(callIntent)
        } catch (ex: ActivityNotFoundException) {
            AppLogger().log("PHONE EXCEPTION: $ex")
        }
    }

    /**
     * Stops capture and sound, logs a restoration event with the last position, and then ends the
     * alarm. When a PIN is configured and pinRequiredOnCancel is 1, the alarm ends only after the
     * PIN succeeds; dismissing the prompt leaves the alarm running. The vibration, video stop and
     * log happen before the PIN prompt either way.
     */
    private fun cancelAlarm() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(500)
        if (autoRecordVideo) {
            stopVideoRecording()
        }
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
        }
        // The restoration name is the type followed by " RESTORATION". For FIRE and ASSISTANCE a
        // configured name replaces the type; for example, a fire alarm named "Kitchen" logs
        // "Kitchen RESTORATION (Lat:..., Long:..., Acur:..., Met:...)".
        var alarmName: String = alarmType + " RESTORATION"
        val additional =
            " (Lat:" + latitude + ", Long:" + longitude + ", Acur:" + accuracy + ", Met:" + positionMethod + ")"

        if (alarmType == Constants.FIRE && RenvaTroApplication.getAppConfigData().fireAlarmName != "") {
            alarmName = RenvaTroApplication.getAppConfigData().fireAlarmName + " RESTORATION"
        } else if (alarmType == Constants.ASSISTANCE && (RenvaTroApplication.getAppConfigData().assistanceAlarmName != "")) {
            alarmName = RenvaTroApplication.getAppConfigData().assistanceAlarmName + " RESTORATION"
        }
        AppLogger().logRestoration(alarmName + additional, cancelCode, alarmPacketId.toString())
        if (RenvaTroApplication.getUserConfig().pin != null && RenvaTroApplication.getUserConfig().pin != ""
            && RenvaTroApplication.getInstance().pinRequiredOnCancel == 1
        ) {
            PinValidator.show(this, object : PinValidator.Callback {
                override fun onCancel() {}
                override fun onSuccess() {
                    finishAlarm()
                    closedByUser = true
                    RenvaTroApplication.getInstance().stopAlarm()
                    RenvaTroApplication.getInstance().setAlarmInProgress(false)
                }
            })
        } else {
            RenvaTroApplication.getInstance().stopAlarm()
            finishAlarm()
            closedByUser = true
            RenvaTroApplication.getInstance().setAlarmInProgress(false)
        }
    }

    /**
     * Reapplies the locale, because other screens may change it. updateButtonsVisibility runs
     * first and sets autoRecordVideo again under the auto-recording configuration, so every resume
     * in that case starts a new video recording.
     */
    override fun onResume() {
        super.onResume()
        RenvaTroApplication.getInstance().applyLocale(RenvaTroApplication.getInstance().locale)
        updateButtonsVisibility()
        if (autoRecordVideo) {
            startVideoRecording()
        }
    }

    /**
     * Clears the auto-recording flag so cancelAlarm does not stop a recording while the screen is
     * in the background. onResume sets it again.
     */
    override fun onPause() {
        super.onPause()
        autoRecordVideo = false
    }

    /**
     * Called for each position broadcast. It redraws the marker, centres the camera and reveals
     * the map view that onMapReady hid. It then starts the address lookup.
     */
    private fun updateMapPosition() {
        val latLng = LatLng(latitude.toDouble(), longitude.toDouble())
        addMarker(latLng)
        moveCamera(latLng)

        mapFragment?.view?.let { ViewUtils.show(it) }

        updateAddress()
    }

    /**
     * Re-evaluates the geofence status from the stored position just before a media packet is
     * built, so the packet carries a current locationStatus.
     */
    private fun applyStoredLocation() {
        val lat = latitude.toDouble()
        val lng = longitude.toDouble()
        val acc = accuracy.toFloat()
        updateLocationStatus(lat, lng, acc)
    }

    /**
     * The geofence is checked only while the status is still "I" and more than two geofence
     * coordinates exist. Any other case sets "V". For example, with no geofence configured the
     * first call sets "V" and the check never runs again. The coverage dialog appears the first
     * time the result is "I".
     */
    private fun updateLocationStatus(lat: Double, lng: Double, precision: Float) {
        val status: String =
            if (locationStatus == "I" && RenvaTroApplication.getUserConfig().geofence.geocercaCoords.size > 2) {
                MapsUtils.getGeofenceStatus(lat, lng, precision)
            } else {
                "V"
            }
        locationStatus = status
        if (status == "I" && showCoverageDialog) {
            showOutOfCoverageDialog()
            showCoverageDialog = false
        }
    }

    /**
     * The audio service is paused and restarted through broadcasts, so these calls do not wait for
     * the service to act on them.
     */
    private fun pauseAudioService() {
        sendBroadcast(Intent("com.renvatro.android.Security24.service.impl.PauseAudioService"))
    }

    private fun restartAudioService() {
        sendBroadcast(Intent("com.renvatro.android.Security24.service.impl.RestartAudioService"))
    }

    /**
     * Builds <external files>/SmartPanics/<deviceId>_<yyyyMMdd_HHmmss>.mp4 as videoPath and keeps
     * only "<stamp>.mp4" in simpleVideoPath for the packet. The outcome arrives through
     * onVideoSaved, onRecordingError or onRecordingCancelled.
     */
    private fun startVideoRecording() {
        // The audio service is paused before the camera takes over. removeVideoFragment restarts it
        // when the recording ends.
        pauseAudioService()
        val dir = applicationContext.getExternalFilesDir(null).toString() +
                "/SmartPanics/"
        val newdir = File(dir)
        if (!newdir.exists()) {
            newdir.mkdirs()
        }

        val dateNow = SimpleDateFormat(
            "yyyyMMdd_HHmmss", Locale("en_US")
        ).format(Date())

        videoPath = dir + Utils.getDeviceId(this) + "_" + dateNow + ".mp4"
        simpleVideoPath = "$dateNow.mp4"

        videoFragment = VideoFragment.newInstance(videoPath, false)

        videoPreviewLayout.visibility = View.VISIBLE
        buttonCamara.visibility = View.GONE
        buttonTel.visibility = View.GONE
        layout_second_row.setCardBackgroundColor(Color.WHITE)
        layoutRecordingVideo.visibility = View.VISIBLE
        tvGrabarVideo.setTextColor(Color.BLACK)

        // startRecording runs in a coroutine on the activity's lifecycle scope right after the
        // replace transaction is committed. The call and picture buttons stay hidden until
        // removeVideoFragment runs.
        val frag = videoFragment
        if (frag != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.video_preview, frag)
            transaction.commit()
            lifecycleScope.launch {
                frag.startRecording()
            }
        }
    }

    /**
     * Restarts the audio service first, then removes the preview and restores the video button
     * row. Any exception, such as videoFragment already being null, is only logged, and the visual
     * reset below is skipped in that case.
     */
    private fun removeVideoFragment() {
        restartAudioService()
        try {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(videoFragment!!)
            transaction.commit()
            videoFragment = null
            layoutRecordingVideo.visibility = View.GONE
            layout_second_row.setCardBackgroundColor(Color.TRANSPARENT)
            tvGrabarVideo.setTextColor(Color.WHITE)
            textRecordingVideo.text = "00:00"
            buttonCamara.visibility = View.VISIBLE
            buttonTel.visibility = View.VISIBLE
        } catch (ex: Exception) {
            Log.d(TAG, "removeVideoFragment: ${ex.message}")
        }
    }

    /**
     * Asks the fragment to stop; the saved file comes back through onVideoSaved. Nothing happens
     * when no fragment is attached.
     */
    private fun stopVideoRecording() {
        if (videoFragment != null) {
            try {
                videoFragment!!.stopRecording()
            } catch (e: IllegalStateException) {
                // Released before the camera started recording: as short as a recording can be.
                onRecordingCancelled()
            }
        }
    }

    /**
     * Shows the voice button only with RECORD_AUDIO, plus WRITE_EXTERNAL_STORAGE below API 33. It
     * is also hidden for PANIC or ON_MY_WAY when hideVoiceMessage is 1 and autoVideoRecording is
     * 0. Camera and video buttons need CAMERA. A missing storage permission below API 33 hides
     * only the camera button and leaves the video button unchanged.
     */
    private fun updateButtonsVisibility() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            buttonVoiceMessage.visibility = View.GONE
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            buttonVoiceMessage.visibility = View.GONE
        } else if (!(RenvaTroApplication.getAppConfigData().hideVoiceMessage == 1 && RenvaTroApplication.getAppConfigData()
                .autoVideoRecording == 0 && (alarmType == Constants.PANIC || alarmType == Constants.ON_MY_WAY))
        ) {
            buttonVoiceMessage.visibility = View.VISIBLE
        } else {
            buttonVoiceMessage.visibility = View.GONE
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            buttonCamara.visibility = View.GONE
            mBtnRecordVideo.visibility = View.GONE
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            buttonCamara.visibility = View.GONE
        } else {
            buttonCamara.visibility = View.VISIBLE
            mBtnRecordVideo.visibility = View.VISIBLE
            // With auto-recording configured for PANIC or ON_MY_WAY, all three manual capture
            // buttons are hidden and the flag makes onResume start the recording.
            if (RenvaTroApplication.getAppConfigData().autoVideoRecording > 0
                && (alarmType == Constants.PANIC || alarmType == Constants.ON_MY_WAY)
            ) {
                buttonCamara.visibility = View.GONE
                mBtnRecordVideo.visibility = View.GONE
                buttonVoiceMessage.visibility = View.GONE
                autoRecordVideo = true
            }
        }
    }

    /**
     * Only hides the button; it does not make it visible when the permission is present.
     */
    private fun updateCallButton() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CALL_PHONE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            buttonTel.visibility = View.GONE
        }
    }

    /**
     * Creates three receivers: one for position and send status, one for the contact SMS trigger
     * and one that closes the screen on a cancel broadcast. onDestroy unregisters all three.
     */
    private fun registerReceivers() {
        positionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    // The four string extras are read with a non-null assertion. A missing extra
                    // throws into the catch below, which skips the rest of this call, including
                    // unlocking the finish button.
                    if (intent.action == "com.renvatro.android.Security24.POSITION_UPDATE_BROADCAST") {
                        latitude = intent.getStringExtra("POSITION_LATITUDE")!!
                        longitude = intent.getStringExtra("POSITION_LONGITUDE")!!
                        accuracy = intent.getStringExtra("POSITION_ACCURACY")!!
                        positionMethod = intent.getStringExtra("POSITION_METHOD")!!
                        bearing = intent.getFloatExtra("POSITION_BEARING", 0f)
                        updateMapPosition()
                    }
                    // Any of the three actions unlocks the cancel button and sets canSend back to
                    // true, including the send error action.
                    mBtnFinish.isEnabled = true
                    mBtnFinish.setCardBackgroundColor(getColor(R.color.unlockedColor))
                    canSend = true

                    // A confirmed send shows the sent state and changes the cancel label to the
                    // cancel-alarm text.
                    if (intent.action == "com.renvatro.android.Security24.ALARM_SENT_OK_BROADCAST") {
                        noAlarmSendLabel.visibility = View.GONE
                        packetStatusImage.setImageResource(R.drawable.ic_pos_enviado)
                        packetStatusImage.visibility = View.VISIBLE
                        tvState.text = getString(R.string.sent)
                        tvBtnCancel.setText(R.string.cancel_alarm)
                        labelNoConnection.visibility = View.GONE
                    }
                    // A failed send shows the sending state, the no-connection label and the
                    // finish-without-send label on the cancel button.
                    if (intent.action == "com.renvatro.android.Security24.ALARM_SENT_ERROR_BROADCAST") {
                        noAlarmSendLabel.visibility = View.VISIBLE
                        tvBtnCancel.setText(R.string.finish_without_send)
                        labelNoConnection.visibility = View.VISIBLE
                        packetStatusImage.visibility = View.GONE
                        packetStatusImage.setImageResource(R.drawable.icon_check_off)
                        tvState.text = getString(R.string.sending)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
        // Each broadcast updates the geofence status with the position it carries. The latitude
        // and longitude extras are asserted non-null. The SMS chain starts only when no chain is
        // running, smsToContactsMode is 1 and no SMS has been sent yet from this screen.
        smsContactsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                smsAlarmType = intent.getStringExtra("alarm") ?: ""
                val latitud = intent.getStringExtra("latitude")
                val longitud = intent.getStringExtra("longitude")
                val accuracy = intent.getFloatExtra("accuracy", 0f)
                updateLocationStatus(latitud!!.toDouble(), longitud!!.toDouble(), accuracy)
                if (pendingContacts < 1 && RenvaTroApplication.getInstance().smsToContactsMode == 1) {
                    if (!smsSent) {
                        smsMessage = ContactsHelper.buildSmsMessage(
                            latitud, longitud,
                            smsAlarmType,
                            context
                        )

                        smsSent = true
                        sendSmsToContacts(smsAlarmType)
                    }
                }
            }
        }

        // Closes the screen without finishAlarm, so AlarmState and closedByUser are left as they
        // are.
        cancelReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                finish()
            }
        }
        var filter = IntentFilter()
        filter.addAction("com.renvatro.android.Security24.POSITION_UPDATE_BROADCAST")
        filter.addAction("com.renvatro.android.Security24.ALARM_SENT_OK_BROADCAST")
        filter.addAction("com.renvatro.android.Security24.ALARM_SENT_ERROR_BROADCAST")
        // The position and cancel receivers are registered with an extra true argument to
        // ReceiverRegistrar; the SMS receiver uses the three-argument form.
        ReceiverRegistrar.register(this, positionReceiver!!, filter, true)
        filter = IntentFilter()
        filter.addAction("com.renvatro.android.Security24.service.impl.SendSmsContacts")
        ReceiverRegistrar.register(this, smsContactsReceiver!!, filter)
        filter = IntentFilter()
        filter.addAction("com.renvatro.android.Security24.service.impl.CancelAlarmBackgroundService")
        ReceiverRegistrar.register(this, cancelReceiver!!, filter, true)
    }

    private fun sendSmsToContacts(alarmName: String) {
        // A value below 1 means no chain is in progress, so the count restarts at the number of
        // contacts for this alarm name. The chain sends to one contact at a time, from the end of
        // the list backwards, until none is pending.
        if (pendingContacts < 1) {
            pendingContacts = ContactsHelper.getContacts(alarmName).size
        }
        while (pendingContacts > 0) {
            val contact = ContactsHelper.getContacts(alarmName)[pendingContacts - 1]
            // A plus sign is removed before sending, so "+123" becomes "123".
            val phone = contact.number.replace("+", "")
            try {
                // Each send and each failure is logged with the date split from one yyyyMMddHHmmss
                // stamp: characters 0–8 give the date and 8–14 give the time.
                RenvaTroApplication.getInstance().smsSender.sendSms(smsMessage, phone, true)
                val date = SimpleDateFormat(
                    "yyyyMMddHHmmss",
                    Locale.US
                ).format(Date())
                val message =
                    "SEND SMS TO CONTACT ${contact.name} ($phone)"
                AppLogger().logEvent(
                    message,
                    date.substring(0, 8),
                    date.substring(8, 14),
                    "",
                    "",
                    ""
                )
            } catch (e: Exception) {
                val date = SimpleDateFormat(
                    "yyyyMMddHHmmss",
                    Locale.US
                ).format(Date())
                val message = "ERROR SENDING SMS TO CONTACT ${contact.name} ($phone)"
                AppLogger().logEvent(
                    message,
                    date.substring(0, 8),
                    date.substring(8, 14),
                    "",
                    "",
                    ""
                )
            } finally {
                // Decremented in finally, so a failed send still moves on to the next contact
                // instead of retrying the same one forever.
                pendingContacts = pendingContacts - 1
            }
        }
    }

    /**
     * Skips the dialog when the activity is finishing. The dialog's result is passed to
     * onDialogResult, which takes no action.
     */
    private fun showOutOfCoverageDialog() {
        if (!this.isFinishing) {
            ConfirmDialog(
                this@MapAlarmsActivity, null,
                getString(R.string.alarm_out_of_coverage_area), false, null
            ) { result -> onDialogResult(result) }.show()
        }
    }

    private fun onDialogResult(result: Any?) {}

    /**
     * One cycle fades the title from alpha 0.2 to 1 over 1500 ms and back over another 1500 ms,
     * which gives a 3 second blink.
     */
    private fun startBlinkAnimation() {
        val fadeIn = ObjectAnimator.ofFloat(llBackTitle, "alpha", 0.2f, 1f)
        fadeIn.setDuration(1500)
        fadeIn.setInterpolator(AccelerateDecelerateInterpolator())
        val fadeOut = ObjectAnimator.ofFloat(llBackTitle, "alpha", 1f, 0.2f)
        fadeOut.setDuration(1500)
        fadeOut.setInterpolator(AccelerateDecelerateInterpolator())
        blinkAnimatorSet = AnimatorSet()
        blinkAnimatorSet!!.playSequentially(fadeIn, fadeOut)
        blinkAnimatorSet!!.addListener(
            object : AnimatorListenerAdapter() {
                // Restarting the set from its own end listener makes the blink loop for as long as
                // the set exists. Exceptions here are swallowed.
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    try {
                        Log.i("AnimLog", "Anim " + blinkAnimatorSet!!.isRunning())
                        blinkAnimatorSet!!.start()
                        Log.i("AnimLog", "Anim " + blinkAnimatorSet!!.isRunning())
                    } catch (et: Exception) {
                    }
                }
            }
        )
    }

    /**
     * Registered in onCreate before the activity starts, as the activity result API requires. A
     * successful result means the camera app wrote to the file that takePicture passed as
     * EXTRA_OUTPUT, and that file is then uploaded.
     */
    private fun registerCameraLauncher() {
        cameraLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            RenvaTroApplication.getInstance().applyLocale(RenvaTroApplication.getInstance().locale)
            // A cancelled camera leaves no picture to send.
            if (it.resultCode != RESULT_OK) return@registerForActivityResult
            val date = Utils.getDate()
            AppLogger().logEvent(
                alarmType,
                date.substring(0, 8),
                date.substring(8, 14),
                "PICTURE TAKEN: $photoPath",
                alarmCode,
                ""
            )
            sendImage()
        }
    }

    /**
     * A null result, meaning the user picked nothing, or a URI without a path is ignored.
     * Otherwise the image is copied into app storage and uploaded.
     */
    private fun registerImagePicker() {
        imagePickerLauncher = registerForActivityResult(
            ActivityResultContracts.GetContent()
        ) { result: Uri? ->
            if (result != null) {
                if (result.path != null) {
                    copyGalleryImage(result)
                }
            }
        }
    }

    /**
     * Shows the count as "n/250"; for 12 characters the label reads "12/250". An empty field
     * disables the send button and gives it the disabled colour.
     */
    private fun updateMessageLength() {
        labelLength.text =
            editTextMessage.text!!.length.toString() + "/250"
        if (editTextMessage.text!!.length == 0) {
            btnEnviar.isEnabled = false
            btnEnviar.setCardBackgroundColor(getColor(R.color.buttonDisabled))
        } else {
            btnEnviar.isEnabled = true
            btnEnviar.setCardBackgroundColor(getColor(R.color.lockedColor))
        }
    }

    /**
     * Read once in onCreate to warn the user that power saving is on.
     */
    private val isPowerSaveMode: Boolean
        get() {
            val powerManager =
                getSystemService(POWER_SERVICE) as PowerManager
            return powerManager.isPowerSaveMode
        }

    /**
     * Restores the voice row and disables every capture button until the upload finishes. The
     * clock timer is cancelled here, but the recorder keeps running for another 500 ms, when
     * StopRecordingHandler calls stopAudioRecording on the main thread.
     */
    private fun stopVoiceRecordingUi() {
        buttonVoiceMessage.isPressed = false
        if (recordTimer != null) {
            recordTimer!!.cancel()
        }
        layoutRecording.visibility = View.GONE
        layoutFirstRow.setCardBackgroundColor(Color.TRANSPARENT)
        tvGrabar.setTextColor(Color.WHITE)
        buttonWriteMessage.visibility = View.VISIBLE
        buttonGallery.visibility = View.VISIBLE
        buttonVoiceMessage.isEnabled = false
        buttonVoiceMessage.isClickable = false
        buttonCamara.isEnabled = false
        mBtnRecordVideo.isEnabled = false
        stopTimer = Timer()
        stopTimer!!.schedule(object : TimerTask() {
            override fun run() {
                stopRecordingHandler!!.sendEmptyMessage(0)
            }
        }, 500)
    }

    /**
     * Missing permissions are requested instead of opening the picker. The picker opens only while
     * canSend is true.
     */
    private fun pickImage() {
        if (getMissingPermissions().size != 0) {
            requestMissingPermissions(getMissingPermissions())
        } else if (canSend) {
            imagePickerLauncher.launch("image/*")
        }
    }

    /**
     * Works only while canSend is true. Each click is logged. When no app handles
     * ACTION_IMAGE_CAPTURE, nothing happens after the log.
     */
    private fun takePicture() {
        if (canSend) {
            val date = Utils.getDate()
            AppLogger().logEvent(
                alarmType,
                date.substring(0, 8),
                date.substring(8, 14),
                "CLICK TAKE PICTURE",
                alarmCode,
                ""
            )
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val activities = packageManager.queryIntentActivities(
                captureIntent,
                PackageManager.MATCH_DEFAULT_ONLY
            )
            if (activities.size > 0) {
                prepareImageFile()
                // The camera app writes into imageFile through the FileProvider authority. The
                // result handler then uploads photoPath, which points at the same file.
                if (imageFile != null) {
                    captureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                            this,
                            "com.renvatro.android.Security24.provider",
                            imageFile!!
                        )
                    )
                    cameraLauncher.launch(captureIntent)
                } else {
                    Toast.makeText(
                        this,
                        resources.getString(R.string.cant_send_image), Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    /**
     * Sets imageFile to <external files>/SmartPanics/<deviceId>_<yyyyMMdd_HHmmss>.jpg, photoPath
     * to its absolute path and simplePhotoPath to the bare stamp. Captures made within the same
     * second reuse the same file name.
     */
    private fun prepareImageFile() {
        val dir = applicationContext.getExternalFilesDir(null).toString() +
                "/SmartPanics/"
        val newdir = File(dir)
        if (!newdir.exists()) {
            newdir.mkdir()
        }

        val dateNow = SimpleDateFormat(
            "yyyyMMdd_HHmmss", Locale("en_US")
        ).format(Date())

        imageFile = File(newdir, Utils.getDeviceId(this) + "_" + dateNow + ".jpg")
        photoPath = imageFile!!.absolutePath
        simplePhotoPath = dateNow
    }

    /**
     * Copies the picked content into a new app file and uploads it through sendImage. A read or
     * write failure is logged and shown as a toast, and nothing is uploaded.
     */
    private fun copyGalleryImage(selectedImageUri: Uri) {
        try {
            prepareImageFile()
            val input =
                contentResolver.openInputStream(selectedImageUri)
            input.use {
                FileOutputStream(imageFile).use { output ->
                    val buffer = ByteArray(1024)
                    // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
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
            val date = Utils.getDate()
            AppLogger().logEvent(
                alarmType,
                date.substring(0, 8),
                date.substring(8, 14),
                "GALLERY PICTURE: READ FAILED",
                alarmCode,
                ""
            )
            Toast.makeText(applicationContext, getText(R.string.open_image_error), Toast.LENGTH_LONG)
                .show()
        }
    }

    /**
     * For recordSeconds = 65, minutes is 1 and seconds is 5, which is padded to "05", so the clock
     * shows "1:05". Minutes are not padded.
     */
    fun updateRecordTimeText() {
        val minutes = recordSeconds / 60
        val seconds = recordSeconds % 60
        val timeString: String =
            minutes.toString() + ":" + (if (seconds > 9) seconds.toString() else "0$seconds")
        textRecording.text = timeString
    }

    /**
     * The resolver reports its result through onAddressResolved.
     */
    private fun updateAddress() {
        AddressResolver.resolve(
            latitude,
            longitude
        ) { address: String -> onAddressResolved(address) }
    }

    /**
     * "N/A" from the resolver triggers a Geocoder lookup of the same position, which shows the
     * first address line. The address view is hidden when Geocoder returns nothing or throws.
     */
    private fun onAddressResolved(address: String) {
        if (address != "N/A") {
            tvDireccion.text = address
        } else {
            val geocoder = Geocoder(this, Locale.getDefault())
            try {
                val addresses = geocoder.getFromLocation(
                    latitude.toDouble(), longitude.toDouble(), 1
                )
                if (addresses != null && addresses.size > 0) {
                    val firstAddress = addresses[0]!!
                    tvDireccion.visibility = View.VISIBLE
                    tvDireccion.text = firstAddress.getAddressLine(0)
                } else {
                    tvDireccion.visibility = View.GONE
                }
            } catch (ex: Exception) {
                tvDireccion.visibility = View.GONE
            }
        }
    }

    /**
     * Jumps to the position at zoom 15 without animation. Nothing happens before the map is ready.
     */
    private fun moveCamera(latLng: LatLng) {
        val start = CameraUpdateFactory.newLatLngZoom(latLng, 15.0f)
        mMap?.moveCamera(start)
    }

    /**
     * Clearing the map first keeps a single marker. The marker starts with a bitmap built from the
     * user name, centred on the position, and the logo replaces it when a logo URL is known.
     */
    private fun addMarker(latLng: LatLng) {
        mMap?.clear()

        val markerBitmap =
            MarkerBitmapFactory.createMarkerBitmap(this, null, userName, 0L)
        val markerOptions = MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(markerBitmap))
            .anchor(0.5f, 0.5f)
        mSOSMarker = mMap?.addMarker(markerOptions)
        if (logoUrl != null) {
            loadIconImage(logoUrl!!)
        }
    }

    private fun loadIconImage(logo: String) {
        // One Picasso instance serves the screen and is shut down with it; the memory cache is
        // skipped. The logo is cropped to a circle before it reaches iconTarget.
        val built = picasso ?: Picasso.Builder(this)
            .downloader(OkHttp3Downloader(HttpClientFactory.getClient())).build()
        picasso = built
        built.load(logo).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .transform(CircleTransform()).into(iconTarget)
    }

    /**
     * The code sent in packets: PANIC gives "1", ON_MY_WAY gives "6" and FIRE gives "2". Every
     * other type, including ASSISTANCE and an empty type, gives "3".
     */
    private fun alarmTypeCode(): String {
        if (alarmType == Constants.PANIC) {
            return "1"
        } else if (alarmType == Constants.ON_MY_WAY) {
            return "6"
        } else if (alarmType == Constants.FIRE) {
            return "2"
        }
        return "3"
    }

    /**
     * Each known type returns its configured colour from the app configuration. Any other type
     * falls through to the final return.
     */
    private fun alarmColor(type: String?): Int {
        if (type == Constants.PANIC) {
            return RenvaTroApplication.getAppConfigData().panicColor
        } else if (type == Constants.ASSISTANCE) {
            return RenvaTroApplication.getAppConfigData().assistanceColor
        } else if (type == Constants.FIRE) {
            return RenvaTroApplication.getAppConfigData().fireColor
        } else if (type == Constants.ON_MY_WAY) {
            return RenvaTroApplication.getAppConfigData().onMyWayColor
        } else if (type == Constants.GENERIC) {
            return RenvaTroApplication.getAppConfigData().genericColor
        }
        return R.color.greenRenvaTro
    }

    /**
     * For a delayed alarm, brings the launcher entry activity forward in a new task before
     * closing. Every call marks AlarmState inactive and finishes the screen.
     */
    private fun finishAlarm() {
        val currentMode = mode
        if (currentMode != null && currentMode == "alarm_delayed") {
            val intent = Intent(this, SplashActivity::class.java)
            intent.setAction(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        AlarmState.setActive(false)
        finish()
    }

    /**
     * The order matters. The packet id and position are restored or created first. The screen
     * closes at once when there is no logged-in user. Receivers and result launchers are
     * registered, the intent extras are read, and the queues are registered; all of this happens
     * before initViews, which depends on alarmType and firstAlarmSent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        RenvaTroApplication.getInstance().applyLocale(RenvaTroApplication.getInstance().locale)
        RenvaTroApplication.getInstance().setAlarmListener(this)
        // Paths are restored only as complete pairs, so the picture or video taken while the
        // screen was recreated can still be found and uploaded.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("PHOTO_PATH")) {
                photoPath = savedInstanceState.getString("PHOTO_PATH")
                if (savedInstanceState.containsKey("SIMPLE_PHOTO_PATH")) {
                    simplePhotoPath = savedInstanceState.getString("SIMPLE_PHOTO_PATH")
                    try {
                        imageFile = File(photoPath!!)
                    } catch (ex: Exception) {
                        photoPath = null
                        simplePhotoPath = null
                    }
                }
            }
            if (savedInstanceState.containsKey("VIDEO_PATH")) {
                videoPath = savedInstanceState.getString("VIDEO_PATH")
                if (savedInstanceState.containsKey("SIMPLE_VIDEO_PATH")) {
                    simpleVideoPath = savedInstanceState.getString("SIMPLE_VIDEO_PATH")
                    try {
                        imageFile =
                            File(videoPath!!)
                    } catch (ex: Exception) {
                        videoPath = null
                        simpleVideoPath = null
                    }
                }
            }

            if (savedInstanceState.containsKey("PACKET_ID")) alarmPacketId =
                savedInstanceState.getInt(
                    "PACKET_ID"
                )
            else {
                // Saved state without a packet id is treated like a new alarm: a fresh id is taken
                // and the packet count is reset.
                alarmPacketId = RenvaTroApplication.getInstance().nextPacketId
                RenvaTroApplication.getUserConfig().setPacketCount(0)
            }
            if (savedInstanceState.containsKey("FIRST_ALARM_SENT")) firstAlarmSent =
                savedInstanceState.getBoolean("FIRST_ALARM_SENT")
            if (savedInstanceState.containsKey("POSITION_LATITUDE")) latitude =
                savedInstanceState.getString("POSITION_LATITUDE")!!
            if (savedInstanceState.containsKey("POSITION_LONGITUDE")) longitude =
                savedInstanceState.getString("POSITION_LONGITUDE")!!
            if (savedInstanceState.containsKey("POSITION_ACCURACY")) accuracy =
                savedInstanceState.getString("POSITION_ACCURACY")!!
            if (savedInstanceState.containsKey("POSITION_BEARING")) bearing =
                savedInstanceState.getFloat("POSITION_BEARING")
            if (savedInstanceState.containsKey("POSITION_METHOD")) positionMethod =
                savedInstanceState.getString("POSITION_METHOD")!!
        } else {
            alarmPacketId = RenvaTroApplication.getInstance().nextPacketId
            RenvaTroApplication.getUserConfig().setPacketCount(0)
        }
        // Leaves before any receiver is registered or any view is set up.
        if (RenvaTroApplication.getSessionData().user == null) {
            finishAlarm()
            return
        }
        registerReceivers()
        setContentView(R.layout.map)
        registerImagePicker()
        registerCameraLauncher()

        if (intent != null) {
            // The "code", "cancelCode" and "alarm" extras are read through a non-null extras
            // bundle. A missing "alarm" becomes "", which the type checks treat as no known type.
            alarmCode = intent.extras!!.get("code") as String?
            cancelCode = intent.extras!!.get("cancelCode") as String?
            alarmType = intent.extras!!.get("alarm") as String?
            if (alarmType == null) {
                alarmType = ""
            }
            fromService = intent.getBooleanExtra("fromService", false)
            mode = "alarm_fired"
            if (intent.extras!!.containsKey("mode")) {
                mode = intent.extras!!.getString("mode")
            }

            // A push action opens the chat on top of the alarm screen; the alarm screen keeps
            // running beneath it.
            if (intent.hasExtra("push_action")) {
                val openChat =
                    Intent(this, ChatActivity::class.java)
                startActivity(openChat)
            }
        }

        // ON_MY_WAY packets go to the queue owned by OnMyWayService. Every other type registers a
        // queue for the alarm handler URL.
        alarmQueueId = if (alarmType == Constants.ON_MY_WAY) OnMyWayService.queueId
        else PacketQueue.getInstance()
            .register(PacketUrl("/handler/SmartPanicsAlarmHandler" + UrlParams.buildQuery(true)))

        // "sharedimages\postimages" is URL-encoded for the query, so the backslash becomes %5C.
        // The fallback is that same encoded value written by hand.
        val path = try {
            URLEncoder.encode("sharedimages\\postimages", "UTF-8")
        } catch (ex: UnsupportedEncodingException) {
            "sharedimages%5Cpostimages"
        }

        val urlImage =
            "/rest/upload/new?Oauth_Token=YOUR_OAUTH_TOKEN&search=renvatroMiscFile&path=$path${
                UrlParams.buildQuery(false)
            }"

        val uploadServer =
            RenvaTroApplication.getAppConfigData().uploadServer
        // Media files are uploaded to the configured upload server on this separate queue before
        // their packets join the alarm queue.
        uploadQueueId = PacketQueue.getInstance().register(PacketRequest(urlImage, uploadServer))
        setupActivity()

        // Plays the configured timer sound once, only for ON_MY_WAY and only on first creation,
        // not after recreation. The sound is skipped when it equals the no_sound string. It is
        // looked up by its lowercase name among raw resources, and failures are only printed.
        if (savedInstanceState == null
            && alarmType == Constants.ON_MY_WAY
        ) {
            val nullSound =
                resources.getString(R.string.no_sound)
            val timerAlarmConfiguration =
                RenvaTroApplication.getUserConfig().timerAlarmConfiguration

            if (timerAlarmConfiguration != null && timerAlarmConfiguration.sound != null
                && nullSound != timerAlarmConfiguration.sound
            ) {
                try {
                    mediaPlayer = MediaPlayer.create(
                        this, resources.getIdentifier(
                            timerAlarmConfiguration.sound.lowercase(Locale.getDefault()),
                            "raw", packageName
                        )
                    )
                    mediaPlayer!!.isLooping = false
                    mediaPlayer!!.setVolume(10f, 10f)
                    mediaPlayer!!.start()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // FIRE uses a different icon depending on whether a fire alarm name is configured. PANIC
        // and ON_MY_WAY share one icon, and other types keep the layout's icon.
        val alarmIcon = findViewById<ImageView>(R.id.iconAlarm)
        val res = resources
        if (alarmType == Constants.FIRE) {
            val drawableId: Int
            if (RenvaTroApplication.getAppConfigData().fireAlarmName != null
                && RenvaTroApplication.getAppConfigData().fireAlarmName != ""
            ) {
                drawableId = R.drawable.sensor_am_blue_panico
            } else {
                drawableId = R.drawable.panic_button
            }
            alarmIcon.setImageDrawable(res.getDrawable(drawableId))
        } else if (alarmType == Constants.ASSISTANCE) {
            alarmIcon.setImageDrawable(res.getDrawable(R.drawable.sensor_am_gym))
        } else if (alarmType == Constants.PANIC || alarmType == Constants.ON_MY_WAY) {
            alarmIcon.setImageDrawable(res.getDrawable(R.drawable.ic_btn_panic))
        }
        if (isPowerSaveMode) {
            AppLogger().log("PowerSaving is On: ")
            Toast.makeText(
                this,
                "Desactive el modo de ahorro de energía",
                Toast.LENGTH_LONG
            ).show()
        }
        // After initViews the cancel button's enabled state decides whether the status starts as
        // sending or sent.
        initViews()
        if (!mBtnFinish.isEnabled) {
            packetStatusImage.setImageResource(R.drawable.icon_check_off)
            packetStatusImage.visibility = View.GONE
            tvState.text = getString(R.string.sending)
        } else {
            packetStatusImage.setImageResource(R.drawable.ic_pos_enviado)
            packetStatusImage.visibility = View.VISIBLE
            tvState.text = getString(R.string.sent)
        }

        // The background service is started only when it is not already running, so recreating the
        // screen does not start a second one.
        val serviceRunning =
            RenvaTroApplication.getInstance().isServiceRunning(AlarmBackgroundService::class.java)

        if (!serviceRunning) {
            RenvaTroApplication.getInstance().startAlarmService(
                alarmType, alarmCode, cancelCode, alarmQueueId, alarmPacketId
            )
        }
        // The user name labels the marker and the logo URL is built from the account and user ids.
        // Both are used when the first position arrives.
        userName = RenvaTroApplication.getmAppLoginResponse().smartPanic.nombre
        val accountId = RenvaTroApplication.getAppConfigData().accountId
        logoUrl = ImageUrlBuilder.build(
            accountId, RenvaTroApplication.userId
        )
        requestMissingPermissions(getMissingPermissions())
    }

    /**
     * The cancel button's enabled state is saved as FIRST_ALARM_SENT, so it must already be set by
     * initViews when this runs. Paths are saved only when both the full path and the short name
     * exist.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("FIRST_ALARM_SENT", mBtnFinish.isEnabled)
        outState.putInt("PACKET_ID", alarmPacketId)
        if (simplePhotoPath != null && photoPath != null) {
            outState.putString("PHOTO_PATH", photoPath)
            outState.putString("SIMPLE_PHOTO_PATH", simplePhotoPath)
        }
        if (simpleVideoPath != null && videoPath != null) {
            outState.putString("VIDEO_PATH", videoPath)
            outState.putString("SIMPLE_VIDEO_PATH", simpleVideoPath)
        }
        outState.putString("POSITION_LATITUDE", latitude)
        outState.putString("POSITION_LONGITUDE", longitude)
        outState.putString("POSITION_ACCURACY", accuracy)
        outState.putFloat("POSITION_BEARING", bearing)
        outState.putString("POSITION_METHOD", positionMethod)
        super.onSaveInstanceState(outState)
    }

    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1891) {
            if (resultCode == RESULT_OK) {
                val date = Utils.getDate()
                AppLogger().logEvent(
                    alarmType,
                    date.substring(0, 8),
                    date.substring(8, 14),
                    "VIDEO RECORDED: $videoPath",
                    alarmCode,
                    ""
                )
                sendVideo()
            }
            restartAudioService()
        }
        if (requestCode == 9001) {
            Log.d(TAG, "SMS Return from intent")
            if (pendingContacts > 0) sendSmsToContacts(alarmType!!)
        }
    }

    /**
     * Detaches from the application, logs an unexpected termination, stops the blink and Picasso,
     * unregisters the receivers, cancels both timers and dismisses any open dialog. A failed
     * unregister is printed and the remaining steps still run.
     */
    override fun onDestroy() {
        super.onDestroy()
        RenvaTroApplication.getInstance().setAlarmListener(null)
        if (!closedByUser) {
            val date = Utils.getDate()
            AppLogger().logEvent(
                "APPLICATION TERMINATED DURING ALARM",
                date.substring(0, 8),
                date.substring(8, 14),
                "",
                "",
                ""
            )
        }
        blinkAnimatorSet?.cancel()
        blinkAnimatorSet = null
        picasso?.shutdown()
        try {
            unregisterReceiver(positionReceiver)
            unregisterReceiver(smsContactsReceiver)
            unregisterReceiver(cancelReceiver)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        if (recordTimer != null) {
            recordTimer!!.cancel()
        }
        if (stopTimer != null) {
            stopTimer!!.cancel()
        }
        val dialog = currentDialog
        if (dialog != null) {
            dialog.dismiss()
            currentDialog = null
        }
    }

    /**
     * Back does nothing. In this class the screen closes through finishAlarm or the cancel
     * broadcast receiver.
     */
    override fun onBackPressed() {
    }

    /**
     * Records AAC audio at 44100 Hz in an MPEG-4 container to <external
     * files>/SmartPanics/<deviceId>_<stamp>.mp3, and keeps "<stamp>.mp3" as audioFileName for the
     * packet. canSend is cleared first. It is set back to true at once if prepare or start fails,
     * and in that case no timer is started.
     */
    protected fun startAudioRecording() {
        canSend = false
        val dir = applicationContext.getExternalFilesDir(null).toString() +
                "/SmartPanics/"
        val newdir = File(dir)
        if (!newdir.exists()) {
            newdir.mkdirs()
        }

        val dateNow = SimpleDateFormat("yyyyMMdd_HHmmss", Locale("en_US")).format(Date())
        audioPath = (newdir.toString() + "/" + Utils.getDeviceId(this) + "_" + dateNow
                + ".mp3")
        audioFileName = dateNow + ".mp3"
        Log.d("VoiceRecorder", audioPath!!)
        mediaRecorder = MediaRecorder()
        mediaRecorder!!.reset()
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder!!.setAudioSamplingRate(44100)
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder!!.setOutputFile(audioPath)
        try {
            mediaRecorder!!.prepare()
            mediaRecorder!!.start()
            Log.d("VoiceRecorder", "Inicio grabacion")
            val date = Utils.getDate()
            AppLogger().logEvent(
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
                resources.getString(R.string.sending_audio_error), Toast.LENGTH_LONG
            ).show()

            canSend = true
            return
        }
        // The first tick runs immediately and then every 1000 ms, each one posting to
        // RecordTimerHandler. The immediate tick moves the clock from 0:00 to 0:01.
        recordTimer = Timer()
        recordTimer!!.schedule(object : TimerTask() {
            override fun run() {
                recordTimerHandler!!.sendEmptyMessage(0)
            }
        }, 0, 1000)
    }

    /**
     * Runs on the main thread through StopRecordingHandler 500 ms after release. On success it
     * uploads the file, and only a JSON array reply causes the alarm packet naming audioFileName
     * to be queued.
     */
    protected fun stopAudioRecording() {
        var error = false
        try {
            // A very short press can leave no valid audio data, and stop() then throws. That path
            // releases the recorder, re-enables capture and returns without uploading.
            mediaRecorder!!.stop()
            mediaRecorder!!.reset()
            mediaRecorder!!.release()

            val date = Utils.getDate()
            AppLogger().logEvent(
                "STOPPED RECORDING AUDIO",
                date.substring(0, 8),
                date.substring(8, 14),
                "",
                "",
                ""
            )
        } catch (ex: Exception) {
            error = true
            mediaRecorder?.release()

            val date = Utils.getDate()
            AppLogger().logEvent(
                "ERROR RECORDING AUDIO",
                date.substring(0, 8),
                date.substring(8, 14),
                "",
                "",
                ""
            )
        }
        if (error) {
            enableCaptureButtons()
            Toast.makeText(
                this,
                resources.getString(R.string.sending_audio_error), Toast.LENGTH_LONG
            ).show()
            return
        }
        Log.d("VoiceRecorder", "Fin grabacion")
        // Refreshes locationStatus before the upload job is built. The audio packet, however,
        // reads latitude, longitude and locationStatus again only when the upload succeeds.
        sentPacketId = null
        applyStoredLocation()
        val uploadJob = FileUploadJob(
            object : SendCallback {
                override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                    Log.d(TAG, "Adding sms to queue")
                    RenvaTroApplication.getInstance().smsSender.queueSms(
                        smsMessages,
                        smsNumber,
                        true
                    )
                }

                override fun onSuccess(packetId: String, size: Long, response: String) {
                    try {
                        // The reply is parsed only to check that it is a JSON array. Anything else
                        // goes to the catch, shows the error and re-enables capture without
                        // sending a packet.
                        JSONArray(response)
                        // The audio file name goes in the first string slot after the type code,
                        // so the packet refers to the file already uploaded.
                        val pb = PacketBuilder(
                            object : SendCallback {
                                override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                                    RenvaTroApplication.getInstance().smsSender.queueSms(smsMessages, smsNumber, true)
                                }

                                override fun onSuccess(packetId: String, size: Long, response: String) {}

                                override fun onFailure(packetId: String, size: Long) {}
                            },
                            (Date()).time,
                            alarmType,
                            alarmPacketId,
                            RenvaTroApplication.getUserConfig().accountCode,
                            alarmCode,
                            Utils.getDeviceId(this@MapAlarmsActivity),
                            latitude,
                            longitude,
                            accuracy,
                            positionMethod,
                            Utils.getBatteryLevel(this@MapAlarmsActivity).roundToInt(),
                            bearing.roundToInt(),
                            alarmTypeCode(),
                            audioFileName,
                            "",
                            "",
                            "",
                            locationStatus
                        )

                        sentPacketId = pb.getId()
                        Log.d(TAG, pb.describe())
                        PacketQueue.getInstance().enqueue(pb, alarmQueueId)
                        enableCaptureButtons()

                        // Cleared only after a successful packet. A failed upload keeps the old
                        // name until the next recording overwrites it.
                        audioFileName = null
                    } catch (e: JSONException) {
                        Toast.makeText(
                            this@MapAlarmsActivity,
                            resources.getString(R.string.sending_audio_error), Toast.LENGTH_LONG
                        ).show()

                        enableCaptureButtons()
                    }
                }

                override fun onFailure(packetId: String, size: Long) {
                    Toast.makeText(
                        this@MapAlarmsActivity,
                        resources.getString(R.string.sending_audio_error), Toast.LENGTH_LONG
                    ).show()

                    enableCaptureButtons()
                }
            },
            audioPath, "audio/3gpp"
        )
        Log.d(TAG, uploadJob.describe())
        // The upload goes on uploadQueueId and the packet follows on alarmQueueId from inside the
        // callback, so a packet never names a file that has not been uploaded.
        PacketQueue.getInstance().enqueue(uploadJob, uploadQueueId)
        Log.d("Audio", audioPath!!)
        audioPath = null
    }

    /**
     * Called by the application when the alarm ends elsewhere. It marks the close as intended so
     * onDestroy does not log a termination.
     */
    override fun onAlarmFinished() {
        closedByUser = true
        RenvaTroApplication.getInstance().stopAlarm()
        finishAlarm()
    }

    /**
     * A failed recording removes the preview, which restarts the audio service, and uploads
     * nothing.
     */
    override fun onRecordingError() {
        Toast.makeText(this, R.string.video_recording_error_android, Toast.LENGTH_LONG).show()
        removeVideoFragment()
    }

    /**
     * The fragment asks for its own recording to stop, and the request follows the same path as
     * releasing the button.
     */
    override fun onStopRequested() {
        stopVideoRecording()
    }

    /**
     * The preview is removed and the audio service restarted before anything else. The file at
     * videoPath is uploaded unless a cancel has started, in which case the saved file stays on
     * disk.
     */
    override fun onVideoSaved(uri: String, name: String) {
        removeVideoFragment()
        if (!cancelling) {
            Log.d(TAG, "videoPath2: $videoPath")
            imageFile = File(videoPath!!)
            sendVideo()
        }
    }

    /**
     * Locks capture, uploads videoPath as video/mp4 and, on a JSON array reply, queues a packet
     * naming simpleVideoPath in the fourth string slot. Any failure, including a null videoPath,
     * shows the video error and re-enables capture.
     */
    private fun sendVideo() {
        try {
            canSend = false
            sentPacketId = null
            buttonVoiceMessage.isEnabled = false
            buttonVoiceMessage.isClickable = false
            buttonCamara.isEnabled = false
            mBtnRecordVideo.isEnabled = false

            val uploadJob = FileUploadJob(
                object : SendCallback {
                    override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                        Log.d(TAG, "Adding sms to queue")
                        RenvaTroApplication.getInstance().smsSender.queueSms(
                            smsMessages,
                            smsNumber,
                            true
                        )
                    }

                    override fun onSuccess(packetId: String, size: Long, response: String) {
                        try {
                            JSONArray(response)

                            // The status is recomputed inside the callback, so the packet uses the
                            // position known when the upload finished.
                            applyStoredLocation()
                            val pb = PacketBuilder(
                                object : SendCallback {
                                    override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                                        RenvaTroApplication.getInstance().smsSender.queueSms(smsMessages, smsNumber, true)
                                    }

                                    override fun onSuccess(packetId: String, size: Long, response: String) {}

                                    override fun onFailure(packetId: String, size: Long) {}
                                },
                                (Date()).time,
                                alarmType,
                                alarmPacketId,
                                RenvaTroApplication.getUserConfig().accountCode,
                                alarmCode,
                                Utils.getDeviceId(this@MapAlarmsActivity),
                                latitude, longitude,
                                accuracy,
                                positionMethod,
                                Utils.getBatteryLevel(this@MapAlarmsActivity).roundToInt(),
                                bearing.roundToInt(),
                                alarmTypeCode(),
                                "",
                                "",
                                "",
                                simpleVideoPath,
                                locationStatus
                            )

                            sentPacketId = pb.getId()
                            Log.d(TAG, pb.describe())
                            PacketQueue.getInstance().enqueue(pb, alarmQueueId)
                            enableCaptureButtons()

                            simpleVideoPath = null
                        } catch (e: JSONException) {
                            Toast.makeText(
                                this@MapAlarmsActivity,
                                resources.getString(R.string.sending_video_error), Toast.LENGTH_LONG
                            ).show()

                            enableCaptureButtons()
                        }
                    }

                    override fun onFailure(packetId: String, size: Long) {
                        Toast.makeText(
                            this@MapAlarmsActivity,
                            resources.getString(R.string.sending_video_error), Toast.LENGTH_LONG
                        ).show()

                        enableCaptureButtons()
                    }
                }, videoPath,
                "video/mp4"
            )

            Log.d("Video", videoPath!!)
            Log.d(TAG, uploadJob.describe())
            PacketQueue.getInstance().enqueue(uploadJob, uploadQueueId)
        } catch (ex: Exception) {
            Toast.makeText(
                this,
                resources.getString(R.string.sending_video_error), Toast.LENGTH_LONG
            ).show()

            enableCaptureButtons()
        }
    }

    /**
     * Passes photoPath through ImageResizer with Constants.IMAGE_SIZE for both sides. It then
     * checks imageFile, locks capture, uploads the JPEG and, on a JSON array reply, queues a
     * packet naming simplePhotoPath in the second string slot. Every failure path shows the image
     * error and re-enables capture.
     */
    private fun sendImage() {
        try {
            val resizer = ImageResizer(photoPath)
            resizer.resize(Constants.IMAGE_SIZE, Constants.IMAGE_SIZE)
            canSend = false
            sentPacketId = null
            // An invalid image is logged with its path and never uploaded. enableCaptureButtons
            // undoes the canSend and sentPacketId changes made just above.
            if (!FileUtils.isValidImage(imageFile)) {
                val date = Utils.getDate()
                AppLogger().logEvent(
                    alarmType,
                    date.substring(0, 8),
                    date.substring(8, 14),
                    "ERROR PROCESSING PICTURE: $photoPath",
                    alarmCode,
                    ""
                )
                Toast.makeText(
                    this,
                    resources.getString(R.string.sending_image_error), Toast.LENGTH_LONG
                ).show()

                enableCaptureButtons()
                return
            }

            buttonVoiceMessage.isEnabled = false
            buttonVoiceMessage.isClickable = false
            buttonCamara.isEnabled = false
            mBtnRecordVideo.isEnabled = false

            val uploadJob = FileUploadJob(
                object : SendCallback {

                    override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                        Log.d(TAG, "Adding sms to queue")
                        RenvaTroApplication.getInstance().smsSender.queueSms(
                            smsMessages,
                            smsNumber,
                            true
                        )
                    }

                    override fun onSuccess(packetId: String, size: Long, response: String) {
                        try {
                            JSONArray(response)

                            applyStoredLocation()
                            val pb = PacketBuilder(
                                object : SendCallback {
                                    override fun onSmsFallback(smsMessages: List<String>, smsNumber: String) {
                                        RenvaTroApplication.getInstance().smsSender.queueSms(smsMessages, smsNumber, true)
                                    }

                                    override fun onSuccess(packetId: String, size: Long, response: String) {}

                                    override fun onFailure(packetId: String, size: Long) {}
                                },
                                (Date()).time,
                                alarmType,
                                alarmPacketId,
                                RenvaTroApplication.getUserConfig().accountCode,
                                alarmCode,
                                Utils.getDeviceId(this@MapAlarmsActivity),
                                latitude,
                                longitude,
                                accuracy,
                                positionMethod,
                                Math.round(Utils.getBatteryLevel(this@MapAlarmsActivity)),
                                Math.round(bearing),
                                alarmTypeCode(),
                                "",
                                simplePhotoPath,
                                "",
                                "",
                                locationStatus
                            )

                            sentPacketId = pb.getId()

                            Log.d(TAG, pb.describe())
                            PacketQueue.getInstance().enqueue(pb, alarmQueueId)

                            enableCaptureButtons()

                            simplePhotoPath = null
                        } catch (ex: JSONException) {
                            Toast.makeText(
                                this@MapAlarmsActivity,
                                resources.getString(R.string.sending_image_error), Toast.LENGTH_LONG
                            ).show()

                            enableCaptureButtons()
                        }
                    }

                    override fun onFailure(packetId: String, size: Long) {
                        Toast.makeText(
                            this@MapAlarmsActivity,
                            resources.getString(R.string.sending_image_error), Toast.LENGTH_LONG
                        ).show()

                        enableCaptureButtons()
                    }
                }, photoPath,
                "image/jpeg"
            )

            Log.d("Photo", photoPath!!)
            Log.d(TAG, uploadJob.describe())
            PacketQueue.getInstance().enqueue(uploadJob, uploadQueueId)
        } catch (ex: Exception) {
            Toast.makeText(this, resources.getString(R.string.sending_image_error), Toast.LENGTH_LONG)
                .show()

            enableCaptureButtons()
        }
    }

    /**
     * The single point that unlocks capture after an upload ends or fails. It restores canSend and
     * re-enables the voice, camera and video buttons that the send paths and stopVoiceRecordingUi
     * disabled.
     */
    protected fun enableCaptureButtons() {
        canSend = true
        sentPacketId = null
        buttonVoiceMessage.isEnabled = true
        buttonVoiceMessage.isClickable = true
        buttonCamara.isEnabled = true
        mBtnRecordVideo.isEnabled = true
    }

    /**
     * The map view stays hidden until updateMapPosition has a position to show. The map toolbar is
     * turned off.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mapFragment?.view?.let { ViewUtils.hide(it) }

        mMap = googleMap
        val settings = mMap?.uiSettings
        settings?.setMapToolbarEnabled(false)
    }

    /**
     * Hides the background cover and shows the alarm controls. The cover is not shown again while
     * this screen lives.
     */
    fun showMapContent() {
        viewBackgroundApp.visibility = View.GONE
        viewMapContent.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Used as the log tag for the packet and queue messages in this class.
         */
        val TAG: String = MapAlarmsActivity::class.java
            .simpleName

        // Stops the voice recording and uploads it
        class StopRecordingHandler(activity: MapAlarmsActivity) : Handler() {
            /**
             * A weak reference lets a destroyed activity be collected even with a message pending.
             * When it is gone, the message does nothing.
             */
            private var activityRef: WeakReference<MapAlarmsActivity> = WeakReference(activity)

            override fun handleMessage(msg: Message) {
                val activity = activityRef.get()
                activity?.stopAudioRecording()
            }
        }

        // Advances the voice recording clock by one second
        class RecordTimerHandler(activity: MapAlarmsActivity) : Handler() {
            private var activityRef: WeakReference<MapAlarmsActivity> = WeakReference(activity)

            override fun handleMessage(msg: Message) {
                val activity = activityRef.get()
                if (activity != null) {
                    // Adds one second and redraws the clock. It runs on the main thread because
                    // the handler was created there in initViews.
                    activity.recordSeconds = activity.recordSeconds + 1
                    activity.updateRecordTimeText()
                }
            }
        }
    }
}
