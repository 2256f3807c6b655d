package kr.pelvara.common.chatting.http

/**
 * A text message for the other user, reached by their push token; roomId is null in a random
 * chat.
 */
data class ChatForm(val fcmOtherToken: String?, val message: String?, val otherClientType: String?, val roomId: Long?)
