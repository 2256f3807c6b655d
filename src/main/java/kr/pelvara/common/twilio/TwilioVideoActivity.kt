/*
 * Runs a two-party video call in a Twilio Video room, with controls for camera, microphone,
 * preview size and hanging up. onCreate reads the token, room name and starting audio and video
 * flags from the intent, and switches audio to speakerphone communication mode. It then starts a
 * looping ringtone, creates the local tracks, shows a waiting status and connects. roomListener
 * attaches participantListener to remote participants, and a subscribed remote video track hides
 * the status and stops the ringtone. A remote participant leaving or a ConnectionEvent on the
 * event bus finishes the activity, and onDestroy releases the tracks, disconnects, stops the
 * ringtone and restores the saved audio settings.
 */
package kr.pelvara.common.twilio

import android.annotation.SuppressLint
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity

import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteParticipant
import com.twilio.video.RemoteVideoTrack
import com.twilio.video.RemoteVideoTrackPublication
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.IOException


import kr.pelvara.common.R
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.ConnectionEvent
import kr.pelvara.common.common.AppSettings

class TwilioVideoActivity : RxAppCompatActivity() {
    companion object {
        /**
         * These are intent extra keys. The room name extra must be present, or onCreate throws.
         * The two enabled flags default to true when absent.
         */
        val accessTokenKey = "twilio.access.token"
        val roomNameKey = "twilio.room.name"
        val videoEnabledKey = "twilio.video.enabled"
        val audioEnabledKey = "twilio.audio.enabled"
    }

    /**
     * This flag records whether the preview layout is currently the 0.5-weight variant. Each tap
     * on the preview toggle flips it.
     */
    private var meVideoEnlarged = false
    private var videoEnabled = false
    private var audioEnabled = false
    private var localVideoTrack: LocalVideoTrack? = null
    private var localAudioTrack: LocalAudioTrack? = null
    private var cameraCapturer: CameraCapturer? = null
    private var room: Room? = null
    private var accessToken: String? = null
    private lateinit var roomName: String
    /**
     * The player is created with the activity and released by stopRingtone, so it serves one
     * ringtone per activity instance.
     */
    private val mediaPlayer: MediaPlayer = MediaPlayer()
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false
    /**
     * Each of these getters calls findViewById on every access rather than caching the view, so
     * none is usable before setContentView in onCreate.
     */
    private val textViewFaceTalkStatus: TextView get() = findViewById(R.id.textViewFaceTalkStatus)
    private val textViewStrangerName: TextView get() = findViewById(R.id.textViewStrangerName)
    private val meVideoView: VideoView get() = findViewById(R.id.meVideoView)
    private val otherVideoView: VideoView get() = findViewById(R.id.otherVideoView)
    private val imageViewCameraSwitch: ImageView get() = findViewById(R.id.imageViewCameraSwitch)
    private val imageViewCameraStopToggle: ImageView get() = findViewById(R.id.imageViewCameraStopToggle)
    private val imageViewAudioStopToggle: ImageView get() = findViewById(R.id.imageViewAudioStopToggle)
    private val imageViewMeVideoViewToggle: ImageView get() = findViewById(R.id.imageViewMeVideoViewToggle)
    private val imageViewFaceTalkEnd: ImageView get() = findViewById(R.id.imageViewFaceTalkEnd)
    private val layoutVideoViewWidthRatio: View get() = findViewById(R.id.layoutVideoViewWidthRatio)
    private val layoutRoot: View get() = findViewById(R.id.layoutRoot)
    private val layoutController: View get() = findViewById(R.id.layoutController)

    /**
     * Status text and the other party's name are shown together. hideStatusViews is the inverse
     * and also stops the ringtone.
     */
    private fun showStatus(resId: Int) {
        textViewFaceTalkStatus.setText(resId)
        textViewStrangerName.visibility = View.VISIBLE
        textViewFaceTalkStatus.visibility = View.VISIBLE
    }

