/*
 * Runs a voice-only call over a Twilio Video room. onCreate reads the access token and room name
 * from the intent, saves the current audio mode and speakerphone state, switches to communication
 * mode on the earpiece, creates a local audio track, starts looping hold music and connects with
 * that track. The room and participant listeners hide the status text and stop the music once a
 * remote audio track is subscribed, and close the screen when a participant leaves. A proximity
 * sensor, listened to between onResume and onPause, shows a black overlay that takes taps.
 * onDestroy releases the track, disconnects and restores the saved audio settings.
 */
package kr.pelvara.common.twilio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.RemoteAudioTrack
import com.twilio.video.RemoteAudioTrackPublication
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video

import kr.pelvara.common.R
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.ConnectionEvent
import kr.pelvara.common.common.AppSettings

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException

class TwilioVoiceActivity : RxAppCompatActivity(), SensorEventListener {

    /**
     * Stays null until connectToRoom runs; onDestroy disconnects it only if it was set.
     */
    private var room: Room? = null
    private var accessToken: String? = null
    private lateinit var roomName: String
    private var localAudioTrack: LocalAudioTrack? = null
    /**
     * Captured in onCreate before the call changes them, and written back in onDestroy.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousSpeakerphoneOn = false

    /**
     * Only shows the text. It does not restart the hold music, so after hideStatus has released
     * the player, a reconnect shows the text in silence.
     */
    private fun displayStatus(messageId: Int) {
        val view = findViewById<TextView>(R.id.textViewVoiceTalkStatus)
        view.visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewVoiceTalkStatus).setText(messageId)
    }

    /**
     * On API 16 to 18 only the status bar is hidden. From 19 the navigation bar is hidden with
     * sticky immersive mode. Below 16 nothing is set. onWindowFocusChanged calls this again so the
     * flags are reapplied on every focus change.
     */
    private fun updateSystemUiVisibility() {
        when {
            Build.VERSION.SDK_INT in Build.VERSION_CODES.JELLY_BEAN until Build.VERSION_CODES.KITKAT -> {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT -> {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    private fun connectToRoom() {
        // Throws if the intent carried no token, because the non-null assertion runs before any
        // connection attempt.
        val connectOptionsBuilder = ConnectOptions.Builder(accessToken!!)
        // localAudioTrack must already exist. onCreate creates it before calling this, so the room
        // receives the microphone track from the start.
        val connectOptions = connectOptionsBuilder.roomName(roomName)
                .audioTracks(listOf(localAudioTrack))
                .build()
        // The returned Room is stored at once. Connection results arrive later through
        // roomListener.
        room = Video.connect(this, connectOptions, roomListener)
    }

    private fun hideStatus() {
        val view = findViewById<TextView>(R.id.textViewVoiceTalkStatus)
        view.visibility = View.INVISIBLE
        stopHoldMusic()
    }

    private fun stopHoldMusic() {
        try {
            // Released even while still preparing, so the music cannot start later. After release,
            // isPlaying throws IllegalStateException; the empty catch absorbs it when hideStatus or
            // onDestroy calls this again.
            if (holdMusicPlayer.isPlaying) {
                holdMusicPlayer.stop()
            }
            holdMusicPlayer.release()
        } catch (e: Exception){

        }

    }

    private val roomListener = object : RoomListenerAdapter() {
        override fun onConnected(room: Room) {
            val remoteParticipants = room.remoteParticipants
            // On connect only the first remote participant gets the listener. Anyone joining
            // afterwards is handled by onParticipantConnected.
            if (remoteParticipants != null && remoteParticipants.isNotEmpty()) {
                room.remoteParticipants[0].setListener(participantListener)
            }
        }

        override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
            remoteParticipant.setListener(participantListener)
        }

        // Any participant leaving ends this screen with a short toast.
        override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
            Toast.makeText(this@TwilioVoiceActivity, getString(R.string.voicetalk_disconnected), Toast.LENGTH_SHORT).show()
            finish()
        }


        override fun onReconnected(room: Room) {
            hideStatus()
        }

        override fun onReconnecting(room: Room, twilioException: TwilioException) {
            displayStatus(R.string.facetalk_reconnecting)
        }
    }


    /**
     * Reaches the default back handling, because onBackPressed itself is overridden to ask first.
     */
    private fun invokeBackPressed() {
        super.onBackPressed()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    override fun onBackPressed() {
        // Back and the end-call button both lead here. Only the positive button finishes the
        // screen; cancel just closes the dialog.
        AlertDialog.Builder(this)
                .setTitle(R.string.voicetalk_exit)
                .setMessage(R.string.voicetalk_exit_description)
                .setPositiveButton(R.string.confirm, { _, _ ->
                    invokeBackPressed()
                })
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_twilio_voice)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        updateSystemUiVisibility()

        accessToken = intent.getStringExtra("twilio.access.token")
        // A missing room name throws here, before any audio state is changed.
        roomName = intent.getStringExtra("twilio.room.name")!!

        findViewById<TextView>(R.id.textViewStrangerName).text = AppSettings.getOtherNickname()

        val audioManager: AudioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        previousAudioMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        // Calls start on the earpiece in communication mode; the speaker button toggles this, and
        // onDestroy puts both back.
        audioManager.isSpeakerphoneOn = false
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        localAudioTrack = LocalAudioTrack.create(this, true)

        // Started before connecting so the music covers the wait until the other side's audio
        // arrives.
        startHoldMusic()

        displayStatus(R.string.voicetalk_ing)
        connectToRoom()

        // Close the call screen when a connection event arrives on the bus
        EventBus.getInstance().observe(ConnectionEvent::class.java)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe {
                    finish()
                }

        findViewById<CircleImageView>(R.id.imageViewMute).setOnClickListener {
            // Flips the track's enabled state, then picks the icon from the new state. For
            // example, enabled true becomes false and shows the mic-off icon.
            localAudioTrack!!.enable(!localAudioTrack!!.isEnabled)
            findViewById<CircleImageView>(R.id.imageViewMute).setImageResource(
                    if (localAudioTrack!!.isEnabled) R.drawable.ic_av_mic_voicetalk else R.drawable.ic_av_moff_voicetalk)
        }
        findViewById<CircleImageView>(R.id.imageViewSpeaker).setOnClickListener {
            audioManager.isSpeakerphoneOn = !audioManager.isSpeakerphoneOn
            // Communication mode is set again after every toggle so audio keeps being routed as a
            // call.
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            findViewById<CircleImageView>(R.id.imageViewSpeaker).setImageResource(
                    if (audioManager.isSpeakerphoneOn) R.drawable.ic_av_volume_up else R.drawable.ic_av_volume_down)
        }
        findViewById<CircleImageView>(R.id.imageViewVoiceCallEnd).setOnClickListener {
            onBackPressed()
        }
        // Gives the black overlay a click handler so taps on it are consumed while it is visible.
        findViewById<View>(R.id.viewBlack).setOnClickListener(NoOpClickListener)
    }


    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) { /* no op */
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Teardown releases the track, leaves the room, stops the music, then restores the mode
        // and speakerphone saved in onCreate.
        localAudioTrack?.release()
        room?.disconnect()

        stopHoldMusic()
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = previousAudioMode
        audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
    }

    override fun onPause() {
        super.onPause()
        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Pairs with the registration in onResume, so the sensor is only read while the screen is
        // in front.
        sensorManager.unregisterListener(this)
    }

    override fun onResume() {
        super.onResume()

        val sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        if (sensorManager != null) {
            val proximity_sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
            sensorManager.registerListener(this,
                    proximity_sensor,
                    SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val mySensor = event.sensor

        if (mySensor.type == Sensor.TYPE_PROXIMITY) {
            // Only an exact reading of 0 counts as near. For example, 0.0 shows the overlay and
            // 5.0 hides it.
            if (event.values[0] == 0.0f) {
                findViewById<View>(R.id.viewBlack).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.viewBlack).visibility = View.GONE
            }
        }
    }

    private val participantListener = object : ParticipantListenerAdapter() {

        // The first subscribed remote audio track means the other side can be heard, so the status
        // text and hold music end.
        override fun onAudioTrackSubscribed(remoteParticipant: RemoteParticipant,
                                    remoteAudioTrackPublication: RemoteAudioTrackPublication,
                                    remoteAudioTrack: RemoteAudioTrack) {
            hideStatus()
        }
    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        updateSystemUiVisibility()
    }

    /**
     * Created with the activity and usable for one session only. startHoldMusic runs once from
     * onCreate, and stopHoldMusic releases the player for good.
     */
    private val holdMusicPlayer = MediaPlayer()

    private fun startHoldMusic(){
        val afd = resources.openRawResourceFd(R.raw.birdfish_happy_for_loop)

        // Uses the voice-call stream so the music follows the same earpiece or speaker route as
        // the call.
        holdMusicPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)

        // Registered before prepareAsync, so playback starts looping as soon as asynchronous
        // preparation finishes.
        holdMusicPlayer.setOnPreparedListener {
            holdMusicPlayer.isLooping = true
            holdMusicPlayer.start()
        }
        try {
            holdMusicPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            holdMusicPlayer.prepareAsync()
            // The resource descriptor is closed once the player has been given its data source.
            afd.close()
        } catch (e: IOException) {
            // A failure is only logged; the call goes on without hold music.
            e.printStackTrace()
        }

    }

    companion object {
    }
}
