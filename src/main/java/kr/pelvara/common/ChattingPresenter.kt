/*
 * Connects a chat screen (ChattingActivity or RoomActivity, each also acting as the
 * ChattingListener) to the chat server and the push channel. Incoming pushes enter through
 * onFcmReceived, which branches on the action name to update the listener's messages, typing
 * indicator and chatting state, then marks the current room read and may end a talk session.
 * Outgoing text, audio, image, video and talk messages are first shown locally through
 * listener.onMessage and then handed to ChattingSender, with the listener's refresh action passed
 * as both callbacks. Image picks and camera shots go through the crop screen and return in
 * onActivityResult, where the timeoutImage field set before cropping decides whether a timed image
 * is sent. Starting a chat may run a one-time SafetyNet attestation and then asks for genders
 * before connecting; both disconnect paths send the partner token and client type and then clear
 * the session.
 */
package kr.pelvara.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Vibrator
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.safetynet.SafetyNet
import com.google.firebase.iid.FirebaseInstanceId
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import kr.pelvara.common.audio.AudioRecordDialog
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.bus.event.ConnectionEvent
import kr.pelvara.common.bus.event.LogoutEvent
import kr.pelvara.common.bus.event.RoomAllowEvent
import kr.pelvara.common.chatting.ChattingSender
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.http.ChatApi
import kr.pelvara.common.chatting.http.ConnectForm
import kr.pelvara.common.chatting.http.DisconnectForm
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.country.CountryDto
import kr.pelvara.common.extensions.ImageSizeUtil
import kr.pelvara.common.extensions.MediaFileUtils
import kr.pelvara.common.extensions.PrefUtils
import kr.pelvara.common.extensions.ContextExtensionsKt
import kr.pelvara.common.extensions.ProcessExtensionsKt
import kr.pelvara.common.extensions.RxExtensionsKt
import kr.pelvara.common.fcm.FcmType
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.fcm.dto.ConnectFcmDto
import kr.pelvara.common.fcm.dto.NoticeFcmDto
import kr.pelvara.common.http.RetrofitManager
import kr.pelvara.common.photo.MediaEntity
import kr.pelvara.common.photo.MediaPickActivity
import kr.pelvara.common.room.RoomActivity
import kr.pelvara.common.safety.AttestKeyDto
import kr.pelvara.common.safety.AttestVerifyRequest
import kr.pelvara.common.widget.GenderSelectDialog
import kr.pelvara.common.widget.LayoutBottomSheetFragment
import kr.pelvara.common.widget.ReportDialog
import java.io.File
import java.security.SecureRandom
import java.util.Date

/**
 * Holds no chat session data of its own apart from timeoutImage; the partner token, client type
 * and user id are read from AppSettings each time they are needed.
 */
class ChattingPresenter {
    /**
     * Serves as the context for dialogs, toasts and system services, as the fragment host, and as
     * the lifecycle owner passed to the request helpers.
     */
    private val activity: RxAppCompatActivity
    /**
     * Always the same object as activity, so both accepted screen types must implement
     * ChattingListener.
     */
    private val listener: ChattingListener
    private val chatApi: ChatApi
    /**
     * Set by cropImage or cropTimeoutImage before the crop screen opens, and read as sendImage's
     * default when the crop result returns, so the timed or plain choice survives the round trip
     * through the crop activity.
     */
    private var timeoutImage = false

    constructor(activity: ChattingActivity) {
        this.activity = activity
        listener = activity
        chatApi = RetrofitManager.getChattingServerApi()
    }

    /**
     * Does the same work as the ChattingActivity constructor; only the accepted screen type
     * differs.
     */
    constructor(activity: RoomActivity) {
        this.activity = activity
        listener = activity
        chatApi = RetrofitManager.getChattingServerApi()
    }

