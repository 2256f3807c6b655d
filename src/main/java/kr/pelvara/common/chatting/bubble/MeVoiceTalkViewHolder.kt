/*
 * Renders the user's own voice-talk bubble, where the base class fills in the time, read mark and
 * error icon. Tapping the error icon resets the message to in-progress with a new send time,
 * refreshes the list and asks ChattingSender to send the voice talk again. Tapping the bubble text
 * requests microphone permission. Once it is granted, the tap opens a VoiceTalkDialogFragment for
 * the message's room name; a refusal shows a toast instead.
 */
package kr.pelvara.common.chatting.bubble

import android.Manifest
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.chatting.ChattingSender
import kr.pelvara.common.chatting.Message
import android.widget.Toast
import kr.pelvara.common.extensions.ContextExtensionsKt
import kr.pelvara.common.twilio.VoiceTalkDialogFragment
import java.util.Date

class MeVoiceTalkViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
        MessageViewHolder(parentView, R.id.layoutMessageMeVoiceTalk, notifyDataSetChanged) {

    private val readCheckImage = parentView.findViewById<ImageView>(R.id.imageViewVoiceTalkReadCheck)
    private val sentAtText = parentView.findViewById<TextView>(R.id.textViewVoiceTalkSentAt)
    private val meVoiceTalkText = parentView.findViewById<TextView>(R.id.textViewVoiceTalkMe)
    private val errorImage = parentView.findViewById<ImageView>(R.id.imageViewVoiceTalkError)

    override fun accepts(messageType: Message.MessageType): Boolean {
        return Message.MessageType.ME_VOICE_TALK == messageType
    }

    override fun bindContent(message: Message) {
        renderMessage(message)
    }

    fun renderMessage(message: Message) {
        bindSentAt(sentAtText)
        updateReadCheck(readCheckImage)
        updateError(errorImage)

        // Tapping the error icon sends the voice talk request again
        errorImage.setOnClickListener {
            // The list is refreshed before the resend starts, and again through the same callback,
            // which is passed twice to sendVoiceTalk.
            message.progress = true
            message.error = false
            message.sentAt = Date()
            notifyListener()
            ChattingSender.INSTANCE.sendVoiceTalk(layout.context, message, notifyListener, notifyListener)
        }

        meVoiceTalkText.setOnClickListener {
            // The context must be a FragmentActivity, and further down an RxAppCompatActivity, or
            // the casts throw.
            val activity = layout.context as FragmentActivity
            // RxPermissions asks for RECORD_AUDIO and emits true only when it is granted.
            RxPermissions(activity)
                    .request(Manifest.permission.RECORD_AUDIO)
                    .subscribe { granted ->
                        if (granted) {
                            val dialog = VoiceTalkDialogFragment()
                            dialog.setReceiver(true)
                            // A voice-talk message must have twilioRoomName set, because the !!
                            // throws on null.
                            dialog.setRoomName(message.twilioRoomName!!)
                            (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().add(dialog,
                                    "twilioVoicetalkDescriptionDialog").commit()
                        } else {
                            ContextExtensionsKt.showToast(layout.context, R.string.need_ad_permission, Toast.LENGTH_SHORT)
                        }
                    }
        }
    }
}
