package kr.pelvara.common.fcm.dto

/**
 * The other user is typing.
 */
class TypingFcmDto : AbstractFcmDto()

/**
 * The other user read this user's messages in the room.
 */
class ReadMessageFcmDto : AbstractFcmDto()

/**
 * The other user accepted the friend room.
 */
class ChatRoomAllowFcmDto : AbstractFcmDto()
