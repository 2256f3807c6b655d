package kr.pelvara.common.chatting.http

/**
 * Invites the other user to the voice-talk room of the given name.
 */
data class VoiceTalkForm(val fcmOtherToken: String?, val twilioRoomName: String?, val otherClientType: String?, val roomId: Long?)
