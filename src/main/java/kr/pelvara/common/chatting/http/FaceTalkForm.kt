package kr.pelvara.common.chatting.http

/**
 * Invites the other user to the face-talk room of the given name.
 */
data class FaceTalkForm(val fcmOtherToken: String?, val twilioRoomName: String?, val otherClientType: String?, val roomId: Long?)
