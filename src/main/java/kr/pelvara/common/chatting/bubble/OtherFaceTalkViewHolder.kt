/*
 * Renders an incoming face-talk bubble that shows the time it was sent. Tapping the text asks for
 * microphone and camera permission. If both are granted, it opens a TwilioFacetalkDialog for the
 * message's room name through the activity's fragment manager; otherwise it shows a toast.
 */
package kr.pelvara.common.chatting.bubble

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import android.widget.Toast
import kr.pelvara.common.extensions.ContextExtensionsKt
import kr.pelvara.common.twilio.TwilioFacetalkDialog
import java.text.SimpleDateFormat

class OtherFaceTalkViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
        MessageViewHolder(parentView, R.id.layoutMessageOtherFaceTalk, notifyDataSetChanged) {

    private val receivedAtText = parentView.findViewById<TextView>(R.id.textViewOtherTextReceivedAt)
    private val faceTalkText = parentView.findViewById<TextView>(R.id.textViewFaceTalkOther)

    override fun accepts(messageType: Message.MessageType): Boolean {
        return Message.MessageType.OTHER_FACE_TALK == messageType
    }

    override fun bindContent(message: Message) {
        renderMessage(message)
    }

    fun renderMessage(message: Message) {
        val format = SimpleDateFormat("a hh:mm")
        // sentAt must be non-null, and the "a hh:mm" pattern gives a 12-hour time with an AM/PM
        // marker.
        receivedAtText.text = format.format(message.sentAt!!)
        faceTalkText.setOnClickListener {
            val activity = layout.context as FragmentActivity

            // RxPermissions emits a single true only when both RECORD_AUDIO and CAMERA are
            // granted, so refusing either one leads to the toast.
            RxPermissions(activity)
                    .request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                    .subscribe { granted ->
                        if (granted) {
                            val dialog = TwilioFacetalkDialog()
                            dialog.setReceiver(true)
                            dialog.setRoomName(message.twilioRoomName!!)
                            (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().add(dialog, "twilioFacetalkDescriptionDialog").commit()
                        } else {
                            ContextExtensionsKt.showToast(layout.context, R.string.need_ad_permission, Toast.LENGTH_SHORT)
                        }
                    }
        }
    }
}
