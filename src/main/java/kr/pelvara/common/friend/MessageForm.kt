package kr.pelvara.common.friend

/**
 * Data holder that pairs a recipient user id with the message text.
 */
data class MessageForm(
        val otherUserId: Long,

        val content: String
)
