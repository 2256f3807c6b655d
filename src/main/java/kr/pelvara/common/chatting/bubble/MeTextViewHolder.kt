/*
 * Renders the user's own text bubble. bindContent hands the message to renderMessage, which sets
 * the text, lets the base class fill in the time, read mark and error icon, and then wires two
 * listeners. Tapping the error icon marks the message as in progress, refreshes the list and asks
 * ChattingSender to send it again. A long press vibrates briefly and opens a sheet menu whose copy
 * item puts the text on the clipboard.
 */
package kr.pelvara.common.chatting.bubble

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import kr.pelvara.common.R
import kr.pelvara.common.chatting.ChattingSender
import kr.pelvara.common.chatting.Message
import ru.whalemare.sheetmenu.SheetMenu
import java.util.Date

class MeTextViewHolder(parentView: View, dataSetChanged: () -> Unit) :
        MessageViewHolder(parentView, R.id.layoutMessageMeText, dataSetChanged) {

    private val messageText = parentView.findViewById<TextView>(R.id.textViewMessageMe)
    private val errorImage = parentView.findViewById<ImageView>(R.id.imageViewError)
    private val sentAtText = parentView.findViewById<TextView>(R.id.textViewSentAt)
    private val readCheckImage = parentView.findViewById<ImageView>(R.id.imageViewReadCheck)

    override fun accepts(messageType: Message.MessageType): Boolean {
        return Message.MessageType.ME_TEXT == messageType
    }

    override fun bindContent(message: Message) {
        renderMessage(message)
    }

    fun renderMessage(message: Message) {
        messageText.text = message.content

        // Listeners are set on every bind and replace those left by whatever message this recycled
        // view showed before.
        bindSentAt(sentAtText)
        updateReadCheck(readCheckImage)
        updateError(errorImage)

        // Tapping the error icon sends the message again
        errorImage.setOnClickListener {
            // The state is reset and the list refreshed before sending, so the bubble shows
            // progress at once. The same refresh callback fills both final callback parameters, so
            // the list is redrawn again when the send reports back.
            message.progress = true
            message.error = false
            message.sentAt = Date()
            notifyListener()

            ChattingSender.INSTANCE.sendChat(layout.context, message,
                    null, null, notifyListener, notifyListener)
        }

        messageText.setOnLongClickListener {
            val vibrator = layout.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // Vibrates for 5 milliseconds as feedback for the long press.
            vibrator.vibrate(5)

            val sheetMenu = SheetMenu(layout.context,
                    R.menu.menu_chat, null,
                    {
                        if (R.id.action_copy == it.id) {
                            val text = message.content
                            val clipboard = layout.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("CopyText", text)
                            clipboard.primaryClip = clip
                            Toast.makeText(layout.context, layout.context.getString(R.string.copy_complete).format(text!!), Toast.LENGTH_SHORT).show()
                        }
                    })
            sheetMenu.show(layout.context)
            // Returning false reports the long press as not consumed.
            return@setOnLongClickListener false
        }
    }
}
