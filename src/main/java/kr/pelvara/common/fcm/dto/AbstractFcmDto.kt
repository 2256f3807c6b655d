/*
 * Base type for push payload DTOs. It carries the sender's fromToken and the roomId, and is
 * Serializable so it can travel as an Intent extra. handle posts each payload to the event bus and
 * may broadcast it locally. When the app is in the background, handle may also toast the text from
 * getNotificationMessage. Subclasses override getChatMessage and getNotificationMessage to supply
 * their content.
 */
package kr.pelvara.common.fcm.dto

import android.content.Context
import android.content.Intent
import android.view.Gravity
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.common.RanchatApplication
import kr.pelvara.common.bus.EventBus
import kr.pelvara.common.extensions.ViewUtils
import java.io.Serializable
import java.util.Date

open class AbstractFcmDto : Serializable {

    val fromToken: String? = null
    val roomId: Long? = null

    /**
     * By default the chat message is an UNKNOWN-typed Message with no text, dated now. Subclasses
     * such as NoticeFcmDto replace it.
     */
    open fun getChatMessage(): Message {
        return Message(null, Message.MessageType.UNKNOWN, null, Date(), true, false, false, null, 0L, null)
    }

    /**
     * Returning null means handle shows no toast. Subclasses return text to get one.
     */
    protected open fun getNotificationMessage(): String? {
        return null
    }

    /**
     * Every payload goes to the event bus; only notices, chat-room-allow payloads, or those whose
     * fromToken passes AppSettings.isOtherToken are also broadcast locally.
     */
    open fun handle(context: Context, intent: Intent) {
        EventBus.getInstance().post(this)

        val isNotice = this is NoticeFcmDto
        if (isNotice || this is ChatRoomAllowFcmDto || AppSettings.isOtherToken(fromToken)) {
            intent.putExtra("fcmDto", this)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            // Typing, read-receipt and notice payloads are broadcast but never toasted, which is
            // why this branch is empty.
            if (this is TypingFcmDto || this is ReadMessageFcmDto || isNotice) {
            } else {
                // If there is no notification text, handle ends here without a toast.
                val msg = getNotificationMessage() ?: return
                if ((context.applicationContext as RanchatApplication).isInBackground) {
                    // The toast is shown on the main thread through Rx, because Toast needs a
                    // looper thread. This happens only while the application reports being in the
                    // background.
                    Observable.just(msg).observeOn(AndroidSchedulers.mainThread()).subscribe(ToastConsumer)
                }
            }
        }
    }

    private object ToastConsumer : Consumer<String> {
        override fun accept(message: String) {
            val toast = Toast.makeText(AppContext.getContext(), AppContext.getString(R.string.stranger) + ": " + message, Toast.LENGTH_LONG)
            // Puts the toast near the top, pushed down by a quarter of the screen height. For
            // example, a 2400 px screen gives an offset of 600 px.
            toast.setGravity(Gravity.TOP, 0, ViewUtils.getScreenHeight() / 4)
            toast.show()
        }
    }

}
