/*
 * Renders a received text bubble, showing the message content and the time it was sent. A long
 * press gives a short vibration and opens a bottom-sheet menu, whose copy action puts the text on
 * the clipboard and confirms with a toast. bindContent hands off to bindText, which sets the
 * listener again on every bind, so the menu always acts on the message currently bound to this
 * recycled holder.
 */
package kr.pelvara.common.chatting.bubble

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import android.widget.Toast
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.chatting.Message.MessageType.OTHER_TEXT
import ru.whalemare.sheetmenu.ActionItem
import ru.whalemare.sheetmenu.SheetMenu
import java.text.SimpleDateFormat
import java.util.Locale

class OtherTextHolder(parentView: View, notifyDataSetChanged: () -> Unit) :
        MessageViewHolder(parentView, R.id.layoutMessageOtherText, notifyDataSetChanged) {
    private val messageText: TextView = parentView.findViewById(R.id.textViewMessageOther)
    private val receivedAt: TextView = parentView.findViewById(R.id.textViewOtherTextReceivedAt)
    /**
     * Only OTHER_TEXT messages are matched.
     */
    override fun accepts(messageType: Message.MessageType): Boolean {
        return OTHER_TEXT == messageType
    }

    override fun bindContent(message: Message) {
        bindText(message)
    }

    fun bindText(message: Message) {
        messageText.text = message.content

        // The pattern puts the AM/PM marker before a 12-hour clock, so 14:05 shows as "PM 02:05"
        // in an English locale.
        val dateFormat = SimpleDateFormat("a hh:mm", Locale.getDefault())
        // sentAt must be set, or the !! throws during binding.
        receivedAt.text = dateFormat.format(message.sentAt!!)

        messageText.setOnLongClickListener { _ ->
            val vibrator = layout.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // A 5 ms pulse gives haptic feedback that the long press registered.
            vibrator.vibrate(5)

            SheetMenu(layout.context, R.menu.menu_chat, null, { actionItem: ActionItem ->
                when (actionItem.id) {
                    R.id.action_copy -> {
                        val content = message.content
                        val clipboard = layout.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val clipData = ClipData.newPlainText("CopyText", content)
                        // This replaces whatever clip the system clipboard held before.
                        clipboard.primaryClip = clipData

                        // The copied text is put into the copy_complete string for the toast, and
                        // content must be non-null at this point.
                        val toastMessage = String.format(layout.context.getString(R.string.copy_complete), content!!)
                        Toast.makeText(layout.context, toastMessage, Toast.LENGTH_SHORT).show()
                    }
                }
            }).show(layout.context)
            // Returning false leaves the long press unconsumed, so the view keeps its own handling
            // of the gesture.
            false
        }
    }
}