    /**
     * Called from onCreate and on every window focus change, so the flags are put back after the
     * system bars have been revealed.
     */
    @SuppressLint("NewApi")
    private fun setFullscreen() {

        // 버전에 따른 다른 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below API 19 the status bar is hidden; API 19 and later use sticky immersive mode
            // with the navigation bar hidden.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    /**
     * accessToken must have come from the intent, since the non-null assertion throws otherwise.
     * Null tracks become empty lists, so the room is joined without publishing them. The returned
     * Room is kept so onDestroy can disconnect it.
     */
    private fun connectToRoom() {
        val connectOptions: ConnectOptions =
                ConnectOptions.Builder(accessToken!!).roomName(roomName)
                        .audioTracks(listOfNotNull(localAudioTrack))
                        .videoTracks(listOfNotNull(localVideoTrack)).build()
        room = Video.connect(this, connectOptions, roomListener)
    }

    private val roomListener = object : RoomListenerAdapter() {
        // Only the participant at index 0 of an already-populated room gets the listener.
        // Participants who join later are handled by onParticipantConnected.
        override fun onConnected(room: Room) {
            val remoteParticipants = room.remoteParticipants
            if (remoteParticipants == null || remoteParticipants.isEmpty()) {
                return
            }
            room.remoteParticipants[0].setListener(participantListener)
        }

        override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
            remoteParticipant.setListener(participantListener)
        }

        // Any remote participant leaving ends the call for this side, after a short toast.
        override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
            Toast.makeText(
                this@TwilioVideoActivity, getString(R.string.facetalk_disconnected), Toast.LENGTH_SHORT
            ).show()
            this@TwilioVideoActivity.finish()
        }

