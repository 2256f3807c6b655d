/*
 * Renders a received voice-talk invitation, showing the time it was sent. A tap asks for
 * RECORD_AUDIO through RxPermissions. If the permission is granted, a VoiceTalkDialogFragment is
 * set up as receiver with the message's room name and added to the activity. If it is denied, only
 * a toast is shown.
 */
package kr.pelvara.common.chatting.bubble

import android.Manifest
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType.OTHER_VOICE_TALK
import android.widget.Toast
import kr.pelvara.common.extensions.ContextExtensionsKt
import kr.pelvara.common.twilio.VoiceTalkDialogFragment
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import java.text.SimpleDateFormat

class OtherVoiceTalkHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
        MessageViewHolder(parentView, R.id.layoutMessageOtherVoiceTalk, notifyDataSetChanged) {
    private val voiceTalkText: TextView = parentView.findViewById(R.id.textViewVoiceTalkOther)
    private val receivedAt: TextView = parentView.findViewById(R.id.textViewOtherTextReceivedAt)

    /**
     * Only OTHER_VOICE_TALK messages are matched.
     */
    override fun accepts(messageType: Message.MessageType): Boolean {
        return OTHER_VOICE_TALK == messageType
    }

    override fun bindContent(message: Message) {
        bindVoiceTalk(message)
    }

    fun bindVoiceTalk(message: Message) {
        // Formats the sent time as AM/PM plus 12-hour time in the default locale.
        val dateFormat = SimpleDateFormat("a hh:mm")
        receivedAt.text = dateFormat.format(message.sentAt!!)

        // Every tap starts a new permission request, and the dialog opens only from the result
        // callback.
        voiceTalkText.setOnClickListener {
            // The context must be a FragmentActivity for RxPermissions to attach to.
            RxPermissions(layout.context as FragmentActivity)
                    .request(Manifest.permission.RECORD_AUDIO)
                    .subscribe { havePermission ->
                        if (havePermission) {
                            val dialog = VoiceTalkDialogFragment()
                            // The receiver flag and the room name are set before the fragment is
                            // committed, so the dialog has them when it starts.
                            dialog.setReceiver(true)
                            // twilioRoomName must be set on the message, or the !! throws inside
                            // the callback.
                            dialog.setRoomName(message.twilioRoomName!!)

                            (layout.context as RxAppCompatActivity).supportFragmentManager
                                    .beginTransaction()
                                    .add(dialog, "twilioVoicetalkDescriptionDialog")
                                    .commit()
                        } else {
                            // A denied permission only shows a short toast, and no dialog opens.
                            ContextExtensionsKt.showToast(layout.context, R.string.need_ad_permission, Toast.LENGTH_SHORT)
                        }
                    }
        }
    }
}
