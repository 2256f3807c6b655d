/*
 * Renders an incoming audio bubble. It shows the send time and, on tap, opens an AudioPlayDialog
 * for the message's media path, added through the activity's fragment manager.
 */
package kr.pelvara.common.chatting.bubble

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import kr.pelvara.common.R
import kr.pelvara.common.audio.AudioPlayDialog
import kr.pelvara.common.chatting.Message
import java.text.SimpleDateFormat

class OtherAudioViewHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
        MessageViewHolder(parentView, R.id.layoutMessageOtherAudio, notifyDataSetChanged) {

    private val audioMessageText = parentView.findViewById<TextView>(R.id.textViewAudioMessageOther)
    private val receivedAtText = parentView.findViewById<TextView>(R.id.textViewOtherAudioReceivedAt)

    override fun accepts(messageType: Message.MessageType): Boolean {
        return Message.MessageType.OTHER_AUDIO == messageType
    }

    override fun bindContent(message: Message) {
        renderMessage(message)
    }

    fun renderMessage(message: Message) {
        // In the pattern "a hh:mm", a is the AM/PM marker and hh is a 12-hour hour, so 14:05 shows
        // as PM 02:05 in an English locale.
        val format = SimpleDateFormat("a hh:mm")
        receivedAtText.text = format.format(message.sentAt!!)
        audioMessageText.setOnClickListener {
            val mediaEntity = message.mediaEntity
            // The message must carry a media entity, or the !! throws.
            val path = mediaEntity!!.path

            val audioDialog = AudioPlayDialog(path)

            (layout.context as FragmentActivity).supportFragmentManager.beginTransaction().add(audioDialog, "AudioPlayDialog").commit()
        }
    }
}