    /**
     * The payload is always read from the "fcmDto" extra and cast to AbstractFcmDto, so an intent
     * without that extra fails at the cast before any branch runs.
     */
    fun onFcmReceived(action: String, intent: Intent) {
        Log.i("message received", "type: $action")
        val fcmDto = intent.getSerializableExtra("fcmDto") as AbstractFcmDto
        if (action == FcmType.CONNECT.name) {
            listener.clearMessages()
            listener.onMessage(fcmDto.getChatMessage())
            listener.onChattingEvent(ChattingActivity.ChattingState.CHATTING)

            // CONNECT is handled in order: clear the old chat, show the opening message, switch to
            // CHATTING, then show the keyboard before handing over the connect payload.
            listener.showKeyboard()
            listener.onFcmConnect(fcmDto as ConnectFcmDto)

            val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val enableVibration = !PrefUtils.getBoolean("do.not.vibration", false)
            // Vibrates for 10 ms only when the ringer is not silent and do.not.vibration is unset;
            // vibrate-only ringer mode still vibrates.
            if (audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT && enableVibration) {
                val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(10)
            }
        } else if (action == FcmType.DISCONNECT.name) {
            // A blank partner token here is treated as having no active session, so a disconnect
            // push is ignored rather than ending a chat that is not open.
            if (AppSettings.getOtherToken().isNullOrBlank()) return
            // The fallback partner values are cleared before the screen is updated.
            AppSettings.setFallbackOtherToken(null)
            AppSettings.setFallbackOtherClientType(null)

            listener.hideTypingIndicator()
            // The local DISCONNECT marker has no text or media, and its time is set from the push
            // below.
            val message = Message(null, Message.MessageType.DISCONNECT, null, null, true, false, false, null, 0L, null)
            val sentAt: Date = fcmDto.getChatMessage().sentAt!!
            // The marker's time is one millisecond before the server message: a push sent at 1000
            // ms gives the marker 999 ms, placing it just before the message that follows. A null
            // sentAt makes the !! throw.
            message.sentAt = Date(sentAt.time - 1L)
            listener.onMessage(message)
            listener.onMessage(fcmDto.getChatMessage())
            listener.onChattingEvent(ChattingActivity.ChattingState.DISCONNECT)
            listener.collapseAttachView()
            // The partner has left, so a call with them ends too: the call screens close on it.
            EventBus.getInstance().post(ConnectionEvent())
        } else if (action == FcmType.MESSAGE.name ||
            action == FcmType.IMAGE_MESSAGE.name ||
            action == FcmType.IMAGE_TIMEOUT_MESSAGE.name ||
            action == FcmType.VIDEO_MESSAGE.name ||
            action == FcmType.AUDIO_MESSAGE.name ||
            action == FcmType.FACETALK_MESSAGE.name ||
            action == FcmType.VOICETALK_MESSAGE.name
        ) {
            // Messages for other rooms are neither shown nor hide the typing indicator, though the
            // read check below still runs for them.
            if (listener.isCurrentRoom(fcmDto.roomId)) {
                listener.hideTypingIndicator()
                listener.onMessage(fcmDto.getChatMessage())
            }
        } else if (action == FcmType.TYPING.name) {
            // Typing signals are shown only for the room that is open.
            if (listener.isCurrentRoom(fcmDto.roomId)) {
                listener.showTypingIndicator()
            }
        } else if (action == FcmType.NOTICE.name) {
            // Notices without a room always pass this check; room-bound notices for the current
            // room are dropped.
            if (fcmDto.roomId != null && listener.isCurrentRoom(fcmDto.roomId)) return

            // The notice is shown only when its country code equals the user's country as returned
            // by the server, so the check waits on that request.
            RxExtensionsKt.processNoAlert(chatApi.getMyCountry(), activity, { country: CountryDto ->
                val noticeFcmDto = fcmDto as NoticeFcmDto
                if (noticeFcmDto.countryCode != country.countryCode) return@processNoAlert
                listener.onMessage(fcmDto.getChatMessage())
            }, null)
        } else if (action == FcmType.READ_MESSAGE.name) {
            // nothing to do
        } else if (action == FcmType.ROOM_ALLOW.name) {
            // The room id event is posted before the logout event.
            EventBus.getInstance().post(RoomAllowEvent(fcmDto.roomId))
            EventBus.getInstance().post(LogoutEvent())
        } else if (action == "UNKNOWN") {
            // An UNKNOWN action adds a placeholder message dated with the current time.
            listener.hideTypingIndicator()
            listener.onMessage(Message(null, Message.MessageType.UNKNOWN, null, Date(), true, false, false, null, 0L, null))
        }

        // Runs after every branch, including READ_MESSAGE and unmatched actions.
        if (listener.isCurrentRoom(fcmDto.roomId)) {
            listener.markMessagesRead()
        }

        // Maps the action back to an FcmType by name; an action outside the enum gives null and
        // skips the end request.
        val fcmType = FcmType.values().find { it.name == action }
        if (fcmType?.isTalkType() == true) {
            // A talk-type push of any kind, even for another room, makes ChattingSender end the
            // current talk.
            ChattingSender.INSTANCE.requestEnd(activity)
        }
    }

