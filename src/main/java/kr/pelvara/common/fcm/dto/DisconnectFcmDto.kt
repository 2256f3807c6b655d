package kr.pelvara.common.fcm.dto

import kr.pelvara.common.R

/**
 * The other user left the chat.
 */
class DisconnectFcmDto : AbstractFcmDto() {
    /**
     * Shown as a system line. This push has no fields of its own.
     */
    override fun getChatMessage() = systemMessage(text(R.string.chat_disconnected))
}
