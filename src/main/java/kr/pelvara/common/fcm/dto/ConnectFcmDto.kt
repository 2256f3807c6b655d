package kr.pelvara.common.fcm.dto

import kr.pelvara.common.Gender
import kr.pelvara.common.R

/**
 * The server matched this user with another: who the other user is and how to reach them.
 */
class ConnectFcmDto(
    val userId: Long?,
    val nickname: String,
    val gender: Gender,
    val clientType: String?,
    val profileImage: String?
) : AbstractFcmDto() {
    override fun getChatMessage() = systemMessage(text(R.string.chat_connected))
}