    private fun startCrop(uri: Uri) {
        // Opens the crop screen with guidelines on and no padding around the first crop window;
        // its result returns to onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(uri).setGuidelines(CropImageView.Guidelines.ON).setActivityTitle(AppContext.getString(R.string.crop_photo)).setInitialCropWindowPaddingRatio(0f).start(activity)
    }

    private fun canSend(): Boolean {
        // A non-blank partner token is the marker of a live chat session; without it, sending is
        // refused and a warning dialog is shown.
        if (!AppSettings.getOtherToken().isNullOrBlank()) return true
        AlertDialog.Builder(activity)
            .setTitle(AppContext.getString(R.string.sendding_warning))
            .setMessage(AppContext.getString(R.string.stranger_out))
            .setPositiveButton(AppContext.getString(R.string.confirm), null)
            .show()
        // The caller must stop when this returns false; the dialog only informs and offers no
        // retry.
        return false
    }

    private fun showGenderSelectDialog() {
        // Choosing both genders dismisses the sheet and starts the connect request, so no connect
        // happens if the sheet is closed without a choice.
        val dialog = GenderSelectDialog()
            dialog.setSelectGenderListener { gender: Gender, preferGender: Gender, sheet: LayoutBottomSheetFragment ->
                sheet.dismiss()
                requestConnect(gender, preferGender)
            }
        // Shown by adding the fragment in a transaction under a fixed tag.
        activity.getSupportFragmentManager()
            .beginTransaction()
            .add(dialog, "GenderSelectDialog")
            .commit()
    }

    private fun requestConnect(gender: Gender, preferGender: Gender) {
        // Both genders are sent by their enum names.
        val form = ConnectForm(gender.name, preferGender.name)
        // One callback moves the screen to WAITING and the other to DISCONNECT.
        ProcessExtensionsKt.processWithProgress(chatApi.connect(form), activity, { listener.onChattingEvent(ChattingActivity.ChattingState.WAITING) }, { listener.onChattingEvent(ChattingActivity.ChattingState.DISCONNECT) })
    }

    fun startChatting() {
        // The list is cleared even when the method then returns for a missing or blank Firebase
        // token, in which case no attestation or gender dialog follows.
        listener.clearMessages()

        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        if (firebaseInstanceId.getToken().isNullOrBlank()) return

        val verified = PrefUtils.getBoolean("attest.verified", false)
        // Attestation runs only where the Play Store is available and no earlier run has set
        // attest.verified.
        if (ContextExtensionsKt.isAvailablePlayStore(activity) && !verified) {
            // The flag is set before attestation finishes so that repeated starts do not each
            // launch one; a failed key, attest or verify call clears it again.
            PrefUtils.putBoolean("attest.verified", true)
            val secureRandom = SecureRandom()
            // A 16-byte random value, as Base64 text, is the nonce passed to the attest call and
            // also sent with the result for verification.
            val randomBytes = ByteArray(16)
            secureRandom.nextBytes(randomBytes)
            val nonce = Base64.encode(randomBytes, Base64.NO_WRAP)

            // The key is fetched first; SafetyNet.attest runs with the nonce only after the key
            // arrives, and a failed key request clears the flag.
            RxExtensionsKt.processNoAlert(chatApi.getAttestKey(), activity, { dto: AttestKeyDto ->
                SafetyNet.getClient(activity)
                    .attest(nonce, dto.key)
                    .addOnSuccessListener { attestationResponse ->
                        val jws = attestationResponse.jwsResult
                        // The nonce is ASCII text, so this string carries exactly the attested bytes.
                        val nonceText = String(nonce, Charsets.US_ASCII)
                        val attestVerifyRequest = AttestVerifyRequest(nonceText, jws)
                        // Only the second callback is given, and it clears the flag so the next
                        // start tries attestation again.
                        ProcessExtensionsKt.process(chatApi.verifyAttest(attestVerifyRequest), activity, null,
                            { PrefUtils.putBoolean("attest.verified", false) })
                    }
                    .addOnFailureListener { PrefUtils.putBoolean("attest.verified", false) }
            }, { PrefUtils.putBoolean("attest.verified", false) })
        }

        // Temporary media files are cleared before the gender dialog, and this runs whether or not
        // attestation started.
        MediaFileUtils.clearAll()
        showGenderSelectDialog()
    }