        // Reconnecting shows the status line again, and reconnecting successfully hides it. The
        // hide also calls stopRingtone on the already-released player, whose exception is
        // swallowed.
        override fun onReconnected(room: Room) {
            hideStatusViews()
        }

        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            showStatus(R.string.facetalk_reconnecting)
        }
    }

    private val participantListener = object : ParticipantListenerAdapter() {
        // Runs whenever a remote video track is subscribed. It clears the waiting or reconnecting
        // status, stops the ringtone and renders the remote video mirrored into the large view.
        override fun onVideoTrackSubscribed(
                remoteParticipant: RemoteParticipant,
                remoteVideoTrackPublication: RemoteVideoTrackPublication,
                remoteVideoTrack: RemoteVideoTrack
        ) {
            hideStatusViews()
            otherVideoView.mirror = true
            remoteVideoTrack.addRenderer(otherVideoView!!)
        }
    }

    private fun hideStatusViews() {
        textViewFaceTalkStatus.visibility = View.GONE
        textViewStrangerName.visibility = View.GONE
        stopRingtone()
    }

    private fun stopRingtone() {
        // The player is released even when it is still preparing, so a ringtone cannot start
        // later; a second call touches a released player, and that exception is swallowed.
        try {
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            mediaPlayer.release()
        } catch (e: Exception) {
        }
    }

    /**
     * Requires cameraCapturer to be set. onCreate calls it only after creating the capturer.
     */
    private fun updateCameraSwitchIcon() {
        val cameraSource = cameraCapturer!!.cameraSource
        imageViewCameraSwitch.setImageResource(
                if (cameraSource == CameraCapturer.CameraSource.FRONT_CAMERA)
                    R.drawable.ic_image_camera_front
                else
                    R.drawable.ic_image_camera_rear
        )
    }

    private fun updateCameraStopIcon() {
        imageViewCameraStopToggle.setImageResource(
                if (videoEnabled)
                    R.drawable.ic_av_videocam
                else
                    R.drawable.ic_av_videocam_off

        )
    }

    private fun updateAudioStopIcon() {
        imageViewAudioStopToggle.setImageResource(
                if (audioEnabled)
                    R.drawable.ic_av_mic_on
                else
                    R.drawable.ic_av_moff

        )
    }

    /**
     * Preparation is asynchronous, and the listener starts the looping playback once the player is
     * ready. The stream type is set before the data source, so the ringtone follows the voice-call
     * routing that onCreate configures. If setDataSource throws IOException, the player stays
     * unprepared and no ringtone plays.
     */
    private fun prepareRingtone() {
        // load sound from the res/raw directory
        val ringtoneFd = this.resources.openRawResourceFd(R.raw.birdfish_happy_for_loop)
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
        mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {
                mediaPlayer.isLooping = true
                mediaPlayer.start()
            }
        })
        try {
            // A raw resource lives inside the APK, so the player reads it from the shared
            // descriptor by start offset and length.
            mediaPlayer.setDataSource(
                    ringtoneFd.getFileDescriptor(), ringtoneFd.getStartOffset(),
                    ringtoneFd.getLength()
            )
            mediaPlayer.prepareAsync()
            ringtoneFd.close()
        } catch (e: IOException) {
        }
    }

    /**
     * Back, and the end-call button, ask for confirmation first. Only the positive button calls
     * the default back handling, which finishes the activity and leads to onDestroy.
     */
    override fun onBackPressed() {
        AlertDialog.Builder(this).setTitle(R.string.facetalk_exit)
                .setMessage(R.string.facetalk_exit_description)
                .setPositiveButton(R.string.confirm) { dialog, which -> super.onBackPressed() }
                .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Order matters here. The layout is set before any view getter runs. The audio mode and
     * speaker state are saved before being changed, so onDestroy can restore them. The local
     * tracks exist before connectToRoom, so they are published on connect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twilio_video)

        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setFullscreen()
        textViewStrangerName.text = AppSettings.getOtherNickname()
        prepareRingtone()
        accessToken = intent.getStringExtra(accessTokenKey)
        roomName = intent.getStringExtra(roomNameKey)!!
        videoEnabled = intent.getBooleanExtra(videoEnabledKey, true)
        audioEnabled = intent.getBooleanExtra(audioEnabledKey, true)
        val audioManager = this.getSystemService(AUDIO_SERVICE) as AudioManager
        previousAudioMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioManager.isSpeakerphoneOn = true
        // Speakerphone plus communication mode routes call audio and the ringtone on
        // STREAM_VOICE_CALL through the loudspeaker; onDestroy puts both back.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        // The tracks are created even when disabled. The toggle buttons can then enable them later
        // without reconnecting.
        localAudioTrack = LocalAudioTrack.create(this, audioEnabled)
        cameraCapturer = CameraCapturer(this, CameraCapturer.CameraSource.FRONT_CAMERA)
        localVideoTrack = LocalVideoTrack.create(this, videoEnabled, cameraCapturer!!)
        // The front camera preview is mirrored so it looks like a mirror image to the user.
        localVideoTrack!!.addRenderer(meVideoView)
        meVideoView.mirror = true
        updateCameraSwitchIcon()
        updateCameraStopIcon()
        updateAudioStopIcon()
        showStatus(R.string.facetalk_waiting_others)
        connectToRoom()
        // Any ConnectionEvent closes the call. bindToLifecycle ends the subscription with the
        // activity's lifecycle.
        EventBus.getInstance().observe(ConnectionEvent::class.java).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .compose(this.bindToLifecycle()).subscribe { finish() }


        // The weights are chosen from the flag's old value, and then the flag flips. Starting from
        // false, the first tap sets both weights to 0.5 and the flag to true; the next tap sets
        // them back to 1 and the flag to false. Reassigning layoutParams makes the new weights
        // take effect.
        imageViewMeVideoViewToggle.setOnClickListener {
            // 변수를 토글한다.
            (meVideoView.layoutParams as LinearLayout.LayoutParams).apply {
                weight = if (meVideoEnlarged) 1F else 0.5F
            }.let {
                meVideoView.layoutParams = it
            }

            (layoutVideoViewWidthRatio.layoutParams as LinearLayout.LayoutParams).apply {
                weight = if (meVideoEnlarged) 1F else 0.5F
            }.let {
                layoutVideoViewWidthRatio.layoutParams = it
            }
            meVideoEnlarged = !meVideoEnlarged
        }

        // 화면을 터치하면 컨트롤러가 사라지고 다시 나오거나 한다.
        layoutRoot.setOnTouchListener(object : View.OnTouchListener {
            // Each delivered touch event flips the controller bar between visible and gone.
            // Returning false leaves the event unconsumed.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                layoutController.run {
                    visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
                }
                return false
            }
        })



        imageViewCameraSwitch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // The source is read before switching, so mirroring applies to the camera being
                // switched to. For example, switching from FRONT_CAMERA gives mirror false for the
                // back camera, and switching from BACK_CAMERA gives mirror true.
                val cameraSource = cameraCapturer!!.cameraSource
                cameraCapturer!!.switchCamera()
                meVideoView.mirror = cameraSource == CameraCapturer.CameraSource.BACK_CAMERA
                this@TwilioVideoActivity.updateCameraSwitchIcon()
            }
        })
        imageViewCameraStopToggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The track stays published in the room. Enabling or disabling it only starts or
                // stops its video, and the icon follows the flag.
                videoEnabled = !videoEnabled
                localVideoTrack!!.enable(videoEnabled)
                this@TwilioVideoActivity.updateCameraStopIcon()
            }
        })
        imageViewAudioStopToggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Muting works the same way as the camera toggle: the audio track remains, and
                // only its enabled state changes.
                audioEnabled = !audioEnabled
                localAudioTrack!!.enable(audioEnabled)
                this@TwilioVideoActivity.updateAudioStopIcon()
            }
        })
        imageViewFaceTalkEnd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@TwilioVideoActivity.onBackPressed()
            }
        })
    }

    /**
     * The non-null assertions rely on onCreate having created both tracks. The room is
     * disconnected only if a connection was started. Audio mode and speakerphone go back to the
     * values saved in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        localAudioTrack!!.release()
        localVideoTrack!!.release()
        if (room != null) {
            room!!.disconnect()
        }
        stopRingtone()
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioManager.mode = previousAudioMode
        audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
    }

    /**
     * Focus changes, such as the exit dialog opening and closing, can bring the system bars back,
     * so full screen is reapplied each time.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        setFullscreen()
    }
}
