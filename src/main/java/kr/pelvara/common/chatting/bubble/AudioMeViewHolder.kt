/*
 * Binds the user's own voice-message bubble in the chat list. Sent time, read check and error
 * display come from MessageViewHolder helpers. Tapping the error icon resends the audio through
 * ChattingSender. Tapping the message opens AudioPlayDialog for the stored file. notifyListener
 * runs once before the resend to show the sending state, and again from either result callback.
 */
package kr.pelvara.common.chatting.bubble

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import kr.pelvara.common.R
import kr.pelvara.common.audio.AudioPlayDialog
import kr.pelvara.common.chatting.ChattingSender
import kr.pelvara.common.chatting.Message
import java.util.Date

class AudioMeViewHolder(parentView: View, dataSetChanged: () -> Unit)
    : MessageViewHolder(parentView, R.id.layoutMessageMeAudio, dataSetChanged) {

    private val readCheckView: ImageView = parentView.findViewById<ImageView>(R.id.imageViewAudioReadCheck)
    private val messageView: TextView = parentView.findViewById<TextView>(R.id.textViewAudioMessageMe)
    private val sentAtView: TextView = parentView.findViewById<TextView>(R.id.textViewAudioSentAt)
    private val errorView: ImageView = parentView.findViewById<ImageView>(R.id.imageViewAudioError)

    override fun accepts(messageType: Message.MessageType): Boolean {
        return Message.MessageType.ME_AUDIO == messageType
    }

    override fun bindContent(message: Message) {
        bindMessage(message)
    }

    fun bindMessage(message: Message) {

        errorView.visibility = if (message.error) {
            View.VISIBLE
        } else {
            View.GONE
        }

        bindSentAt(sentAtView)
        updateReadCheck(readCheckView)
        updateError(errorView)

        errorView.setOnClickListener {
            // The message is switched to a sending state with a fresh timestamp before notifying,
            // so the list redraws it as in progress before the send starts.
            message.progress = true
            message.error = false
            message.sentAt = Date()
            notifyListener()
            ChattingSender.INSTANCE.sendAudio(layout.context, message, { notifyListener() }, { notifyListener() })
        }

        messageView.setOnClickListener {
            // Throws if the message has no media entity. The cast below requires the bubble's
            // context to be a FragmentActivity.
            val path = message.mediaEntity!!.path
            val dialog = AudioPlayDialog(path)
            (layout.context as FragmentActivity).supportFragmentManager.beginTransaction().add(dialog, "AudioPlayDialog").commit()
        }
    }
}