    fun sendText(message: String) {
        // Blank text or a missing partner token returns silently, without the warning dialog that
        // canSend would show.
        if (message.isBlank()) return
        if (AppSettings.getOtherToken().isNullOrBlank()) return

        // The limit applies to the trimmed text: 2000 characters with extra spaces around them
        // pass, while 2001 trimmed characters show a toast and leave the input as typed.
        if (message.trim().length > 2000) {
            Toast.makeText(activity, R.string.text_size_limit, Toast.LENGTH_SHORT).show()
            return
        }

        val chatMessage = Message(message.trim(), Message.MessageType.ME_TEXT, null, Date(), true, false, false, null, 0L, null)
        // The message appears locally before ChattingSender sends it.
        listener.onMessage(chatMessage)
        ChattingSender.INSTANCE.sendChat(activity, chatMessage, null, null, listener.getRefreshAction(), listener.getRefreshAction())
        // The input is cleared only on the path that queued a message.
        listener.clearInput()
    }

    fun reportUser() {
        // Does nothing when no partner user id is stored.
        val userId = AppSettings.getOtherUserId() ?: return

        val dialog = ReportDialog()
        dialog.targetId = userId
        activity.getSupportFragmentManager()
            .beginTransaction()
            .add(dialog, "reportDialog")
            .commit()
    }

    fun showAudioRecorder() {
        // canSend is checked when a recording is delivered, not when the recorder opens, so a
        // partner who leaves during recording blocks the send.
        val dialog = AudioRecordDialog { file: File ->
            if (!canSend()) return@AudioRecordDialog
            val chatMessage = Message(null, Message.MessageType.ME_AUDIO, MediaEntity(path = file.absolutePath), Date(), true, false, false, null, 0L, null)
            listener.onMessage(chatMessage)
            ChattingSender.INSTANCE.sendAudio(activity, chatMessage, listener.getRefreshAction(), listener.getRefreshAction())
        }
        activity.getSupportFragmentManager()
            .beginTransaction()
            .add(dialog, "AudioRecordDialog")
            .commit()
    }

