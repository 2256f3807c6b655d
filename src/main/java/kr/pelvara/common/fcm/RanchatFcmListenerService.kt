/*
 * Receives Firebase push messages and token refreshes. The "type" key of an incoming message picks
 * an FcmType, which turns the data map into a DTO. That DTO is then passed to RoomMessageCache. A
 * missing or unknown type instead becomes an "UNKNOWN" local broadcast. A refreshed token is
 * posted to the main looper, where a Runnable sends it to the chatting server through
 * ChatApi.updateFcmToken and ProcessExtensionsKt.process.
 */
package kr.pelvara.common.fcm

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import kr.pelvara.common.chatting.http.ChatApi
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.entity.message.RoomMessageCache
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.extensions.ProcessExtensionsKt
import kr.pelvara.common.http.RetrofitManager

class RanchatFcmListenerService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A missing or unrecognised "type" key throws here, which is turned into an "UNKNOWN"
        // local broadcast, carrying a plain payload as every push broadcast does, and a null type,
        // so nothing else is handled.
        val fcmType = try { FcmType.valueOf(data["type"]!!) } catch (e: Exception) { LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("UNKNOWN").putExtra("fcmDto", AbstractFcmDto())); null }

        if (fcmType != null) {
            // The whole data map, including the "type" key, is turned into a JSON string so that
            // FcmType.handle can parse it into its own DTO.
            val json = Gson().toJson(data)
            val fcmDto = fcmType.handle(this, json)
            RoomMessageCache.INSTANCE.handleFcmMessage(fcmDto)
        }

    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        val chatApi = RetrofitManager.getChattingServerApi()
        // Posting to the main looper runs the registration on the main thread, whichever thread
        // onNewToken was called on.
        Handler(Looper.getMainLooper()).post(TokenRegistrationTask(chatApi, token))
    }

    /**
     * Holds the api and token so that the update request is built only when the posted task runs.
     * It is then handed to process with no success or failure callbacks of its own.
     */
    private class TokenRegistrationTask(private val api: ChatApi, private val token: String) : Runnable {
        override fun run() {
            val request = api.updateFcmToken(token)
            val context = AppContext.getContext()
            ProcessExtensionsKt.process(request, context, null, null)
        }
    }
}
