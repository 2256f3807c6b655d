package kr.pelvara.common.twilio

/**
 * A call room the server created; both sides join it by its name.
 */
data class TwilioRoomDto(val name: String, val type: TwilioRoomType)
