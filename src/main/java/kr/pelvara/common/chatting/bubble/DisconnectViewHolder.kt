/*
 * Renders the notice shown when the chat partner has disconnected, as an underlined line inviting
 * the user to mail them. Tapping it fetches the user's own info with a progress indicator. On
 * success it opens SendMailDialog addressed to the other user stored in AppSettings, with that
 * info passed as myInfo. The bubble's context must be an RxAppCompatActivity, or the cast when
 * adding the dialog fails.
 */
package kr.pelvara.common.chatting.bubble

import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import com.trello.rxlifecycle3.components.support.RxAppCompatActivity
import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppSettings
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.extensions.ChattingApiProvider
import kr.pelvara.common.extensions.StringUtils
import kr.pelvara.common.extensions.RxExtensionsKt
import kr.pelvara.common.friend.SendMailDialog

class DisconnectViewHolder(parentView: View, notifyDataSetChanged: () -> Unit)
    : MessageViewHolder(parentView, R.id.layoutMessageDisconnect, notifyDataSetChanged) {

    private val disconnectText: TextView = parentView.findViewById(R.id.textViewDisconnect)

    override fun accepts(messageType: Message.MessageType): Boolean {
        return Message.MessageType.DISCONNECT == messageType
    }

    override fun bindContent(message: Message) {
        bindMessage(message)
    }

    fun bindMessage(message: Message) {
        // The template takes the other user's nickname as its format argument.
        val template = AppContext.getString(R.string.recommend_mail)
        // A blank nickname is passed as an empty string so the format never shows a blank
        // value.
        val mailText = String.format(template, StringUtils.emptyIfBlank(AppSettings.getOtherNickname()))

        val spannable = SpannableString(mailText)
        // The underline spans the whole text, from 0 to its length, so the line reads as a link.
        spannable.setSpan(UnderlineSpan(), 0, spannable.length, 0)
        disconnectText.text = spannable

        disconnectText.setOnClickListener {
            // The dialog is built only in the success callback, so nothing opens if the request
            // fails.
            RxExtensionsKt.processWithProgress(ChattingApiProvider.getChattingApi().getRanchatUser(), layout.context, {
                val sendMailDialog = SendMailDialog()
                // The recipient is read from AppSettings at tap time, not from the message being
                // bound.
                sendMailDialog.setRecipientId(AppSettings.getOtherUserId())
                sendMailDialog.myInfo = it
                (layout.context as RxAppCompatActivity).supportFragmentManager.beginTransaction().add(sendMailDialog, "SendMailDialog").commit()

            }, null)
        }
    }
}
