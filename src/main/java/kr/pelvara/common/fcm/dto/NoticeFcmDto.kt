/*
 * A notice payload holding a country code and text. In chat it appears as a SYSTEM message instead
 * of the base UNKNOWN one.
 */
package kr.pelvara.common.fcm.dto

import kr.pelvara.common.chatting.Message
import java.util.Date

data class NoticeFcmDto(val countryCode: String, val message: String) : AbstractFcmDto() {

    override fun getChatMessage(): Message = Message(message, Message.MessageType.SYSTEM, null, Date(), true, false, false, null, 0L, null)

}
