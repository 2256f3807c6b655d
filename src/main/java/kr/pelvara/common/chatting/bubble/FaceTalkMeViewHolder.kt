/*
 * Binds the user's own face-talk bubble. Like the other own-message bubbles, it shows sent time,
 * read check and error state through MessageViewHolder helpers. Tapping the error icon resends the
 * call message through ChattingSender.sendFaceTalk, notifying the list before the send and from
 * both result callbacks. Tapping the message asks for microphone and camera permission together.
 * Only when both are granted does it open TwilioFacetalkDialog for the room named in the message.
 */
package kr.pelvara.common.chatting.bubble

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import io.reactivex.functions.Consumer
import kr.pelvara.common.R
import kr.pelvara.common.chatting.ChattingSender
import kr.pelvara.common.chatting.Message
import android.widget.Toast
import kr.pelvara.common.extensions.ContextExtensionsKt
import kr.pelvara.common.twilio.TwilioFacetalkDialog
import java.util.Date

class FaceTalkMeViewHolder(parentView: View, notifyDataSetChanged: () -> Unit)
    : MessageViewHolder(parentView, R.id.layoutMessageMeFaceTalk, notifyDataSetChanged) {

    private val readCheckView: ImageView = parentView.findViewById<ImageView>(R.id.imageViewFaceTalkReadCheck)
    private val sentAtView: TextView = parentView.findViewById<TextView>(R.id.textViewFaceTalkSentAt)
    private val messageView: TextView = parentView.findViewById<TextView>(R.id.textViewFaceTalkMe)
    private val errorView: ImageView = parentView.findViewById<ImageView>(R.id.imageViewFaceTalkError)

    override fun accepts(messageType: Message.MessageType): Boolean {
        return Message.MessageType.ME_FACE_TALK == messageType
    }

    override fun bindContent(message: Message) {
        bindMessage(message)
    }

    fun bindMessage(message: Message) {
        bindSentAt(sentAtView)
        updateReadCheck(readCheckView)
        updateError(errorView)

        errorView.setOnClickListener {
            // The message is reset to a sending state with a new timestamp and redrawn before the
            // resend starts.
            message.progress = true
            message.error = false
            message.sentAt = Date()
            notifyListener()
            ChattingSender.INSTANCE.sendFaceTalk(layout.context, message, { notifyListener() }, { notifyListener() })
        }

        messageView.setOnClickListener {
            // This cast requires the bubble's context to be a FragmentActivity, and the later cast
            // requires an RxAppCompatActivity.
            val activity = layout.context as FragmentActivity
            // RxPermissions request emits a single boolean, which is true only if every requested
            // permission is granted.
            RxPermissions(activity)
                    .request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                    .subscribe(Consumer<Boolean> {
                        if (!it) {
                            // If either permission is refused, a short toast is shown and no
                            // dialog opens.
                            ContextExtensionsKt.showToast(layout.context, R.string.need_ad_permission, Toast.LENGTH_SHORT)
                        } else {
                            val dialog = TwilioFacetalkDialog()
                            dialog.setReceiver(true)
                            // Throws if the message has no room name.
                            dialog.setRoomName(message.twilioRoomName!!)
                            (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().add(dialog, "twilioFacetalkDescriptionDialog").commit()
                        }
                    })
        }
    }
}
