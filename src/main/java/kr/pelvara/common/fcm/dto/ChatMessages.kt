package kr.pelvara.common.fcm.dto

import kr.pelvara.common.R
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.common.AppContext
import kr.pelvara.common.photo.MediaEntity
import java.util.Date

/**
 * A message from the other user, stamped with the time it arrived.
 */
internal fun otherMessage(
    type: Message.MessageType,
    content: String? = null,
    media: MediaEntity? = null,
    timeout: Long? = null,
    twilioRoomName: String? = null
) = Message(content, type, media, Date(), false, false, false, timeout, 0L, twilioRoomName)

/**
 * A line of the chat that neither side wrote.
 */
internal fun systemMessage(content: String) = otherMessage(Message.MessageType.SYSTEM, content)

/**
 * Resolved through the app context, so the text is in the app's language at the moment the push is
 * handled.
 */
internal fun text(resId: Int): String = AppContext.getString(resId)