    /**
     * The default is read from timeoutImage at call time, so the crop result path inherits the
     * last crop choice; GIFs from the picker also take the current field value.
     */
    fun sendImage(entity: MediaEntity, timeout: Boolean = timeoutImage) {
        val sendFunction = fun() {
            // GIFs over 5242880 bytes (5 MiB) are refused; a 6 MiB GIF shows the toast only after
            // the user has confirmed sending it.
            if (entity.isGif && entity.file.length() > 5242880) {
                Toast.makeText(activity, R.string.gif_size_limit, Toast.LENGTH_SHORT).show()
                return
            }

            // Inside sendFunction, so for GIFs the session check runs after confirmation.
            if (!canSend()) return

            val chatMessage = Message(
                null,
                if (timeout) Message.MessageType.ME_IMAGE_TIME_OUT else Message.MessageType.ME_IMAGE,
                entity,
                Date(), true, false, false, null, 0L, null
            )
            if (timeout) {
                // Timed images carry 10000 ms, and the same flag is passed to the sender.
                chatMessage.timeout = 10000L
            }
            listener.onMessage(chatMessage)
            ChattingSender.INSTANCE.sendImage(activity, chatMessage, timeout, listener.getRefreshAction(), listener.getRefreshAction())
        }
        // GIFs need confirmation first; other images are sent at once.
        if (entity.isGif) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.send_gif_image_message_dialog_title)
                .setMessage(R.string.send_gif_image_message_dialog_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.send) { _, _ -> sendFunction() }
                .show()
        } else {
            sendFunction()
        }
    }

    fun sendVideoMessage(entity: MediaEntity) {
        // Videos over 31457280 bytes (30 MiB) are refused before the session check and the confirm
        // dialog.
        if (entity.file.length() > 31457280) {
            Toast.makeText(activity, R.string.video_size_limit, Toast.LENGTH_SHORT).show()
            return
        }

        // The session is checked before the dialog and not checked again when the user confirms.
        if (!canSend()) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.send_video_message_dialog_title)
            .setMessage(R.string.send_video_message_dialog_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.send) { _, _ ->
                val chatMessage = Message(null, Message.MessageType.ME_VIDEO, entity, Date(), true, false, false, null, 0L, null)
                listener.onMessage(chatMessage)
                ChattingSender.INSTANCE.sendVideo(activity, chatMessage, listener.getRefreshAction(), listener.getRefreshAction())
            }
            .show()
    }

    fun cropImage(imageUri: Uri) {
        // Cleared so a plain crop never inherits an earlier timed choice.
        timeoutImage = false
        startCrop(imageUri)
    }

    fun cropTimeoutImage(imageUri: Uri) {
        // Makes the crop result be sent as a timed image.
        timeoutImage = true
        startCrop(imageUri)
    }

    /**
     * The results of the attach panel's pickers, cameras and the crop screen, for the chat and the
     * room screens alike.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored for every request code, including the crop
        // result.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            // Codes 2 and 4 both crop the shared temp image file; they differ only in the
            // timeoutImage value they set.
            2 -> {
                with(MediaFileUtils.getTempImageFile()) {
                    cropImage(Uri.fromFile(this))
                }
            }
            3 -> {
                // Only the first video file is sent, with width and height given as 0; nothing
                // happens if there is none.
                MediaFileUtils.getFirstVideoFile()?.let {
                    sendVideoMessage(
                        MediaEntity(
                            null, it.path, null, null, null, null, null,
                            MediaEntity.MediaType.VIDEO, 0, 0
                        )
                    )
                }
            }
            0 -> {
                // Both the data intent and its selected media extra must be present, or the !!
                // throws.
                val media =
                    data!!.getParcelableExtra<MediaEntity>(MediaPickActivity.getSelectedMediaKey())!!
                // GIFs go through sendImage, other non-images through sendVideoMessage, and still
                // images are cropped by their uri.
                if (media.isGif) {
                    sendImage(media)
                } else if (media.isImage.not()) {
                    sendVideoMessage(media)
                } else {
                    cropImage(media.uri)
                }
            }
            4 -> {
                with(MediaFileUtils.getTempImageFile()) {
                    cropTimeoutImage(Uri.fromFile(this))
                }
            }
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                with(CropImage.getActivityResult(data)) {
                    // The cropped file's path is measured, and its width and height go into the
                    // entity; whether it is sent timed comes from timeoutImage.
                    val size = ImageSizeUtil.getImageSize(uri.path)
                    sendImage(
                        MediaEntity(
                            null, uri.path!!, null, null, null, null, null,
                            MediaEntity.MediaType.IMAGE,
                            size.first,
                            size.second
                        )
                    )
                }
            }
        }
    }

    fun sendFaceTalk(twilioRoomName: String) {
        // The room name is stored in the message's last field, and no canSend check is made here,
        // unlike the media senders.
        val chatMessage = Message(null, Message.MessageType.ME_FACE_TALK, null, Date(), true, false, false, null, 0L, twilioRoomName)
        listener.onMessage(chatMessage)
        ChattingSender.INSTANCE.sendFaceTalk(activity, chatMessage, listener.getRefreshAction(), listener.getRefreshAction())
    }

    fun sendVoiceTalk(twilioRoomName: String) {
        // Built and sent like sendFaceTalk, differing only in the message type and the sender
        // method.
        val chatMessage = Message(null, Message.MessageType.ME_VOICE_TALK, null, Date(), true, false, false, null, 0L, twilioRoomName)
        listener.onMessage(chatMessage)
        ChattingSender.INSTANCE.sendVoiceTalk(activity, chatMessage, listener.getRefreshAction(), listener.getRefreshAction())
    }

    fun disconnect(onDone: () -> Unit) {
        // The local state ends before the request; AppSettings.getOtherToken() and
        // getOtherClientType() are read for the form before clearSession runs.
        listener.hideTypingIndicator()

        val disconnectForm = DisconnectForm(AppSettings.getOtherToken(), AppSettings.getOtherClientType())
        ProcessExtensionsKt.process(chatApi.disconnect(disconnectForm), activity, onDone, null)

        // The screen moves to DISCONNECT while the request may still be pending.
        listener.onChattingEvent(ChattingActivity.ChattingState.DISCONNECT)
        // Session settings are cleared right after the request is queued, without waiting for its
        // result; onDone runs only through the response handling.
        AppSettings.clearSession()
    }

    /**
     * Unlike disconnect, this never moves the listener to the DISCONNECT state and uses the
     * no-alert request helper.
     */
    fun disconnectSilently(onDone: () -> Unit) {
        listener.hideTypingIndicator()

        // The token and client type are read into the form before clearSession runs.
        val disconnectForm = DisconnectForm(AppSettings.getOtherToken(), AppSettings.getOtherClientType())
        ProcessExtensionsKt.processNoAlert(chatApi.disconnect(disconnectForm), activity, { onDone() }, null)

        // The session is cleared without waiting for the disconnect response.
        AppSettings.clearSession()
    }
}
